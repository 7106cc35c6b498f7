package org.daldaren.scl.compiler.module.options;

/**
 * What the module store needs to know of the code that stores modules: the
 * fingerprints that key the store and the stamps of the Java classes that a
 * module was compiled against. The caller of the store hands it in.
 */
public interface StoredModuleSupport {
    /** The fingerprint of the format in which modules are serialized. */
    String getFormatFingerprint();

    /** The fingerprint of the compiler that compiled the modules. */
    String getCompilerFingerprint();

    /** The fingerprint of the Java classes seen through the given class loader. */
    String getJavaFingerprint(String classLoaderKey);

    /** The stamp of one class, or null when it cannot be stamped. */
    String getClassStamp(Class<?> cls);
}
