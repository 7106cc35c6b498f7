/*
 * Encodes and verifies a single stored module file. encode writes the magic, version, a header
 * (module name, keys, class loader key, Java class names and stamps, lookup record, dependency
 * names and keys), then the payload, then a CRC32C of everything before it. parse checks the
 * length, magic, version and checksum before it decodes the header, then checks that the stored
 * name equals the requested one and that the payload exactly fills the rest. Every rejection is a
 * Mismatch with a short reason. The parsed object keeps the caller's byte array and only the
 * payload's position, and payload() reads straight from that array.
 */
package org.daldaren.scl.compiler.module.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.zip.CRC32C;

import org.daldaren.scl.compiler.module.LookupKind;

/**
 * Encoding of one persisted module.
 * <p>
 * On-disk layout, absolute offsets:
 * <pre>
 *   [0..3]    magic "SCLS" (stable)
 *   [4..5]    format version, unsigned short
 *   header    length implied by the decoded fields: module name, local key,
 *             class loader key, Java domain (names+stamps), lookup record,
 *             dependency keys, module key, payload length
 *   payload   everything after the header and before the trailer; kept out of
 *             the decoded header
 *   trailer   CRC32C over [0 .. fileLength - 4], big-endian
 * </pre>
 *
 * @see StoreRecord.LookupRecord
 * @see StoreKeys
 */
public final class StoreFile {
    /** Increase when the binary layout changes. */
    public static final int FORMAT_VERSION = 7;

    /** Stable across versions so that a version mismatch is detectable. */
    private static final byte[] MAGIC = { 'S', 'C', 'L', 'S' };

    /** Minimal lookup entry: 2-byte length (empty string) + 1 + 2 + 2. */
    private static final int MIN_LOOKUP_BYTES = 7;

    /**
     * Thrown when a store file must not be used.
     */
    public static class Mismatch extends Exception {
        private static final long serialVersionUID = 1L;
        public final String reason;

        /**
         * Stack trace and suppression are disabled, so throwing is cheap; the reason is the only
         * useful content.
         */
        public Mismatch(String reason) {
            super(reason, null, false, false);
            this.reason = reason;
        }
    }

    public final String moduleName;
    public final byte[] localKey;
    public final String classLoaderKey;
    public final String[] javaNames;
    public final String[] javaStamps;
    public final StoreRecord.LookupRecord lookups;
    public final String[] dependencyNames;
    public final byte[][] dependencyKeys;
    public final byte[] moduleKey;

    /**
     * The caller's array, kept by reference: changing it after parse changes what payload()
     * returns.
     */
    private final byte[] bytes;
    private final int payloadOffset;
    private final int payloadLength;

    private StoreFile(String moduleName, byte[] localKey, String classLoaderKey,
            String[] javaNames, String[] javaStamps, StoreRecord.LookupRecord lookups,
            String[] dependencyNames, byte[][] dependencyKeys, byte[] moduleKey,
            byte[] bytes, int payloadOffset, int payloadLength) {
        this.moduleName = moduleName;
        this.localKey = localKey;
        this.classLoaderKey = classLoaderKey;
        this.javaNames = javaNames;
        this.javaStamps = javaStamps;
        this.lookups = lookups;
        this.dependencyNames = dependencyNames;
        this.dependencyKeys = dependencyKeys;
        this.moduleKey = moduleKey;
        this.bytes = bytes;
        this.payloadOffset = payloadOffset;
        this.payloadLength = payloadLength;
    }

    /**
     * Each call returns a new stream over just the payload range; no bytes are copied.
     */
    public ByteArrayInputStream payload() {
        return new ByteArrayInputStream(bytes, payloadOffset, payloadLength);
    }

    /**
     * True only when the file starts with the store magic and carries a different
     * format version. Anything too short or without the magic returns false.
     */
    public static boolean isOtherFormat(byte[] bytes, int offset, int length) {
        // Throws IndexOutOfBoundsException when offset and length fall outside the array.
        Objects.checkFromIndexSize(offset, length, bytes.length);
        // Six bytes are needed: four of magic and two of version.
        if (length < MAGIC.length + 2)
            return false;
        for (int i = 0; i < MAGIC.length; ++i) {
            if (bytes[offset + i] != MAGIC[i])
                return false;
        }
        return version(bytes, offset) != FORMAT_VERSION;
    }

    private static int version(byte[] bytes, int offset) {
        // Big-endian unsigned short: bytes 0x00 0x07 give 7.
        return ((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff);
    }

    /**
     * Parses and verifies one file. The payload is not decoded; only its location is
     * kept.
     */
    public static StoreFile parse(byte[] bytes, int offset, int length, String requestedName) throws Mismatch {
        Objects.checkFromIndexSize(offset, length, bytes.length);
        // Ten bytes is the floor (magic, version, trailer); a file with no header passes this
        // check and then fails when the header is decoded.
        if (length < MAGIC.length + 2 + 4)
            throw new Mismatch("truncated");
        for (int i = 0; i < MAGIC.length; ++i) {
            if (bytes[offset + i] != MAGIC[i])
                throw new Mismatch("magic");
        }
        int version = version(bytes, offset);
        if (version != FORMAT_VERSION)
            throw new Mismatch("version " + version);
        // end is the trailer's absolute offset, and the CRC covers offset up to end. For example,
        // offset 0 and length 100 check bytes 0..95 against the trailer at 96..99.
        int end = offset + length - 4;
        CRC32C crc = new CRC32C();
        crc.update(bytes, offset, end - offset);
        int stored = ((bytes[end] & 0xff) << 24) | ((bytes[end + 1] & 0xff) << 16)
                | ((bytes[end + 2] & 0xff) << 8) | (bytes[end + 3] & 0xff);
        // getValue keeps the checksum in the low 32 bits of a long, so casting to int compares it
        // bit for bit with the signed int built from the trailer.
        if ((int) crc.getValue() != stored)
            throw new Mismatch("crc");
        try {
            // The stream stops at end, so header reads cannot run into the trailer; a short header
            // ends with EOFException and then "malformed header".
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes, offset, end - offset);
            DataInputStream in = new DataInputStream(bais);
            in.skipNBytes(MAGIC.length + 2);
            String moduleName = in.readUTF();
            // A file stored under another module name is rejected even if its checksum is valid.
            if (!moduleName.equals(requestedName))
                throw new Mismatch("name");
            byte[] localKey = readKey(in);
            String classLoaderKey = in.readUTF();
            int nJava = in.readUnsignedShort();
            String[] javaNames = new String[nJava];
            String[] javaStamps = new String[nJava];
            for (int i = 0; i < nJava; ++i) {
                javaNames[i] = in.readUTF();
                javaStamps[i] = in.readUTF();
            }
            int nLookup = in.readInt();
            // Each entry takes at least MIN_LOOKUP_BYTES, so a count above remaining/7 cannot be
            // real; it is rejected before four arrays of that size are allocated. For example, 70
            // remaining bytes allow at most 10 entries.
            if (nLookup < 0 || nLookup > bais.available() / MIN_LOOKUP_BYTES)
                throw new Mismatch("malformed header");
            String[] lookupModules = new String[nLookup];
            String[] lookupNames = new String[nLookup];
            String[] lookupFingerprints = new String[nLookup];
            LookupKind[] lookupKinds = new LookupKind[nLookup];
            for (int i = 0; i < nLookup; ++i) {
                lookupModules[i] = in.readUTF();
                int code = in.readUnsignedByte();
                lookupKinds[i] = LookupKind.ofCode(code);
                // A code that LookupKind.ofCode does not recognise gives null and rejects the
                // file.
                if (lookupKinds[i] == null)
                    throw new Mismatch("lookup kind " + code);
                lookupNames[i] = in.readUTF();
                lookupFingerprints[i] = in.readUTF();
            }
            StoreRecord.LookupRecord lookups = new StoreRecord.LookupRecord(
                    lookupModules, lookupKinds, lookupNames, lookupFingerprints);
            // An unsigned short, matching encode's limit of 0xffff dependencies.
            int nDeps = in.readUnsignedShort();
            String[] dependencyNames = new String[nDeps];
            byte[][] dependencyKeys = new byte[nDeps][];
            for (int i = 0; i < nDeps; ++i) {
                dependencyNames[i] = in.readUTF();
                dependencyKeys[i] = readKey(in);
            }
            byte[] moduleKey = readKey(in);
            int payloadLength = in.readInt();
            // available() counts the bytes left before end, so end minus that is the payload's
            // absolute position. For example, with end 96 and 40 bytes left, the payload starts at
            // 56 and must be exactly 40 long.
            int payloadOffset = end - bais.available(); // == file offset of the payload
            // The payload must fill the rest exactly; a negative length, trailing bytes or a short
            // payload all fail here.
            if (payloadLength < 0 || payloadOffset + payloadLength != end)
                throw new Mismatch("payload length");
            return new StoreFile(moduleName, localKey, classLoaderKey, javaNames, javaStamps,
                    lookups, dependencyNames, dependencyKeys, moduleKey, bytes, payloadOffset, payloadLength);
        } catch (IOException e) {
            // Any I/O failure while decoding, usually running out of bytes, is reported the same
            // way.
            throw new Mismatch("malformed header");
        }
    }

    private static byte[] readKey(DataInputStream in) throws IOException {
        // Keys have a fixed length and no length prefix, so this read stays aligned only because
        // writeKey rejects keys of any other length.
        byte[] key = new byte[StoreKeys.KEY_LENGTH];
        in.readFully(key);
        return key;
    }

    public static byte[] encode(String moduleName, byte[] localKey, String classLoaderKey,
            String[] javaNames, String[] javaStamps,
            String[] dependencyNames, byte[][] dependencyKeys, byte[] moduleKey,
            byte[] payload) throws IOException {
        // Overload that stores an empty lookup record.
        return encode(moduleName, localKey, classLoaderKey, javaNames, javaStamps,
                StoreRecord.LookupRecord.EMPTY,
                dependencyNames, dependencyKeys, moduleKey, payload);
    }

    public static byte[] encode(String moduleName, byte[] localKey, String classLoaderKey,
            String[] javaNames, String[] javaStamps,
            StoreRecord.LookupRecord lookups,
            String[] dependencyNames, byte[][] dependencyKeys, byte[] moduleKey,
            byte[] payload) throws IOException {
        // These counts are written as unsigned shorts, so larger counts would wrap; they are
        // refused instead. The lookup count is written as an int and is not checked.
        if (dependencyNames.length > 0xffff)
            throw new IOException("too many dependencies to store: " + dependencyNames.length);
        if (javaNames.length > 0xffff)
            throw new IOException("too many Java classes to store: " + javaNames.length);
        // Sized for the payload plus some room for the header; the buffer grows if the header is
        // larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(payload.length + 512);
        DataOutputStream out = new DataOutputStream(baos);
        out.write(MAGIC);
        out.writeShort(FORMAT_VERSION);
        // writeUTF throws UTFDataFormatException for strings whose encoding exceeds 65535 bytes;
        // this applies to every string field here.
        out.writeUTF(moduleName);
        writeKey(out, localKey);
        out.writeUTF(classLoaderKey);
        // javaStamps must have at least javaNames.length entries; the same holds for
        // dependencyKeys against dependencyNames below.
        out.writeShort(javaNames.length);
        for (int i = 0; i < javaNames.length; ++i) {
            out.writeUTF(javaNames[i]);
            out.writeUTF(javaStamps[i]);
        }
        out.writeInt(lookups.size());
        for (int i = 0; i < lookups.size(); ++i) {
            out.writeUTF(lookups.modules[i]);
            // The kind is stored in one byte as its ordinal.
            out.writeByte(lookups.kinds[i].ordinal());
            out.writeUTF(lookups.names[i]);
            out.writeUTF(lookups.fingerprints[i]);
        }
        out.writeShort(dependencyNames.length);
        for (int i = 0; i < dependencyNames.length; ++i) {
            out.writeUTF(dependencyNames[i]);
            writeKey(out, dependencyKeys[i]);
        }
        writeKey(out, moduleKey);
        out.writeInt(payload.length);
        out.write(payload);
        // Flushing first makes the checksum cover every byte written so far, which is the same
        // range that parse checks.
        out.flush();
        CRC32C crc = new CRC32C();
        byte[] bytes = baos.toByteArray();
        crc.update(bytes, 0, bytes.length);
        // writeInt is big-endian, matching how parse assembles the stored value.
        out.writeInt((int) crc.getValue());
        out.flush();
        // Taken a second time so that the returned bytes include the trailer.
        return baos.toByteArray();
    }

    private static void writeKey(DataOutputStream out, byte[] key) throws IOException {
        // Refusing any other length keeps fixed-size readKey in parse aligned with what was
        // written.
        if (key.length != StoreKeys.KEY_LENGTH)
            throw new IOException("key length " + key.length);
        out.write(key);
    }
}
