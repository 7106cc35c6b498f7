/*
 * Compiles a module from its SCL text. compileModule gets the text from the subclass through
 * getSourceText, passing the listener on so that the subclass can report later changes, and gives
 * it with the module name to a new SCLCompiler built from the given options.
 */
package org.daldaren.scl.compiler.source;

import java.io.IOException;

import org.daldaren.scl.compiler.compilation.SCLCompiler;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.UpdateListener;

/**
 * A module source given as SCL source text.
 */
public abstract class TextualModuleSource implements ModuleSource {
    private final String moduleName;

    protected TextualModuleSource(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Reads the source text.
     *
     * @param listener told when the text changes, or null
     */
    public abstract String getSourceText(UpdateListener listener) throws IOException;

    @Override
    public Failable<Module> compileModule(ModuleRepository repository, UpdateListener listener,
            ModuleCompilationOptions options) {
        String sourceText;
        try {
            sourceText = getSourceText(listener);
        } catch (IOException e) {
            // A read error becomes a Failure naming the module and the exception message rather
            // than an exception. ModuleRepository.getModule stores that Failure like any other
            // result, so it is returned until flush.
            return new Failure<>("Could not read the source of " + moduleName + ": " + e.getMessage());
        }
        return new SCLCompiler(options).compile(moduleName, sourceText);
    }
}
