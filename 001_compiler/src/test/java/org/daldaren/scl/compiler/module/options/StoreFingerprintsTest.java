/*
 * Checks StoreFingerprints, which fingerprints the place classes were loaded from. A class file is
 * stamped with its size and modification time, and a jar entry with those of its jar. A whole
 * class output folder or jar gets a SHA-256 digest, or UNKNOWN when it cannot be judged. oldTree
 * sets its times back so that stamping accepts them.
 */
package org.daldaren.scl.compiler.module.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreFingerprintsTest {

    @TempDir
    Path temp;

    /** A class output made before this run started, as a build would have left it. */
    private Path oldTree() throws Exception {
        Path root = temp.resolve("classes");
        Path file = Files.createDirectories(root.resolve("a/b")).resolve("C.class");
        Files.write(file, new byte[] { 1, 2, 3 });
        // Going back 3,600,000 ms, one hour, puts the file and every folder above it before the
        // start of the run.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 3_600_000);
        for (Path p : List.of(file, root.resolve("a/b"), root.resolve("a"), root))
            Files.setLastModifiedTime(p, old);
        return root;
    }

    @Test
    void classOutputOfTheProjectsOwnClasses() throws Exception {
        // The project's own class output. A SHA-256 digest written in hex has 64 characters.
        String fingerprint = StoreFingerprints.classOutputOf(StoreFingerprints.class);
        assertEquals(64, fingerprint.length());
        // Two classes from the same output give the same fingerprint.
        assertEquals(fingerprint, StoreFingerprints.classOutputOf(StoreFingerprints.class, StoredModuleSupport.class));
        Path root = StoreFingerprints.classOutputRoot(StoreFingerprints.class,
                StoreFingerprints.classResource(StoreFingerprints.class));
        // classOutputRoot cuts the class's package path off its resource URL, leaving the folder
        // where org/daldaren begins.
        assertTrue(Files.isRegularFile(root.resolve("org/daldaren/scl/compiler/module/options/StoreFingerprints.class")));
    }

    @Test
    void classFileStampAndClassOutputRoots() throws Exception {
        Path root = oldTree();
        Path file = root.resolve("a/b/C.class");
        URL fileUrl = file.toUri().toURL();
        String stamp = StoreFingerprints.classFileStamp(fileUrl);
        // The file stamp is F, then the size 3, then the modification time in milliseconds.
        assertEquals("F:3:" + Files.getLastModifiedTime(file).toMillis(), stamp);
        assertNull(StoreFingerprints.classFileStamp(null));
        assertNull(StoreFingerprints.classFileStamp(new URL("http://localhost/C.class")));
        // A null URL, an http URL and a file that does not exist all get no stamp.
        assertNull(StoreFingerprints.classFileStamp(temp.resolve("missing.class").toUri().toURL()));

        // modified during this run: no stamp, and an unknown output
        Path young = Files.write(temp.resolve("Young.class"), new byte[] { 1 });
        assertNull(StoreFingerprints.classFileStamp(young.toUri().toURL()));
        // A single file below temp that is too new, Young.class, is enough to make temp's whole
        // output UNKNOWN.
        assertEquals(StoreFingerprints.UNKNOWN, StoreFingerprints.classOutput(temp));

        String output = StoreFingerprints.classOutput(root);
        assertNotEquals(StoreFingerprints.UNKNOWN, output);
        // a/.. names the same folder as root and gives the same fingerprint.
        assertEquals(output, StoreFingerprints.classOutput(root.resolve("a/..")));
        assertEquals(StoreFingerprints.UNKNOWN, StoreFingerprints.classOutput(temp.resolve("missing")));

        Path jar = temp.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("a/b/C.class"));
            out.write(new byte[] { 1 });
        }
        Files.setLastModifiedTime(jar, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        URL entry = new URL("jar:" + jar.toUri() + "!/a/b/C.class");
        // An entry inside a jar is stamped through the jar, J with the jar's size and time, not
        // through the entry itself.
        assertEquals("J:" + Files.size(jar) + ":" + Files.getLastModifiedTime(jar).toMillis(),
                StoreFingerprints.classFileStamp(entry));
        // For a jar entry the root is the jar file. For a file URL, String's path
        // java/lang/String.class is cut off, which leaves root.
        assertEquals(jar, StoreFingerprints.classOutputRoot(String.class, entry));
        assertEquals(root, StoreFingerprints.classOutputRoot(String.class, root.resolve("java/lang/String.class").toUri().toURL()));
        assertNull(StoreFingerprints.classOutputRoot(String.class, null));
        assertNotEquals(StoreFingerprints.UNKNOWN, StoreFingerprints.classOutput(jar));
    }

    @Test
    void digestAndHex() {
        // ab,c and a,bc give different digests, so the items are kept apart and not simply joined
        // before hashing.
        assertNotEquals(StoreFingerprints.digest(List.of("ab", "c")), StoreFingerprints.digest(List.of("a", "bc")));
        assertEquals(StoreFingerprints.digest(List.of("ab", "c")), StoreFingerprints.digest(List.of("ab", "c")));
        // SHA-256 of nothing
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                StoreFingerprints.digest(List.of()));
        // Each byte becomes two lowercase hex digits read as unsigned, so -1 gives ff and -128
        // gives 80.
        assertEquals("00ff7f80", StoreFingerprints.hex(new byte[] { 0, -1, 127, -128 }));
    }
}
