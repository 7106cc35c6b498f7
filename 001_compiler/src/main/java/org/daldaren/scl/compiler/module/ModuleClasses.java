package org.daldaren.scl.compiler.module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.daldaren.scl.compiler.module.repository.StoreLZ4;

/**
 * The compiled classes of a module.
 *
 * @implSpec The classes are sorted by name and split into chunks of
 *           consecutive classes of at most {@code CHUNK_SIZE} bytes, unless a
 *           single class is larger. Each chunk is LZ4-compressed when that
 *           saves at least an eighth of it, and is otherwise stored as it is.
 */
public final class ModuleClasses {
    /** The largest size of a chunk of several classes. */
    public static final int CHUNK_SIZE = 32 * 1024;

    /** Whether the chunks are compressed; off when the system property
     * {@code scl.classes.lz4} is {@code false}. */
    private static final boolean LZ4 = !"false".equals(System.getProperty("scl.classes.lz4"));

    /**
     * Empty input in of and read returns this shared instance.
     */
    public static final ModuleClasses EMPTY =
        new ModuleClasses(new String[0], new int[0], new int[0], new int[0], new byte[0][], new int[0], new boolean[0]);

    /** The last chunk decompressed by {@link #get(String)}, so that reading the
     * classes of a chunk one at a time decompresses it once. */
    private static final class Decompressed {
        final byte[] chunk;
        final byte[] raw;

        Decompressed(byte[] chunk, byte[] raw) {
            this.chunk = chunk;
            this.raw = raw;
        }
    }

    /**
     * This cache is shared by every instance and thread. The reference is volatile, so a reader
     * sees a fully built entry, and a race only costs an extra decompression.
     */
    private static volatile Decompressed last;

    // names, chunkOf, offsets and lengths are indexed by class in name order;
    // chunks, rawLengths and compressed by chunk.
    private final String[] names;
    private final int[] chunkOf;
    private final int[] offsets;
    private final int[] lengths;
    private final byte[][] chunks;
    private final int[] rawLengths;
    private final boolean[] compressed;

    private ModuleClasses(String[] names, int[] chunkOf, int[] offsets, int[] lengths,
            byte[][] chunks, int[] rawLengths, boolean[] compressed) {
        this.names = names;
        this.chunkOf = chunkOf;
        this.offsets = offsets;
        this.lengths = lengths;
        this.chunks = chunks;
        this.rawLengths = rawLengths;
        this.compressed = compressed;
    }

    /** The class files, name-sorted and split into chunks, and the chunks
     * compressed. A chunk takes the next class whenever it still fits. */
    public static ModuleClasses of(Map<String,byte[]> classes) {
        if (classes.isEmpty()) return EMPTY;
        String[] names = classes.keySet().toArray(new String[classes.size()]);
        Arrays.sort(names);
        int n = names.length;
        int[] chunkOf = new int[n];
        int[] offsets = new int[n];
        int[] lengths = new int[n];
        byte[][] files = new byte[n][];
        for (int i = 0; i < n; i++) {
            files[i] = classes.get(names[i]);
            lengths[i] = files[i].length;
        }
        // There is at most one chunk per class, so n slots suffice. They are trimmed to nChunks at
        // the end.
        byte[][] chunks = new byte[n][];
        int[] rawLengths = new int[n];
        boolean[] compressed = new boolean[n];
        int nChunks = 0;
        for (int first = 0; first < n;) {
            // The first class always opens a chunk, even when it alone exceeds CHUNK_SIZE. The
            // size is a long so the sum cannot overflow.
            long size = lengths[first];
            int end = first + 1;
            // This is greedy and stops at the first class that does not fit. For lengths 20000,
            // 10000 and 5000, the first two (30000) form chunk 0 and 5000 goes to chunk 1.
            while (end < n && size + lengths[end] <= CHUNK_SIZE) {
                size += lengths[end++];
            }
            // The size exceeds CHUNK_SIZE only for a single class, whose length is an int, so the
            // cast keeps every bit.
            byte[] raw = new byte[(int) size];
            for (int i = first, at = 0; i < end; i++) {
                System.arraycopy(files[i], 0, raw, at, lengths[i]);
                chunkOf[i] = nChunks;
                offsets[i] = at;
                at += lengths[i];
            }
            rawLengths[nChunks] = raw.length;
            chunks[nChunks] = raw;
            if (LZ4) {
                byte[] block = new byte[StoreLZ4.maxCompressedLength(raw.length)];
                int length = StoreLZ4.compress(raw, 0, raw.length, block, 0);
                /* Kept compressed only when that saves at least an eighth. */
                if (length <= raw.length - raw.length / 8) {
                    chunks[nChunks] = Arrays.copyOf(block, length);
                    compressed[nChunks] = true;
                }
            }
            nChunks++;
            first = end;
        }
        return new ModuleClasses(names,
            chunkOf, offsets, lengths,
            Arrays.copyOf(chunks, nChunks), Arrays.copyOf(rawLengths, nChunks), Arrays.copyOf(compressed, nChunks));
    }

    public byte[] get(String name) {
        int i = Arrays.binarySearch(names, name);
        if (i < 0) return null;
        int c = chunkOf[i];
        // This returns a copy, so callers cannot alter the stored chunk.
        if (!compressed[c]) return Arrays.copyOfRange(chunks[c], offsets[i], offsets[i] + lengths[i]);
        try {
            /* A class that fills its chunk alone is the whole decompressed chunk. */
            if (lengths[i] == rawLengths[c]) return decompress(c);
            Decompressed d = last;
            // The entry is matched by array identity and holds one chunk, so reading from
            // alternating chunks decompresses each time.
            if (d == null || d.chunk != chunks[c]) last = d = new Decompressed(chunks[c], decompress(c));
            return Arrays.copyOfRange(d.raw, offsets[i], offsets[i] + lengths[i]);
        } catch (InvalidObjectException e) {
            throw new IllegalStateException("The class file of " + name + " does not decompress", e);
        }
    }

    private byte[] decompress(int c) throws InvalidObjectException {
        byte[] raw = new byte[rawLengths[c]];
        StoreLZ4.decompress(chunks[c], 0, chunks[c].length, raw, 0, raw.length);
        return raw;
    }

    public int size() { return names.length; }

    public String name(int i) { return names[i]; }

    public int length(int i) { return lengths[i]; }

    public boolean isCompressed() {
        for (boolean c : compressed) if (c) return true;
        return false;
    }

    /** The bytes the chunks actually occupy. */
    public long storedSize() {
        long size = 0;
        for (byte[] chunk : chunks) size += chunk.length;
        return size;
    }

    /** The class files. */
    public Map<String,byte[]> toMap() {
        Map<String,byte[]> map = new TreeMap<String,byte[]>();
        byte[] raw = null;
        for (int i = 0; i < names.length; i++) {
            int c = chunkOf[i];
            // This relies on a chunk's classes being consecutive, so each chunk is decompressed
            // once.
            if (i == 0 || chunkOf[i - 1] != c) {
                try {
                    raw = compressed[c] ? decompress(c) : chunks[c];
                } catch (InvalidObjectException e) {
                    throw new IllegalStateException("The class file of " + names[i] + " does not decompress", e);
                }
            }
            map.put(names[i], Arrays.copyOfRange(raw, offsets[i], offsets[i] + lengths[i]));
        }
        return map;
    }

    /** The same classes with all chunks stored uncompressed. */
    public ModuleClasses uncompressed() throws InvalidObjectException {
        if (!isCompressed()) return this;
        byte[][] raw = new byte[chunks.length][];
        // The index arrays are shared with this instance, and neither instance changes them.
        for (int c = 0; c < chunks.length; c++) raw[c] = compressed[c] ? decompress(c) : chunks[c];
        return new ModuleClasses(names, chunkOf, offsets, lengths,
            raw, rawLengths, new boolean[chunks.length]);
    }

    /**
     * Writes the chunks: their count, then for each chunk the count, names and
     * lengths of its classes, the compression flag, and the stored bytes.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(chunks.length);
        // i carries over between chunks, which relies on chunkOf never decreasing.
        for (int c = 0, i = 0; c < chunks.length; c++) {
            int first = i;
            while (i < names.length && chunkOf[i] == c) i++;
            out.writeInt(i - first);
            for (int k = first; k < i; k++) {
                out.writeUTF(names[k]);
                out.writeInt(lengths[k]);
            }
            out.writeByte(compressed[c] ? 1 : 0);
            // The stored size is written, not the raw size. The raw size is rebuilt from the class
            // lengths when reading.
            out.writeInt(chunks[c].length);
            out.write(chunks[c]);
        }
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                write(out);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The fewest bytes a class and a chunk can take in the stream. */
    private static final int MIN_CLASS_BYTES = 6;
    /**
     * A class takes at least a 2-byte UTF length and a 4-byte length, which is 6. A chunk takes a
     * 4-byte count, one class, a flag byte and a 4-byte size, which is 15.
     */
    private static final int MIN_CHUNK_BYTES = 15;

    /**
     * The inverse of {@link #write(DataOutput)}.
     *
     * @implSpec The counts, names and sizes are checked while reading; the
     *           chunks are not decompressed here.
     */
    public static ModuleClasses read(byte[] bytes, int offset, int length) throws InvalidObjectException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes, offset, length);
        DataInputStream in = new DataInputStream(bais);
        try {
            int nChunks = in.readInt();
            // The count is bounded by the bytes left before any array is sized from it. With 100
            // bytes left, at most 6 chunks of 15 bytes fit.
            if (nChunks < 0 || nChunks > bais.available() / MIN_CHUNK_BYTES) {
                throw new InvalidObjectException("a class section of " + nChunks + " chunks in " + length + " bytes");
            }
            int nClassesMax = bais.available() / MIN_CLASS_BYTES;
            String[] names = new String[Math.min(nClassesMax, 16)];
            int[] chunkOf = new int[names.length];
            int[] offsets = new int[names.length];
            int[] lengths = new int[names.length];
            byte[][] chunks = new byte[nChunks][];
            int[] rawLengths = new int[nChunks];
            boolean[] compressed = new boolean[nChunks];
            int n = 0;
            for (int c = 0; c < nChunks; c++) {
                int nClasses = in.readInt();
                // The writer never produces an empty chunk, so a count below 1 is rejected.
                if (nClasses < 1 || nClasses > bais.available() / MIN_CLASS_BYTES) {
                    throw new InvalidObjectException("a chunk of " + nClasses + " classes");
                }
                if (n + nClasses > names.length) {
                    int capacity = Math.max(n + nClasses, 2 * names.length);
                    names = Arrays.copyOf(names, capacity);
                    chunkOf = Arrays.copyOf(chunkOf, capacity);
                    offsets = Arrays.copyOf(offsets, capacity);
                    lengths = Arrays.copyOf(lengths, capacity);
                }
                long raw = 0;
                for (int k = 0; k < nClasses; k++, n++) {
                    names[n] = in.readUTF();
                    // Names must strictly increase across the whole section. This rejects
                    // duplicates and keeps the binary search in get valid.
                    if (n > 0 && names[n - 1].compareTo(names[n]) >= 0) {
                        throw new InvalidObjectException("the class " + names[n] + " after " + names[n - 1]);
                    }
                    lengths[n] = in.readInt();
                    if (lengths[n] < 0) throw new InvalidObjectException("a class file of " + lengths[n] + " bytes");
                    chunkOf[n] = c;
                    // raw is at most Integer.MAX_VALUE after every addition, so the cast keeps its
                    // value.
                    offsets[n] = (int) raw;
                    raw += lengths[n];
                    if (raw > Integer.MAX_VALUE) {
                        throw new InvalidObjectException("a chunk of " + raw + " bytes");
                    }
                }
                int flag = in.readUnsignedByte();
                int size = in.readInt();
                if (flag > 1 || size < 0 || size > bais.available()) {
                    throw new InvalidObjectException("a chunk of " + size + " bytes, flagged " + flag);
                }
                /* An uncompressed chunk is exactly its classes; a compressed one
                 * cannot expand beyond what LZ4 can produce from its size. */
                if (flag == 0 ? size != raw : raw > size * 255L + 64L) {
                    throw new InvalidObjectException("a chunk of " + raw + " bytes in " + size);
                }
                chunks[c] = new byte[size];
                in.readFully(chunks[c]);
                rawLengths[c] = (int) raw;
                compressed[c] = flag == 1;
            }
            // Trailing bytes are rejected, so length must span exactly one section.
            if (bais.available() != 0) {
                throw new InvalidObjectException("a class section with " + bais.available() + " bytes after it");
            }
            if (nChunks == 0) return EMPTY;
            return new ModuleClasses(Arrays.copyOf(names, n),
                    Arrays.copyOf(chunkOf, n), Arrays.copyOf(offsets, n), Arrays.copyOf(lengths, n),
                    chunks, rawLengths, compressed);
        } catch (InvalidObjectException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O failures, such as running out of input, are reported as an invalid
            // section.
            throw new InvalidObjectException("a class section that ends inside a chunk: " + e);
        }
    }
}
