package org.daldaren.scl.compiler.module.options;

import java.util.function.Supplier;

import org.daldaren.scl.compiler.module.repository.ModuleStore;

/**
 * The options of one compile of a module.
 */
public final class ModuleCompilationOptions {
    /** Whether the compiled code counts how often its branches run. */
    public final boolean computeCoverage;
    /** The store that keeps the validated module, or null. */
    public final ModuleStore store;
    public boolean collectDebugInfo;
    /** Gives the class loader of the Java classes that the module refers to, or null for the default. */
    public Supplier<ClassLoader> classLoaderProvider;
    /** Whether the errors of the compile are kept from the log. */
    public boolean silent;

    public ModuleCompilationOptions(boolean computeCoverage) {
        this(computeCoverage, null);
    }

    public ModuleCompilationOptions(boolean computeCoverage, ModuleStore store) {
        this.computeCoverage = computeCoverage;
        this.store = store;
    }
}
