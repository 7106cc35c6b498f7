/*
 * Checks ModuleStore, which keeps stored module bytes for one directory in a single pack file and
 * writes puts to it in the background after a delay. Stores are shared per normalized directory,
 * and the delays set by setDelays apply to every store. For that reason, each test forgets the
 * stores it opened and restoreDelays resets the delays to their defaults. The tests cover reading
 * back a written pack, flushAll, a damaged pack, entries in another format, a directory that
 * cannot be made, and cleanup of leftover files.
 */
package org.daldaren.scl.compiler.module.repository;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleStoreTest {

    @TempDir
    Path temp;

    @AfterEach
    void restoreDelays() {
        // The delays are shared across all stores, so a test's long or short values would
        // otherwise leak into the tests that follow.
        ModuleStore.setDelays(ModuleStore.QUIET_MILLIS, ModuleStore.MAX_DELAY_MILLIS);
    }

    private static String text(StorePack.Slice slice) {
        return new String(slice.toByteArray(), UTF_8);
    }

    @Test
    void putIsWrittenInTheBackgroundAndReadBackByANewStore() throws Exception {
        // A 50 ms quiet delay with a 1000 ms cap lets the background write finish within the
        // polling loop below.
        ModuleStore.setDelays(50, 1000);
        Path directory = temp.resolve("store");
        ModuleStore store = ModuleStore.of(directory);
        // The path is normalized before lookup, so "x/../store" reaches the same store instance.
        assertSame(store, ModuleStore.of(temp.resolve("x/../store")));
        assertNull(store.entry("Prelude"));
        // A put is readable through entry at once, before any write to disk.
        assertTrue(store.put("Prelude", "prelude".getBytes(UTF_8)));
        assertEquals("prelude", text(store.entry("Prelude")));

        // Waits up to ten seconds for the background writer to empty the pending queue, then reads
        // the pack file directly to see what was written.
        long deadline = System.currentTimeMillis() + 10_000;
        while (store.pendingCount() > 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals(0, store.pendingCount());
        assertEquals("prelude", new String(StorePack.decode(Files.readAllBytes(store.getPackPath())).get("Prelude"), UTF_8));

        // a pending put shadows what the pack holds
        ModuleStore.setDelays(60_000, 60_000);
        store.put("Prelude", "newer".getBytes(UTF_8));
        assertEquals("newer", text(store.entry("Prelude")));

        // forget marks the instance as forgotten, so the next call to of builds a fresh store that
        // reads the pack from disk.
        ModuleStore.forget(directory);
        assertTrue(store.isForgotten());
        ModuleStore again = ModuleStore.of(directory);
        assertNotSame(store, again);
        // forget flushed the pending put before it dropped the store
        assertEquals("newer", text(again.entry("Prelude")));
        ModuleStore.forget(directory);
    }

    @Test
    void flushAllWritesEveryStoreNow() throws Exception {
        // With delays of a minute, only flushAll can write the puts within this test.
        ModuleStore.setDelays(60_000, 60_000);
        ModuleStore a = ModuleStore.of(temp.resolve("a"));
        ModuleStore b = ModuleStore.of(temp.resolve("b"));
        a.put("A", new byte[] { 1 });
        b.put("B", new byte[] { 2 });
        // flushAll waits at most the given milliseconds and returns true once every store is
        // written. It returns true again when nothing is pending.
        assertTrue(ModuleStore.flushAll(10_000));
        assertEquals(0, a.pendingCount() + b.pendingCount());
        assertArrayEquals(new byte[] { 2 }, StorePack.decode(Files.readAllBytes(b.getPackPath())).get("B"));
        assertTrue(ModuleStore.flushAll(10_000));
        ModuleStore.forget(temp.resolve("a"));
        ModuleStore.forget(temp.resolve("b"));
    }

    @Test
    void damagedPackIsEmptyAndOtherFormatsAreDroppedAtTheNextWrite() throws Exception {
        ModuleStore.setDelays(60_000, 60_000);
        Path directory = Files.createDirectories(temp.resolve("damaged"));
        // Bytes that do not decode as a pack make the store behave as empty instead of failing.
        Files.write(directory.resolve(StorePack.FILE_NAME), "not a pack at all".getBytes(UTF_8));
        ModuleStore damaged = ModuleStore.of(directory);
        assertNull(damaged.entry("Prelude"));
        ModuleStore.forget(directory);

        byte[] current = StoreFileTest.encode("Current", new byte[] { 1 });
        byte[] old = StoreFileTest.encode("Old", new byte[] { 2 });
        // Byte 5 holds the format version, so this entry keeps the magic but is one version
        // behind.
        old[5] = (byte) (StoreFile.FORMAT_VERSION - 1);
        Files.write(directory.resolve(StorePack.FILE_NAME), StorePack.encode(Map.of(
                "Current", current, "Old", old, "Other", "other bytes".getBytes(UTF_8))));
        ModuleStore store = ModuleStore.of(directory);
        // Before any write, an entry in another format is still returned as it stands.
        assertEquals(old.length, store.entry("Old").length);
        store.put("New", new byte[] { 3 });
        assertTrue(ModuleStore.flushAll(10_000));
        SortedMap<String, byte[]> written = StorePack.decode(Files.readAllBytes(store.getPackPath()));
        // After a write, the pack keeps current entries and bytes that are not a store file at
        // all, adds the new put, and drops only the entry in another format. The keys come back in
        // sorted order.
        assertEquals(java.util.List.of("Current", "New", "Other"), java.util.List.copyOf(written.keySet()));
        assertArrayEquals(current, written.get("Current"));
        assertNull(store.entry("Old"));
        ModuleStore.forget(directory);
    }

    @Test
    void aDirectoryThatCannotBeMadeDisablesWrites() throws Exception {
        ModuleStore.setDelays(60_000, 60_000);
        Path directory = temp.resolve("file");
        // The store directory path is a regular file, so it cannot be created as a directory.
        Files.write(directory, new byte[] { 1 });
        ModuleStore store = ModuleStore.of(directory);
        // The put is accepted and the flush still reports done. Once the write fails, the store
        // turns unwritable, drops its pending puts, and rejects later puts with false.
        assertTrue(store.put("Prelude", new byte[] { 1 }));
        assertTrue(ModuleStore.flushAll(10_000));
        assertFalse(store.isWritable());
        assertEquals(0, store.pendingCount());
        assertFalse(store.put("Prelude", new byte[] { 1 }));
        ModuleStore.forget(directory);
    }

    @Test
    void leftoversAreCleanedAfterTheFirstWrite() throws Exception {
        ModuleStore.setDelays(60_000, 60_000);
        Path location = temp.resolve("location");
        Path scl = Files.createDirectories(location.resolve(ModuleStore.LOCATION_DIRECTORY));
        // The store directory is STORE_DIRECTORY inside LOCATION_DIRECTORY under the location, and
        // ofLocation returns the same shared store as of on that path.
        Path directory = ModuleStore.directoryOf(location);
        assertEquals(scl.resolve(ModuleStore.STORE_DIRECTORY), directory);
        Files.createDirectories(directory);
        Path loose = Files.write(scl.resolve("Prelude.class"), new byte[] { 1 });
        Path kept = Files.createDirectories(scl.resolve("sub"));
        Path legacy = Files.write(directory.resolve("Prelude.sclm"), new byte[] { 1 });
        Path staleTemp = Files.write(directory.resolve("modules.sclp.1.tmp"), new byte[] { 1 });
        // This temporary file is an hour old, while the next one was written just now. After the
        // first write, only the old one is removed.
        Files.setLastModifiedTime(staleTemp, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        Path youngTemp = Files.write(directory.resolve("modules.sclp.2.tmp"), new byte[] { 1 });

        ModuleStore store = ModuleStore.ofLocation(location);
        assertSame(store, ModuleStore.of(directory));
        store.put("Prelude", new byte[] { 1 });
        assertTrue(ModuleStore.flushAll(10_000));
        // After the write, the loose class file and the legacy .sclm file are deleted, but the
        // subdirectory is kept.
        assertFalse(Files.exists(loose));
        assertTrue(Files.isDirectory(kept));
        assertFalse(Files.exists(legacy));
        assertFalse(Files.exists(staleTemp));
        assertTrue(Files.exists(youngTemp));
        assertTrue(Files.exists(directory.resolve(StorePack.FILE_NAME)));
        ModuleStore.forget(directory);
    }
}
