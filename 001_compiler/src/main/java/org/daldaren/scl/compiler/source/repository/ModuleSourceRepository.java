package org.daldaren.scl.compiler.source.repository;

import org.daldaren.scl.compiler.module.repository.UpdateListener;
import org.daldaren.scl.compiler.source.ModuleSource;

import gnu.trove.procedure.TObjectProcedure;

/**
 * The sources of modules and the documentation pages, by name.
 */
public interface ModuleSourceRepository {
    /** Calls the procedure with the name of each documentation page, until it returns false. */
    void forAllDocumentations(TObjectProcedure<String> procedure);

    /** Calls the procedure with the name of each module, until it returns false. */
    void forAllModules(TObjectProcedure<String> procedure);

    /** The markdown text of a documentation page, or null when there is none. */
    String getDocumentation(String documentationName);

    /**
     * The source of a module, or null when there is none.
     *
     * @param listener told when the source changes, or null
     */
    ModuleSource getModuleSource(String moduleName, UpdateListener listener);
}
