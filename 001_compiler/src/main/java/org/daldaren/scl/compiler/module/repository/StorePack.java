package org.daldaren.scl.compiler.module.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32C;

/**
 * The pack format for the object store: many module entries in one file.
 *
 * <pre>
 * magic      "SCLP"
 * version    u16
 * nEntries   u32
 * index      for each entry, in the order of names:
 *                u16+UTF-8 module name   java.io.DataOutputStream writeUTF
 *                u32       offset        into the file
 *                u32       length
 * headerCrc  u32           CRC32C of everything above it
 * payloads   the entries' bytes, concatenated
 * </pre>
 *
 * The CRC checks the index only; the payloads are not checked here.
 */
public final class StorePack {

    public static final int PACK_VERSION = 1;

    public static final String FILE_NAME = "modules.sclp";

    /** The largest pack that is written: a little below the largest byte array. */
    static final long MAX_SIZE = 0x7fffffff - 8;

    private static final byte[] MAGIC = {'S', 'C', 'L', 'P'};

    /**
     * Magic 4, version 2, count 4 and CRC 4: a pack with no entries is exactly 14 bytes.
     */
    private static final int MIN_SIZE = 4 + 2 + 4 + 4;

    /** The cheapest possible entry: an empty name, offset, length. */
    private static final int MIN_INDEX_ENTRY = 2 + 4 + 4;

    /**
     * Holds no entries, so entry returns null for every name.
     */
    public static final StorePack EMPTY =
            new StorePack(new byte[0], new String[0], new int[0], new int[0]);

    /** The bytes are not a well-formed pack. */
    public static class Damaged extends IOException {
        private static final long serialVersionUID = 1L;

        public final String reason;

        public Damaged(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /** The pack asked for would exceed {@link #MAX_SIZE}. */
    public static class TooLarge extends IOException {
        private static final long serialVersionUID = 1L;

        public TooLarge(long bytes) {
            super("a pack of " + bytes + " bytes is too large");
        }
    }

    /** A range of a byte array. */
    public static final class Slice {
        /**
         * Held, not copied: a slice from a pack points into the pack's own array.
         */
        public final byte[] bytes;
        public final int offset;
        public final int length;

        public Slice(byte[] bytes, int offset, int length) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        public Slice(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        /** A copy of exactly the sliced bytes. */
        public byte[] toByteArray() {
            byte[] out = new byte[length];
            System.arraycopy(bytes, offset, out, 0, length);
            return out;
        }
    }

    private final byte[] bytes;
    private final String[] names;
    private final int[] offsets;
    private final int[] lengths;

    private StorePack(byte[] bytes, String[] names, int[] offsets, int[] lengths) {
        this.bytes = bytes;
        this.names = names;
        this.offsets = offsets;
        this.lengths = lengths;
    }

    public int size() {
        return names.length;
    }

    public String name(int index) {
        return names[index];
    }

    /**
     * No copy is made; the slice views the pack's bytes.
     */
    public Slice slice(int index) {
        return new Slice(bytes, offsets[index], lengths[index]);
    }

    /** Binary search over the validated, strictly ascending index. */
    public Slice entry(String moduleName) {
        int lo = 0;
        int hi = names.length - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            int cmp = names[mid].compareTo(moduleName);
            if (cmp < 0)
                lo = mid + 1;
            else if (cmp > 0)
                hi = mid - 1;
            else
                return slice(mid);
        }
        // null when the pack has no entry of that name.
        return null;
    }

    /**
     * Reads a whole pack, validating it fully: a pack whose index or bounds do not hold
     * is {@link Damaged}, so {@link #entry} can trust that everything it returns is the
     * pack's to give.
     */
    public static StorePack parse(byte[] data) throws Damaged {
        if (data.length < MIN_SIZE)
            throw new Damaged("truncated");
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i])
                throw new Damaged("magic");
        }
        // Big-endian, like every number in the format.
        int version = (data[4] & 0xff) << 8 | data[5] & 0xff;
        if (version != PACK_VERSION)
            throw new Damaged("version " + version);
        // E.g. a 114-byte file can hold at most (114 - 14) / 10 = 10 entries; a larger count is
        // rejected before any array is sized.
        int count = readInt(data, 6);
        // The count is corroborated by the smallest bytes it requires before it can
        // size an array.
        if (count < 0 || count > (data.length - MIN_SIZE) / MIN_INDEX_ENTRY)
            throw new Damaged("count");

        String[] names = new String[count];
        int[] offsets = new int[count];
        int[] lengths = new int[count];
        // The index starts at byte 10, after magic, version and count.
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 10, data.length - 10);
        DataInputStream in = new DataInputStream(bais);
        try {
            for (int i = 0; i < count; i++) {
                // A read past the data, or a name that is not valid modified UTF-8, fails here and
                // is reported as Damaged.
                names[i] = in.readUTF();
                offsets[i] = in.readInt();
                lengths[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new Damaged("malformed index");
        }
        // Bytes consumed so far, which is where the CRC field begins.
        int indexEnd = data.length - bais.available();
        if (indexEnd + 4 > data.length)
            throw new Damaged("malformed index");
        CRC32C crc = new CRC32C();
        crc.update(data, 0, indexEnd);
        // The CRC's low 32 bits are compared as an int against the big-endian field.
        if ((int) crc.getValue() != readInt(data, indexEnd))
            throw new Damaged("index crc");

        // No payload may start inside the index or its CRC.
        int expectedOffset = indexEnd + 4;
        // Names must be strictly ascending by String.compareTo, the order the TreeMap gives in
        // encode. Equal neighbours are rejected, so entry's binary search finds at most one match.
        for (int i = 0; i < count; i++) {
            // The decoder's order rule, by the encoder's definition of order
            if (i > 0 && names[i - 1].compareTo(names[i]) >= 0)
                throw new Damaged("index order");
            // The sum is taken in long so an offset and length near Integer.MAX_VALUE cannot wrap
            // past the bound.
            if (offsets[i] < expectedOffset || lengths[i] < 0
                    || (long) offsets[i] + lengths[i] > data.length)
                throw new Damaged("entry bounds");
        }

        return new StorePack(data, names, offsets, lengths);
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24
                | (data[at + 1] & 0xff) << 16
                | (data[at + 2] & 0xff) << 8
                | data[at + 3] & 0xff;
    }

    /** Parses a pack and copies out every entry's bytes. */
    public static SortedMap<String, byte[]> decode(byte[] bytes) throws IOException {
        StorePack pack = parse(bytes);
        TreeMap<String, byte[]> result = new TreeMap<>();
        for (int i = 0; i < pack.size(); i++)
            result.put(pack.names[i], pack.slice(i).toByteArray());
        return result;
    }

    /**
     * Assembles a pack from {@code name -> content bytes}. The names end up strictly
     * ascending (the TreeMap guarantees it), as {@link #parse} requires.
     */
    public static byte[] encode(Map<String, byte[]> entries) throws IOException {
        // Copying into a TreeMap sorts the names; the content arrays are wrapped, not copied.
        TreeMap<String, Slice> slices = new TreeMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet())
            slices.put(entry.getKey(), new Slice(entry.getValue()));
        return encodeSlices(slices);
    }

    /**
     * {@code encode} for entries that are slices of buffers already held. The encoded
     * name sizes are measured by writing them to a discarding stream first.
     */
    static byte[] encodeSlices(SortedMap<String, Slice> entries) throws IOException {
        int count = entries.size();
        // Starts at 14 because MIN_SIZE already counts magic, version, count and the CRC that
        // follows the index.
        long indexSize = MIN_SIZE;
        DataOutputStream measure = new DataOutputStream(OutputStream.nullOutputStream());
        for (String name : entries.keySet()) {
            int before = measure.size();
            // writeUTF throws on a name whose encoding exceeds 65535 bytes, so such a name fails
            // here before anything is allocated.
            measure.writeUTF(name);
            // E.g. the name "a/b" costs 2 + 3 bytes of UTF plus 4 + 4 for offset and length: 13
            // bytes.
            indexSize += measure.size() - before + 4 + 4;
        }
        long size = indexSize;
        for (Slice slice : entries.values())
            size += slice.length;
        // Checked in long before the casts to int below, so they cannot wrap.
        if (size > MAX_SIZE)
            throw new TooLarge(size);

        byte[] out = new byte[(int) size];
        ByteArrayOutputStream index = new ByteArrayOutputStream((int) indexSize);
        DataOutputStream stream = new DataOutputStream(index);
        stream.write(MAGIC);
        stream.writeShort(PACK_VERSION);
        stream.writeInt(count);
        // The first payload starts right after the CRC, which is exactly indexSize.
        int offset = (int) indexSize;
        for (Map.Entry<String, Slice> entry : entries.entrySet()) {
            stream.writeUTF(entry.getKey());
            stream.writeInt(offset);
            stream.writeInt(entry.getValue().length);
            offset += entry.getValue().length;
        }
        stream.flush();
        byte[] indexBytes = index.toByteArray();
        CRC32C crc = new CRC32C();
        crc.update(indexBytes, 0, indexBytes.length);
        System.arraycopy(indexBytes, 0, out, 0, indexBytes.length);
        int checksum = (int) crc.getValue();
        int at = indexBytes.length;
        // Big-endian, as parse's readInt reads it back.
        out[at] = (byte) (checksum >>> 24);
        out[at + 1] = (byte) (checksum >>> 16);
        out[at + 2] = (byte) (checksum >>> 8);
        out[at + 3] = (byte) checksum;

        offset = at + 4;
        for (Slice slice : entries.values()) {
            System.arraycopy(slice.bytes, slice.offset, out, offset, slice.length);
            offset += slice.length;
        }
        return out;
    }
}
