/*
 * Checks StoreFile's binary form of one stored module. encode writes the module name, keys, class
 * loader key, Java class names and stamps, lookup record, dependencies and payload, and ends them
 * with a CRC32C checksum. parse reads these back from a slice of a larger buffer and throws
 * Mismatch with a short reason when the bytes do not fit. isOtherFormat picks out files whose
 * magic is right but whose version differs. The key and encode helpers are also used by
 * ModuleStoreTest to build pack entries.
 */
package org.daldaren.scl.compiler.module.repository;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32C;

import org.daldaren.scl.compiler.module.LookupKind;
import org.junit.jupiter.api.Test;

class StoreFileTest {

    /**
     * The key is KEY_LENGTH bytes all set to fill, so different fills give different, easily
     * compared keys.
     */
    static byte[] key(int fill) {
        byte[] key = new byte[StoreKeys.KEY_LENGTH];
        Arrays.fill(key, (byte) fill);
        return key;
    }

    /**
     * Encodes a file with one lookup, one Java class, one dependency and the given payload. Every
     * key is distinct: 1 is the local key, 2 the dependency key, 3 the module key.
     */
    static byte[] encode(String name, byte[] payload) throws IOException {
        StoreRecord.LookupRecord lookups = new StoreRecord.LookupRecord(
                new String[] { "Prelude" }, new LookupKind[] { LookupKind.TYPE_CLASS },
                new String[] { "Show" }, new String[] { "f1" });
        return StoreFile.encode(name, key(1), "loader", new String[] { "java.lang.String" },
                new String[] { "JDK" }, lookups, new String[] { "Prelude" },
                new byte[][] { key(2) }, key(3), payload);
    }

    @Test
    void encodeThenParseGivesEveryField() throws Exception {
        byte[] bytes = encode("Data/List", "payload".getBytes(UTF_8));
        // the file may lie inside a larger buffer, as it does in a pack
        byte[] buffer = new byte[bytes.length + 10];
        // The copy starts at offset 5 with spare bytes on both sides, so parse must respect both
        // the offset and the length.
        System.arraycopy(bytes, 0, buffer, 5, bytes.length);
        StoreFile file = StoreFile.parse(buffer, 5, bytes.length, "Data/List");
        assertEquals("Data/List", file.moduleName);
        assertArrayEquals(key(1), file.localKey);
        assertEquals("loader", file.classLoaderKey);
        assertArrayEquals(new String[] { "java.lang.String" }, file.javaNames);
        assertArrayEquals(new String[] { "JDK" }, file.javaStamps);
        assertEquals(1, file.lookups.size());
        assertEquals("Prelude TYPE_CLASS Show", file.lookups.describe(0));
        assertEquals("f1", file.lookups.fingerprints[0]);
        assertArrayEquals(new String[] { "Prelude" }, file.dependencyNames);
        assertArrayEquals(key(2), file.dependencyKeys[0]);
        assertArrayEquals(key(3), file.moduleKey);
        assertEquals("payload", new String(file.payload().readAllBytes(), UTF_8));

        // This overload takes no lookup record, and parsing the result gives zero lookups and an
        // empty payload.
        byte[] empty = StoreFile.encode("M", key(1), "", new String[0], new String[0],
                new String[0], new byte[0][], key(3), new byte[0]);
        StoreFile plain = StoreFile.parse(empty, 0, empty.length, "M");
        assertEquals(0, plain.lookups.size());
        assertEquals(0, plain.payload().available());
    }

    private static String mismatch(byte[] bytes, String name) {
        return assertThrows(StoreFile.Mismatch.class, () -> StoreFile.parse(bytes, 0, bytes.length, name)).reason;
    }

    /**
     * Recomputes CRC32C over everything but the last four bytes and stores it there, most
     * significant byte first. Tests call this after editing a file so that parse gets past the
     * checksum to the check they target.
     */
    private static void fixCrc(byte[] bytes) {
        CRC32C crc = new CRC32C();
        crc.update(bytes, 0, bytes.length - 4);
        int value = (int) crc.getValue();
        for (int i = 0; i < 4; i++)
            bytes[bytes.length - 4 + i] = (byte) (value >>> (24 - 8 * i));
    }

    @Test
    void mismatchesAreReported() throws Exception {
        byte[] good = encode("M", new byte[] { 1, 2, 3 });
        // The name given to parse must match the stored name; "N" against "M" fails with reason
        // "name".
        assertEquals("name", mismatch(good, "N"));
        assertEquals("truncated", mismatch(Arrays.copyOf(good, 9), "M"));

        byte[] magic = good.clone();
        magic[1] = 'X';
        assertEquals("magic", mismatch(magic, "M"));

        byte[] version = good.clone();
        version[5] = 6;
        assertEquals("version 6", mismatch(version, "M"));

        byte[] crc = good.clone();
        // The file was not re-checksummed after this bit flip, so the checksum check rejects it
        // before the header is read.
        crc[10] ^= 1;
        assertEquals("crc", mismatch(crc, "M"));

        // the payload length, just before the payload, claims one byte more
        byte[] length = good.clone();
        // With a 3-byte payload and a 4-byte checksum, index length-8 is the last byte of the
        // length field; changing it from 3 to 4 claims a byte the file does not have.
        length[length.length - 4 - 3 - 1] = 4;
        fixCrc(length);
        assertEquals("payload length", mismatch(length, "M"));

        // cut inside the header, with a correct checksum over what is left
        byte[] header = Arrays.copyOf(good, 30);
        fixCrc(header);
        assertEquals("malformed header", mismatch(header, "M"));

        // the lookup kind code of the one lookup is one no kind has
        byte[] kind = good.clone();
        // The first "Prelude" in the bytes is the lookup's module name, and the byte after it is
        // the lookup kind code. values().length is one past the highest code.
        int at = indexOf(kind, "Prelude".getBytes(UTF_8)) + "Prelude".length();
        kind[at] = (byte) LookupKind.values().length;
        fixCrc(kind);
        assertEquals("lookup kind " + LookupKind.values().length, mismatch(kind, "M"));
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        // A plain search that returns where part first starts in bytes, or -1 if part never
        // appears.
        outer: for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (bytes[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    @Test
    void otherFormatIsTheMagicWithAnotherVersion() throws Exception {
        byte[] good = encode("M", new byte[0]);
        assertFalse(StoreFile.isOtherFormat(good, 0, good.length));
        byte[] older = good.clone();
        older[5] = (byte) (StoreFile.FORMAT_VERSION - 1);
        assertTrue(StoreFile.isOtherFormat(older, 0, older.length));
        assertFalse(StoreFile.isOtherFormat("junk data".getBytes(UTF_8), 0, 9));
        // Five bytes stop just before the version byte at index 5, so the file cannot be judged to
        // be another format.
        assertFalse(StoreFile.isOtherFormat(older, 0, 5));
        // An offset of 1 with the full length runs past the array, and this is not clamped.
        assertThrows(IndexOutOfBoundsException.class, () -> StoreFile.isOtherFormat(good, 1, good.length));
        // A three-byte local key is refused with IOException.
        assertThrows(IOException.class, () -> StoreFile.encode("M", new byte[3], "", new String[0],
                new String[0], new String[0], new byte[0][], key(3), new byte[0]));
    }

    @Test
    void lookupKindsByCode() {
        assertEquals(LookupKind.VALUE, LookupKind.ofCode(0));
        // Codes run from 0 for the first kind to values().length-1 for the last, and anything
        // outside that range gives null.
        assertEquals(LookupKind.ENUMERATION, LookupKind.ofCode(LookupKind.values().length - 1));
        assertNull(LookupKind.ofCode(-1));
        assertNull(LookupKind.ofCode(LookupKind.values().length));
    }
}
