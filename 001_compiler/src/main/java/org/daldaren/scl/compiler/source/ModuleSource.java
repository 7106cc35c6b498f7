package org.daldaren.scl.compiler.source;

import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.UpdateListener;

/**
 * The source of one module, which compiles to the module.
 */
public interface ModuleSource {
    String getModuleName();

    /**
     * Compiles the module.
     *
     * @param repository the repository that compiles the module
     * @param listener   told when the source changes, or null
     * @param options    the options of the compile
     */
    Failable<Module> compileModule(ModuleRepository repository, UpdateListener listener,
            ModuleCompilationOptions options);
}
