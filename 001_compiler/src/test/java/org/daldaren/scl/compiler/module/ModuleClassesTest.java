/*
 * Checks ModuleClasses and the StoreLZ4 codec it uses. A set of class files must come back byte
 * for byte through toByteArray and read, whether compressed or not. read must reject a damaged
 * section with an InvalidObjectException whose message names what is wrong. The test classes mix
 * repeating bytes, random bytes, one class larger than a chunk and an empty class, and the LZ4
 * test builds small blocks by hand to reach each malformed case.
 */
package org.daldaren.scl.compiler.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.daldaren.scl.compiler.module.repository.StoreLZ4;
import org.junit.jupiter.api.Test;

class ModuleClassesTest {

    /** Bytes that compress well: a short pattern repeated. */
    private static byte[] repetitive(int length, int seed) {
        byte[] bytes = new byte[length];
        // For the one-digit seeds used here, "class body " plus the seed is 12 characters, so the
        // bytes repeat every 12 and compress well.
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) ("class body " + seed).charAt(i % 12);
        return bytes;
    }

    private static byte[] random(int length, long seed) {
        byte[] bytes = new byte[length];
        // A fixed seed makes the same bytes, and so the same compressed sizes, in every run.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static Map<String, byte[]> classes() {
        // A TreeMap keeps the names sorted. That is the order in which name(i) numbers them, so
        // m/C is index 2, and it is also the order that read demands of class names.
        TreeMap<String, byte[]> classes = new TreeMap<>();
        classes.put("m/A", repetitive(20_000, 1));
        classes.put("m/B", repetitive(10_000, 2));
        classes.put("m/C", random(5_000, 3));
        classes.put("m/D", random(40_000, 4)); // larger than a chunk, alone, stored as it is
        classes.put("m/E", new byte[0]);
        return classes;
    }

    @Test
    void classesSurviveWriteAndRead() throws Exception {
        Map<String, byte[]> classes = classes();
        ModuleClasses module = ModuleClasses.of(classes);
        assertTrue(module.isCompressed());
        // The five classes hold 75,000 bytes in all, and the repeating m/A and m/B must shrink
        // enough to bring the stored size below that.
        assertTrue(module.storedSize() < 75_000);
        assertEquals(5, module.size());
        assertEquals("m/C", module.name(2));
        byte[] bytes = module.toByteArray();
        ModuleClasses read = ModuleClasses.read(bytes, 0, bytes.length);
        for (Map.Entry<String, byte[]> e : classes.entrySet())
            assertArrayEquals(e.getValue(), read.get(e.getKey()), e.getKey());
        // classes of one chunk read one after the other, and again after another chunk
        assertArrayEquals(classes.get("m/A"), read.get("m/A"));
        assertNull(read.get("m/Z"));
        Map<String, byte[]> map = read.toMap();
        assertEquals(classes.keySet(), map.keySet());
        assertArrayEquals(classes.get("m/B"), map.get("m/B"));

        ModuleClasses plain = read.uncompressed();
        assertFalse(plain.isCompressed());
        assertSame(plain, plain.uncompressed());
        assertArrayEquals(classes.get("m/A"), plain.get("m/A"));
        // Uncompressed, the stored size is the plain total: 20,000 plus 10,000 for A and B, 5,000
        // for C, 40,000 for D and 0 for E.
        assertEquals(30_000 + 5_000 + 40_000, plain.storedSize());
        byte[] plainBytes = plain.toByteArray();
        assertArrayEquals(classes.get("m/D"), ModuleClasses.read(plainBytes, 0, plainBytes.length).get("m/D"));

        // An empty map, and a read of EMPTY's own bytes, both return the shared EMPTY instance
        // itself.
        assertSame(ModuleClasses.EMPTY, ModuleClasses.of(Map.of()));
        byte[] empty = ModuleClasses.EMPTY.toByteArray();
        assertSame(ModuleClasses.EMPTY, ModuleClasses.read(empty, 0, empty.length));
    }

    private static String rejection(byte[] bytes) {
        return assertThrows(InvalidObjectException.class, () -> ModuleClasses.read(bytes, 0, bytes.length))
                .getMessage();
    }

    @Test
    void readRejectsDamagedSections() {
        byte[] good = ModuleClasses.of(Map.of("a", new byte[] { 1, 2 }, "b", new byte[] { 3 })).toByteArray();
        // 4 chunk count, 4 class count, "a" 3 + 4, "b" 3 + 4, flag 1, size 4, 3 bytes
        assertEquals(30, good.length);

        // Under that layout, with big-endian ints, the edits below hit these bytes: 3 is the low
        // byte of the chunk count, 7 the low byte of the class count, 11 the top byte of a's size,
        // 17 the last name byte of b, 22 the flag and 26 the low byte of the chunk size. A cut at
        // 20 bytes ends inside b's size.
        byte[] chunks = good.clone();
        chunks[3] = 9;
        assertTrue(rejection(chunks).startsWith("a class section of 9 chunks"));

        byte[] classCount = good.clone();
        classCount[7] = 0;
        assertEquals("a chunk of 0 classes", rejection(classCount));

        byte[] order = good.clone();
        order[17] = 'a';
        assertEquals("the class a after a", rejection(order));

        byte[] negative = good.clone();
        negative[11] = (byte) 0x80;
        assertTrue(rejection(negative).startsWith("a class file of -"));

        byte[] flag = good.clone();
        flag[22] = 2;
        assertEquals("a chunk of 3 bytes, flagged 2", rejection(flag));

        // The stored chunk size becomes 2 while the class sizes still add up to 3, and the
        // mismatch is rejected.
        byte[] size = good.clone();
        size[26] = 2;
        assertEquals("a chunk of 3 bytes in 2", rejection(size));

        byte[] trailing = Arrays.copyOf(good, good.length + 1);
        // One extra byte is refused, so a section must fill exactly the range given to read.
        assertEquals("a class section with 1 bytes after it", rejection(trailing));

        assertTrue(rejection(Arrays.copyOf(good, 20)).startsWith("a class section that ends inside a chunk"));
    }

    @Test
    void lz4RoundTripsAndRejectsMalformedBlocks() throws Exception {
        byte[] raw = new byte[1000];
        System.arraycopy(repetitive(600, 5), 0, raw, 0, 600);
        System.arraycopy(random(400, 6), 0, raw, 600, 400);
        byte[] block = new byte[StoreLZ4.maxCompressedLength(raw.length)];
        int length = StoreLZ4.compress(raw, 0, raw.length, block, 0);
        // A result under 600 bytes shows that the repeating half collapsed, since the 400 random
        // bytes cannot shrink much.
        assertTrue(length < 600);
        byte[] out = new byte[raw.length];
        StoreLZ4.decompress(block, 0, length, out, 0, out.length);
        assertArrayEquals(raw, out);

        // an incompressible input and an empty one round trip too
        for (byte[] input : new byte[][] { random(100, 7), new byte[0] }) {
            byte[] b = new byte[StoreLZ4.maxCompressedLength(input.length)];
            int n = StoreLZ4.compress(input, 0, input.length, b, 0);
            byte[] o = new byte[input.length];
            StoreLZ4.decompress(b, 0, n, o, 0, o.length);
            assertArrayEquals(input, o);
        }

        byte[] target = new byte[raw.length];
        // decompress must produce exactly the output length asked for from exactly the block
        // given. Asking for 999 of 1000 bytes, dropping the block's last byte, passing an empty
        // block, and an output range past the end of a zero-length array are each refused.
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(block, 0, length, target, 0, 999));
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(block, 0, length - 1, target, 0, 1000));
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(block, 0, 0, target, 0, 0));
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(block, 0, length + 1, new byte[0], 0, 1));
        // a literal then a match whose offset reaches before the output
        byte[] badOffset = { 0x10, 'x', 9, 0, 0x00 };
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(badOffset, 0, 5, new byte[10], 0, 10));
        // a literal run longer than the block holds
        byte[] longLiterals = { (byte) 0x50, 'x' };
        assertThrows(InvalidObjectException.class, () -> StoreLZ4.decompress(longLiterals, 0, 2, new byte[10], 0, 5));
        // offset 1 repeats the last byte: "x" then a match of 4 + 5 copies of it, then no literals
        byte[] run = { 0x15, 'x', 1, 0, 0x00 };
        byte[] ten = new byte[10];
        StoreLZ4.decompress(run, 0, 5, ten, 0, 10);
        assertArrayEquals("xxxxxxxxxx".getBytes(), ten);
    }
}
