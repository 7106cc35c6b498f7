/*
 * Checks that StoreKeys derives cache keys from exactly the inputs they should depend on. Those
 * keys include a global key from the support's fingerprints and the JVM version, builtin and
 * lookup-module keys, a lookup key over imports and dependency keys, hashes of lookup and Java
 * records, a module key, and a local key built from LocalKeyInputs. Each test passes one base key
 * and many variants to allDiffer, where each variant changes a single input. The test then expects
 * every variant to give a key unlike all the others, while repeating the base gives the same key.
 * The Support class lets a test set each fingerprint by hand.
 */
package org.daldaren.scl.compiler.module.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.daldaren.scl.compiler.module.ImportDeclaration;
import org.daldaren.scl.compiler.module.ImportDeclaration.ImportSpec;
import org.daldaren.scl.compiler.module.LookupKind;
import org.daldaren.scl.compiler.module.options.StoredModuleSupport;
import org.junit.jupiter.api.Test;

class StoreKeysTest {

    /** A support whose answers the test sets. */
    static final class Support implements StoredModuleSupport {
        /**
         * Each fingerprint is a plain field, so a test changes one of them on a new Support to
         * produce a variant.
         */
        String format = "format";
        String compiler = "compiler";
        String java = "java";

        @Override
        public String getFormatFingerprint() {
            return format;
        }

        @Override
        public String getCompilerFingerprint() {
            return compiler;
        }

        @Override
        public String getJavaFingerprint(String classLoaderKey) {
            // The class loader key is appended to the Java fingerprint, so the same support gives
            // a different answer for each loader.
            return java + classLoaderKey;
        }

        @Override
        public String getClassStamp(Class<?> cls) {
            // Any class whose name contains "Unstampable" gets a null stamp; every other class
            // gets a stamp built from its simple name.
            return cls.getName().contains("Unstampable") ? null : "stamp of " + cls.getSimpleName();
        }
    }

    /** Every key made differs from all the others, and making the first again gives it. */
    private static void allDiffer(Supplier<byte[]> base, List<Supplier<byte[]>> variants) {
        // The base is made twice to show it is deterministic, and only its length is checked
        // against KEY_LENGTH. Each variant is then compared with the base and with every variant
        // before it, so all keys must differ pairwise.
        List<byte[]> keys = new ArrayList<>();
        keys.add(base.get());
        assertArrayEquals(keys.get(0), base.get());
        assertEquals(StoreKeys.KEY_LENGTH, keys.get(0).length);
        for (Supplier<byte[]> variant : variants) {
            byte[] key = variant.get();
            for (byte[] other : keys)
                assertFalse(Arrays.equals(key, other), "a variant gave a key made before");
            keys.add(key);
        }
    }

    private static ImportDeclaration imp(String module, String local, boolean reexport, ImportSpec spec) {
        return new ImportDeclaration(module, local, reexport, spec);
    }

    @Test
    void globalKeyFollowsTheSupportAndTheJvm() {
        Support support = new Support();
        Support otherFormat = new Support();
        otherFormat.format = "format2";
        Support otherCompiler = new Support();
        otherCompiler.compiler = "compiler2";
        Support otherJava = new Support();
        otherJava.java = "other";
        // the Java fingerprint is not a global input
        assertArrayEquals(StoreKeys.globalKey(support), StoreKeys.globalKey(otherJava));
        String vm = System.getProperty("java.vm.version");
        allDiffer(() -> StoreKeys.globalKey(support), List.of(
                () -> StoreKeys.globalKey(otherFormat),
                () -> StoreKeys.globalKey(otherCompiler),
                () -> {
                    // globalKey reads java.vm.version each time it is called, so changing the
                    // property alters the key. The finally block restores the property so later
                    // code sees the real value.
                    System.setProperty("java.vm.version", vm + "-other");
                    try {
                        return StoreKeys.globalKey(support);
                    } finally {
                        System.setProperty("java.vm.version", vm);
                    }
                }));
    }

    @Test
    void builtinAndLookupModuleKeys() {
        byte[] global = StoreKeys.globalKey(new Support());
        Support other = new Support();
        other.format = "x";
        byte[] global2 = StoreKeys.globalKey(other);
        // Builtin keys and lookup-module inputs are compared in one list, so keys from the two
        // functions must not collide. A null last argument must also differ from a string.
        allDiffer(() -> StoreKeys.builtinKey(global, "Builtin"), List.of(
                () -> StoreKeys.builtinKey(global2, "Builtin"),
                () -> StoreKeys.builtinKey(global, "Builtin2"),
                () -> StoreKeys.lookupModuleInputs(global, "M", "c", "m", null),
                () -> StoreKeys.lookupModuleInputs(global2, "M", "c", "m", null),
                () -> StoreKeys.lookupModuleInputs(global, "N", "c", "m", null),
                () -> StoreKeys.lookupModuleInputs(global, "M", "c2", "m", null),
                () -> StoreKeys.lookupModuleInputs(global, "M", "c", "m2", null),
                () -> StoreKeys.lookupModuleInputs(global, "M", "c", "m", "deprecated"),
                // a split in another place is another input
                () -> StoreKeys.lookupModuleInputs(global, "M", "cm", "", null)));
    }

    @Test
    void lookupKeyFollowsEachImport() {
        // One set of inputs is shared by all variants, so each variant changes only the import
        // list or the dependency keys. The test passes two dependency keys with a single import.
        byte[] inputs = StoreKeys.lookupModuleInputs(new byte[1], "M", "c", "m", null);
        byte[][] keys = { new byte[] { 1 }, new byte[] { 2 } };
        ImportSpec spec = new ImportSpec(false, List.of("map"));
        ImportDeclaration a = imp("Prelude", null, false, null);
        // Every part of an import counts: the module, the local name, the reexport flag, whether a
        // spec is present, and the spec's flag. Importing the same declaration twice also gives a
        // different key from importing it once.
        allDiffer(() -> StoreKeys.lookupKey(inputs, List.of(a), keys), List.of(
                () -> StoreKeys.lookupKey(new byte[2], List.of(a), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(a, a), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(imp("Data/List", null, false, null)), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(imp("Prelude", "P", false, null)), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(imp("Prelude", null, true, null)), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(imp("Prelude", null, false, spec)), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(imp("Prelude", null, false,
                        new ImportSpec(true, List.of("map")))), keys),
                () -> StoreKeys.lookupKey(inputs, List.of(a), new byte[][] { keys[1] })));
    }

    private static StoreRecord.LookupRecord record(String module, LookupKind kind, String name, String fingerprint) {
        return new StoreRecord.LookupRecord(new String[] { module }, new LookupKind[] { kind },
                new String[] { name }, new String[] { fingerprint });
    }

    @Test
    void recordHashesAndModuleKey() {
        // Each of the four fields of a lookup changes the hash, and the empty record hashes to
        // something else.
        allDiffer(() -> StoreKeys.lookupRecordHash(record("P", LookupKind.VALUE, "map", "f")), List.of(
                () -> StoreKeys.lookupRecordHash(StoreRecord.LookupRecord.EMPTY),
                () -> StoreKeys.lookupRecordHash(record("Q", LookupKind.VALUE, "map", "f")),
                () -> StoreKeys.lookupRecordHash(record("P", LookupKind.TYPE, "map", "f")),
                () -> StoreKeys.lookupRecordHash(record("P", LookupKind.VALUE, "filter", "f")),
                () -> StoreKeys.lookupRecordHash(record("P", LookupKind.VALUE, "map", "g"))));
        // Class names and stamps each count, and the empty arrays give a different hash from a
        // single class.
        allDiffer(() -> StoreKeys.javaRecordHash(new String[] { "a.B" }, new String[] { "s" }), List.of(
                () -> StoreKeys.javaRecordHash(new String[0], new String[0]),
                () -> StoreKeys.javaRecordHash(new String[] { "a.C" }, new String[] { "s" }),
                () -> StoreKeys.javaRecordHash(new String[] { "a.B" }, new String[] { "t" })));
        byte[][] keys = { new byte[] { 1 } };
        // A module key changes with its first argument, with the dependency names (including
        // none), and with the dependency keys.
        allDiffer(() -> StoreKeys.moduleKey(new byte[] { 9 }, new String[] { "P" }, keys), List.of(
                () -> StoreKeys.moduleKey(new byte[] { 8 }, new String[] { "P" }, keys),
                () -> StoreKeys.moduleKey(new byte[] { 9 }, new String[0], keys),
                () -> StoreKeys.moduleKey(new byte[] { 9 }, new String[] { "Q" }, keys),
                () -> StoreKeys.moduleKey(new byte[] { 9 }, new String[] { "P" }, new byte[][] { { 2 } })));
    }

    @Test
    void localKeyFollowsEachInput() {
        Support support = new Support();
        Support otherJava = new Support();
        otherJava.java = "other";
        Support otherFormat = new Support();
        otherFormat.format = "other";
        byte[] digest = { 1, 2, 3 };
        ImportDeclaration[] builtins = { imp("Builtin", null, false, null) };
        // The clone gives changed its own array, so editing changed below leaves builtins as it
        // was.
        ImportDeclaration[] changed = builtins.clone();
        StoreKeys.LocalKeyInputs inputs = new StoreKeys.LocalKeyInputs(support, "M", "origin", "default",
                digest, changed, false, false);
        // a later change of the caller's array does not reach the inputs
        changed[0] = imp("Other", null, false, null);
        String[] names = { "a.B" };
        String[] stamps = { "s" };
        StoreRecord.LookupRecord lookups = record("P", LookupKind.VALUE, "map", "f");
        // The base inputs were built before changed was edited. The variant built from the edited
        // array must therefore differ from the base, which holds only if the constructor kept its
        // own copy. Unlike the global key, a different Java fingerprint or class loader key
        // changes the local key.
        allDiffer(() -> inputs.localKey("loader", names, stamps, lookups), List.of(
                () -> new StoreKeys.LocalKeyInputs(otherFormat, "M", "origin", "default", digest, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "N", "origin", "default", digest, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin2", "default", digest, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default2", digest, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default", new byte[] { 1 }, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default", digest,
                        new ImportDeclaration[0], false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default", digest, changed,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default", digest, builtins,
                        true, false).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(support, "M", "origin", "default", digest, builtins,
                        false, true).localKey("loader", names, stamps, lookups),
                () -> new StoreKeys.LocalKeyInputs(otherJava, "M", "origin", "default", digest, builtins,
                        false, false).localKey("loader", names, stamps, lookups),
                () -> inputs.localKey("loader2", names, stamps, lookups),
                () -> inputs.localKey("loader", new String[] { "a.C" }, stamps, lookups),
                () -> inputs.localKey("loader", names, new String[] { "t" }, lookups),
                () -> inputs.localKey("loader", names, stamps, StoreRecord.LookupRecord.EMPTY)));
    }
}
