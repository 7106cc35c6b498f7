package org.daldaren.scl.compiler.module.options;

/**
 * Chooses the compilation options of each module.
 */
public interface ModuleCompilationOptionsAdvisor {
    ModuleCompilationOptions getOptions(String moduleName);
}
