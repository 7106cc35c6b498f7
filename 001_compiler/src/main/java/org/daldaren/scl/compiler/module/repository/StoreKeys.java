/*
 * Builds the SHA-256 keys used to decide whether a stored module can be reused. Each builder
 * hashes a purpose string first. Every later value gets a type tag (0 null, 1 string, 2 byte
 * array, 3 int, 4 or 5 boolean), and strings and arrays also get a length, so different sequences
 * of values never produce the same byte stream. The keys chain together: the global key feeds the
 * builtin, lookup-module and local keys; lookup-module inputs and dependency keys make the lookup
 * key; the local key, dependency names and dependency keys make the module key. As a result, a
 * change in any dependency's key changes the module key.
 */
package org.daldaren.scl.compiler.module.repository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.options.StoredModuleSupport;
import org.daldaren.scl.compiler.top.SCLCompilerConfiguration;

/**
 * Computation of the store keys. Every key is a SHA-256 over a type-tagged stream, so
 * that different kinds of inputs can never collide by concatenation.
 */
public final class StoreKeys {
    /**
     * The SHA-256 output size; StoreFile reads and writes every key at exactly this length.
     */
    public static final int KEY_LENGTH = 32;

    private final MessageDigest md;

    /**
     * The purpose goes in first, so two kinds of key built from identical inputs still differ.
     */
    private StoreKeys(String purpose) {
        try {
            // Every Java platform must provide SHA-256, so the exception is wrapped instead of
            // declared.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        add(purpose);
    }

    private StoreKeys add(String value) {
        if (value == null) {
            // Null gets tag 0 and no body, which keeps it distinct from an empty string (tag 1,
            // then length 0).
            md.update((byte) 0);
        } else {
            md.update((byte) 1);
            addBytes(value.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    private StoreKeys add(byte[] value) {
        if (value == null) {
            md.update((byte) 0);
        } else {
            md.update((byte) 2);
            addBytes(value);
        }
        return this;
    }

    private StoreKeys add(int value) {
        // An int always takes five bytes: tag 3, then four big-endian bytes.
        md.update((byte) 3);
        addInt(value);
        return this;
    }

    private StoreKeys add(boolean value) {
        // A boolean is a tag alone: 4 for false, 5 for true.
        md.update((byte) (value ? 5 : 4));
        return this;
    }

    private void addBytes(byte[] bytes) {
        // The length prefix keeps split points apart: "ab","c" hashes as 2,a,b,1,c and "a","bc" as
        // 1,a,2,b,c.
        addInt(bytes.length);
        md.update(bytes);
    }

    private void addInt(int value) {
        md.update((byte) (value >>> 24));
        md.update((byte) (value >>> 16));
        md.update((byte) (value >>> 8));
        md.update((byte) value);
    }

    private byte[] finish() {
        // digest() resets the MessageDigest, so each builder produces exactly one key.
        return md.digest();
    }

    /**
     * The key global to the store: the format version, the JVM versions, the null-check
     * switch and the fingerprints of the active stored-module support.
     */
    public static byte[] globalKey(StoredModuleSupport support) {
        // Changing the format version, the JVM, the null-check setting or either support
        // fingerprint changes this key and therefore every key derived from it.
        return new StoreKeys("SCL store global key")
                .add(StoreFile.FORMAT_VERSION)
                .add(System.getProperty("java.specification.version"))
                .add(System.getProperty("java.vm.version"))
                .add(SCLCompilerConfiguration.NULL_CHECK_THREAD_LOCAL_VARIABLES)
                .add(support.getFormatFingerprint())
                .add(support.getCompilerFingerprint())
                .finish();
    }

    /**
     * The key of a builtin module.
     */
    public static byte[] builtinKey(byte[] globalKey, String moduleName) {
        return new StoreKeys("builtin")
                .add(globalKey)
                .add(moduleName)
                .finish();
    }

    /**
     * Hashes the inputs of a lookup module: its name, code and module fingerprints and
     * deprecation.
     */
    public static byte[] lookupModuleInputs(byte[] globalKey, String moduleName, String codeFingerprint,
            String moduleFingerprint, String deprecation) {
        return new StoreKeys("lookup module")
                .add(globalKey)
                .add(moduleName)
                .add(codeFingerprint)
                .add(moduleFingerprint)
                .add(deprecation)
                .finish();
    }

    public static byte[] lookupKey(byte[] lookupModuleInputs,
            List<ImportDeclaration> dependencies, byte[][] dependencyKeys) {
        StoreKeys hasher = new StoreKeys("lookup")
                .add(lookupModuleInputs)
                .add(dependencies.size());
        // dependencyKeys must run parallel to dependencies and be at least as long.
        for (int i = 0; i < dependencies.size(); ++i) {
            ImportDeclaration dependency = dependencies.get(i);
            hasher.add(dependency.moduleName)
                    .add(dependency.localName)
                    .add(dependency.reexport)
                    .add(dependency.spec == null ? null : dependency.getSpecString())
                    .add(dependencyKeys[i]);
        }
        return hasher.finish();
    }

    /** The lookup record hashed as one input to the local key. */
    public static byte[] lookupRecordHash(StoreRecord.LookupRecord lookups) {
        StoreKeys hasher = new StoreKeys("lookup record").add(lookups.size());
        for (int i = 0; i < lookups.size(); ++i) {
            // Kinds are hashed by ordinal, so reordering LookupKind changes every key that
            // includes a lookup record.
            hasher.add(lookups.modules[i]).add(lookups.kinds[i].ordinal())
                    .add(lookups.names[i]).add(lookups.fingerprints[i]);
        }
        return hasher.finish();
    }

    /** The Java domain record hashed as one input to the local key. */
    public static byte[] javaRecordHash(String[] javaNames, String[] javaStamps) {
        StoreKeys hasher = new StoreKeys("java record").add(javaNames.length);
        for (int i = 0; i < javaNames.length; ++i) {
            hasher.add(javaNames[i]).add(javaStamps[i]);
        }
        return hasher.finish();
    }

    public static byte[] moduleKey(byte[] localKey, String[] dependencyNames,
            byte[][] dependencyKeys) {
        // Builds on the local key and every dependency's name and key, in the given order.
        StoreKeys hasher = new StoreKeys("module")
                .add(localKey)
                .add(dependencyNames.length);
        for (int i = 0; i < dependencyNames.length; ++i) {
            hasher.add(dependencyNames[i]).add(dependencyKeys[i]);
        }
        return hasher.finish();
    }

    public static final class LocalKeyInputs {
        final StoredModuleSupport support;
        final byte[] globalKey;
        final String moduleName;
        final String origin;
        final String defaultClassLoaderKey;
        final byte[] sourceDigest;
        final ImportDeclaration[] builtinImports;
        final boolean computeCoverage;
        final boolean collectDebugInfo;

        public LocalKeyInputs(StoredModuleSupport support, String moduleName, String origin,
                String defaultClassLoaderKey,
                byte[] sourceDigest, ImportDeclaration[] builtinImports,
                boolean computeCoverage, boolean collectDebugInfo) {
            this.support = support;
            // The global key is computed once here and reused for each localKey call.
            this.globalKey = StoreKeys.globalKey(support);
            this.moduleName = moduleName;
            this.origin = origin;
            this.defaultClassLoaderKey = defaultClassLoaderKey;
            this.sourceDigest = sourceDigest;
            // The array is copied so later changes to the caller's array do not affect the key;
            // the ImportDeclaration elements are shared.
            this.builtinImports = builtinImports.clone();
            this.computeCoverage = computeCoverage;
            this.collectDebugInfo = collectDebugInfo;
        }

        /**
         * The local key: identity, source digest, builtin imports, configuration inputs,
         * the class loader and Java domain the module compiled against, and its lookup record.
         */
        public byte[] localKey(String classLoaderKey, String[] javaNames, String[] javaStamps,
                StoreRecord.LookupRecord lookups) {
            // The order of the values below is part of the key; reordering them changes every
            // local key and makes existing stored files unusable.
            StoreKeys hasher = new StoreKeys("local")
                    .add(globalKey)
                    .add(moduleName)
                    .add(origin)
                    .add(defaultClassLoaderKey)
                    .add(sourceDigest)
                    .add(builtinImports.length);
            for (ImportDeclaration dependency : builtinImports) {
                hasher.add(dependency.moduleName)
                        .add(dependency.localName)
                        .add(dependency.reexport)
                        .add(dependency.spec == null ? null : dependency.getSpecString());
            }
            return hasher.add(computeCoverage)
                    .add(collectDebugInfo)
                    .add(classLoaderKey)
                    .add(support.getJavaFingerprint(classLoaderKey))
                    .add(StoreKeys.javaRecordHash(javaNames, javaStamps))
                    .add(StoreKeys.lookupRecordHash(lookups))
                    .finish();
        }
    }
}
