package org.daldaren.scl.compiler.module.repository;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;

class StorePackTest {

    static byte[] pack(String... namesAndContents) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2)
            entries.put(namesAndContents[i], namesAndContents[i + 1].getBytes(UTF_8));
        return StorePack.encode(entries);
    }

    @Test
    void encodeParseAndDecodeRoundTrip() throws Exception {
        byte[] bytes = pack("Prelude", "prelude bytes", "Data/List", "list", "Empty", "");
        StorePack pack = StorePack.parse(bytes);
        assertEquals(3, pack.size());
        // the names come out sorted, whatever order they were given in
        assertEquals("Data/List", pack.name(0));
        assertEquals("Empty", pack.name(1));
        assertEquals("Prelude", pack.name(2));
        assertEquals("list", new String(pack.entry("Data/List").toByteArray(), UTF_8));
        assertEquals(0, pack.entry("Empty").length);
        assertNull(pack.entry("Missing"));
        SortedMap<String, byte[]> decoded = StorePack.decode(bytes);
        assertArrayEquals("prelude bytes".getBytes(UTF_8), decoded.get("Prelude"));
        assertEquals(0, StorePack.parse(pack()).size());
    }

    private static String damage(byte[] bytes) {
        return assertThrows(StorePack.Damaged.class, () -> StorePack.parse(bytes)).reason;
    }

    /** Writes the CRC of the index again, so that a change of the index is checked past it. */
    private static void fixCrc(byte[] bytes, int indexEnd) {
        CRC32C crc = new CRC32C();
        crc.update(bytes, 0, indexEnd);
        int value = (int) crc.getValue();
        for (int i = 0; i < 4; i++)
            bytes[indexEnd + i] = (byte) (value >>> (24 - 8 * i));
    }

    @Test
    void eachDamageIsReported() throws Exception {
        byte[] good = pack("a", "xyz", "b", "uvw");
        // index: magic 4, version 2, count 4, then two entries of 2 + 1 + 4 + 4 bytes
        int indexEnd = 10 + 2 * 11;

        assertEquals("truncated", damage(new byte[13]));

        byte[] magic = good.clone();
        magic[0] = 'X';
        assertEquals("magic", damage(magic));

        byte[] version = good.clone();
        version[5] = 2;
        assertEquals("version 2", damage(version));

        byte[] count = good.clone();
        count[9] = 100;
        assertEquals("count", damage(count));

        byte[] crc = good.clone();
        crc[indexEnd] ^= 1;
        assertEquals("index crc", damage(crc));

        byte[] order = good.clone();
        order[12] = 'c'; // the first name, "a", becomes "c", after "b"
        fixCrc(order, indexEnd);
        assertEquals("index order", damage(order));

        byte[] bounds = good.clone();
        bounds[indexEnd - 1] = 50; // the length of the last entry runs past the end
        fixCrc(bounds, indexEnd);
        assertEquals("entry bounds", damage(bounds));

        byte[] inIndex = good.clone();
        inIndex[16] = 0; // the offset of the first entry points into the index
        fixCrc(inIndex, indexEnd);
        assertEquals("entry bounds", damage(inIndex));

        byte[] longName = good.clone();
        longName[11] = 80; // the first name claims more bytes than there are
        assertEquals("malformed index", damage(longName));
        // one entry whose index fits, but no CRC after it
        byte[] noCrc = java.util.Arrays.copyOf(good, 28);
        noCrc[9] = 1;
        noCrc[11] = 6;
        assertEquals("malformed index", damage(noCrc));
    }
}
