package org.daldaren.scl.compiler.source;

import java.io.IOException;

import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.StoreRecord;
import org.daldaren.scl.compiler.module.repository.UpdateListener;

/**
 * A module source whose text is read and compiled in separate steps, so a caller can pass back the
 * store record of an earlier compilation.
 */
public interface KeyedModuleSource extends ModuleSource {

	/**
	 * Every implementation reports itself keyed unless it overrides this.
	 */
	@Override
	default boolean isKeyed() {
		return true;
	}

	/**
	 * Reads the text of the source to be compiled.
	 */
	SourceText readSourceText(UpdateListener clearCacheListener) throws IOException;

	/**
	 * Compile a source to a module.
	 * 
	 * @param repository             Repository that may be used to fetch imports.
	 * @param options                Options for which module must be compatible.
	 * 
	 * @param sourceText             The source text of the module to compile, as
	 *                               returned by <code>readSourceText</code>.
	 * 
	 * @param previousCompiledModule The store record of a previous compilation of
	 *                               the same source, if any.
	 */
	Failable<org.daldaren.scl.compiler.module.Module> compileModule(ModuleRepository repository, UpdateListener clearCacheListener,
			ModuleCompilationOptions options, SourceText sourceText, StoreRecord previousCompiledModule);

	/**
	 * Returns builtin imports that are added to the current module.
	 */
	ImportDeclaration[] getBuiltinImports(UpdateListener clearCacheListener);

	/**
	 * Returns a string that describes the origin of this module.
	 */
	String getSourceOrigin();

	ClassLoader getDefaultClassLoader();
}
