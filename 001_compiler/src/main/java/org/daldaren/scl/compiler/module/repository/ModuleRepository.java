package org.daldaren.scl.compiler.module.repository;

import java.util.concurrent.ConcurrentHashMap;

import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptionsAdvisor;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.repository.ModuleSourceRepository;

/**
 * Compiles the modules of a source repository on demand and keeps them until
 * {@link #flush()}.
 */
public class ModuleRepository {
    private final ModuleSourceRepository sourceRepository;
    private final ConcurrentHashMap<String, Failable<Module>> modules = new ConcurrentHashMap<>();
    private volatile ModuleCompilationOptionsAdvisor advisor;

    public ModuleRepository(ModuleSourceRepository sourceRepository) {
        this.sourceRepository = sourceRepository;
    }

    /**
     * The module of the name, compiled the first time it is asked for, or a
     * failure when there is no such module or it does not compile.
     */
    public Failable<Module> getModule(String moduleName) {
        return modules.computeIfAbsent(moduleName, this::compile);
    }

    private Failable<Module> compile(String moduleName) {
        ModuleSource source = sourceRepository.getModuleSource(moduleName, null);
        if (source == null)
            return new Failure<>("Didn't find module " + moduleName + ".");
        ModuleCompilationOptionsAdvisor advisor = this.advisor;
        ModuleCompilationOptions options = advisor != null ? advisor.getOptions(moduleName) : null;
        return source.compileModule(this, null, options != null ? options : new ModuleCompilationOptions(false));
    }

    /** The text of a documentation page, or null when there is none. */
    public String getDocumentation(String documentationName) {
        return sourceRepository.getDocumentation(documentationName);
    }

    public void setAdvisor(ModuleCompilationOptionsAdvisor advisor) {
        this.advisor = advisor;
    }

    public ModuleCompilationOptionsAdvisor getAdvisor() {
        return advisor;
    }

    /** Drops the compiled modules, so that each is compiled again when asked for. */
    public void flush() {
        modules.clear();
    }
}
