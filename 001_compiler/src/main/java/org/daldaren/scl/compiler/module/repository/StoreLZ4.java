package org.daldaren.scl.compiler.module.repository;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * The LZ4 block format, resting on nothing but the JDK.
 */
public final class StoreLZ4 {

    /**
     * Every match is at least four bytes long: the token's low nibble stores matchLength - 4, and
     * compressor and decompressor both use this constant.
     */
    private static final int MIN_MATCH = 4;

    /** A match may not start within the last twelve bytes of the input. */
    private static final int MF_LIMIT = 12;

    /** A match may not reach into the last five bytes: the final sequence is literals only. */
    private static final int LAST_LITERALS = 5;

    /**
     * The table has 2^14 = 16384 slots, each holding the last input position whose first four
     * bytes hashed there.
     */
    private static final int HASH_LOG = 14;
    /**
     * Offsets are written as two bytes, so a candidate more than 65535 bytes back cannot be used.
     */
    private static final int MAX_OFFSET = 0xFFFF;

    private StoreLZ4() {
    }

    /** The bound the block format guarantees on its compressed size. */
    public static int maxCompressedLength(int length) {
        // E.g. 1000 input bytes give a bound of 1000 + 3 + 16 = 1019 bytes.
        return length + length / 255 + 16;
    }

    /**
     * Compresses {@code [offset, offset + length)} of {@code src} into {@code dst} from
     * {@code dstOffset}, returning the bytes written. {@code dst} must hold
     * {@link #maxCompressedLength(int)} of {@code length}: an overflow is an exception,
     * never silent truncation.
     */
    public static int compress(byte[] src, int offset, int length, byte[] dst, int dstOffset) {
        int[] hashTable = new int[1 << HASH_LOG];
        int end = offset + length;
        int matchLimit = end - LAST_LITERALS; // a match may not reach into the last bytes
        int mfLimit = end - MF_LIMIT;
        int anchor = offset;
        int ip = offset;
        int out = dstOffset;
        // Inputs of twelve bytes or fewer skip the search and come out as one literals-only
        // sequence; an empty input compresses to the single token byte 0x00.
        if (length >= MF_LIMIT + 1) {
            // -1 marks an empty slot, since position 0 of src is a valid stored position.
            Arrays.fill(hashTable, -1);
            ip++;
            while (ip < mfLimit) {
                int hash = hash(readInt(src, ip));
                int refer = hashTable[hash];
                hashTable[hash] = ip;
                // A candidate is used only if its slot was filled, it lies within the 16-bit
                // offset, and its four bytes really equal those at ip, since different words can
                // share a hash.
                if (refer < 0 || ip - refer > MAX_OFFSET || readInt(src, refer) != readInt(src, ip)) {
                    ip++;
                    continue;
                }
                // A match: extend it backwards over the literals, compare forwards.
                while (ip > anchor && refer > offset && src[ip - 1] == src[refer - 1]) {
                    ip--;
                    refer--;
                }
                // Four bytes are already known equal, so comparison starts after them. It stops at
                // matchLimit, so the block still ends with at least five literal bytes.
                int matchLength = MIN_MATCH;
                while (ip + matchLength < matchLimit
                        && src[ip + matchLength] == src[refer + matchLength]) {
                    matchLength++;
                }
                out = sequence(src, anchor, ip - anchor, ip - refer, matchLength, dst, out);
                ip += matchLength;
                anchor = ip;
                if (ip < mfLimit) {
                    // The match's two last positions are hashed too: a run refers to itself one off.
                    hashTable[hash(readInt(src, ip - 2))] = ip - 2;
                }
            }
        }
        int lastLiterals = end - anchor;
        return lastLiterals(src, anchor, lastLiterals, dst, out) - dstOffset;
    }

    private static int sequence(byte[] src, int anchor, int literals, int offset, int matchLength,
            byte[] dst, int out) {
        int token = out++;
        // Each nibble saturates at 15. E.g. 20 literals and a 6-byte match give token 0xF2, with
        // the remaining 5 of the literal length written after it.
        dst[token] = (byte) ((Math.min(literals, 15) << 4) | Math.min(matchLength - MIN_MATCH, 15));
        out = writeLength(literals, dst, out);
        System.arraycopy(src, anchor, dst, out, literals);
        out += literals;
        // The offset is little-endian, low byte first, as decompress reads it.
        dst[out++] = (byte) offset;
        dst[out++] = (byte) (offset >>> 8);
        return writeLength(matchLength - MIN_MATCH, dst, out);
    }

    private static int lastLiterals(byte[] src, int anchor, int literals, byte[] dst, int out) {
        dst[out++] = (byte) (Math.min(literals, 15) << 4);
        out = writeLength(literals, dst, out);
        System.arraycopy(src, anchor, dst, out, literals);
        return out + literals;
    }

    /**
     * A length of 15 or more spills past the token's nibble: value - 15 is written as 0xFF bytes
     * and then one byte below 255. E.g. 300 becomes 0xFF then 30 (15 + 255 + 30), and 270 becomes
     * 0xFF then 0x00.
     */
    private static int writeLength(int value, byte[] dst, int out) {
        if (value < 15) return out;
        value -= 15;
        while (value >= 0xFF) {
            dst[out++] = (byte) 0xFF;
            value -= 0xFF;
        }
        // The closing byte is written even when it is 0, since only a byte below 255 tells the
        // decoder the length has ended.
        dst[out++] = (byte) value;
        return out;
    }

    /**
     * Fills exactly {@code [dstOffset, dstOffset + dstLength)} of {@code dst} from
     * {@code [srcOffset, srcOffset + srcLength)} of {@code src}: every position of their
     * buffers is checked, and anything not adding up to exactly the block is malformed.
     */
    public static void decompress(byte[] src, int srcOffset, int srcLength,
            byte[] dst, int dstOffset, int dstLength) throws InvalidObjectException {
        int ip = srcOffset;
        int end = srcOffset + srcLength;
        int out = dstOffset;
        int outEnd = dstOffset + dstLength;
        if (srcOffset < 0 || srcLength < 0 || end > src.length
                || dstOffset < 0 || dstLength < 0 || outEnd > dst.length) {
            throw new InvalidObjectException("an LZ4 block outside its buffers");
        }
        while (true) {
            if (ip >= end)
                throw new InvalidObjectException("an LZ4 block that ends inside a sequence");
            int token = src[ip++] & 0xFF;
            int literals = token >>> 4;
            if (literals == 0xF) {
                int length;
                do {
                    if (ip >= end) throw new InvalidObjectException("an LZ4 literal length past the block");
                    length = src[ip++] & 0xFF;
                    literals += length;
                } while (length == 0xFF);
            }
            // Written as comparisons against the remaining room, so a large literal count is
            // checked without adding it to a position.
            if (literals > end - ip || literals > outEnd - out) {
                throw new InvalidObjectException("an LZ4 literal run past its buffers");
            }
            System.arraycopy(src, ip, dst, out, literals);
            ip += literals;
            out += literals;
            if (ip == end) {
                // The block ends on a literals-only sequence, and nowhere else
                if (out != outEnd) {
                    throw new InvalidObjectException(
                            "an LZ4 block of " + (out - dstOffset) + " bytes, not " + dstLength);
                }
                return;
            }
            if (end - ip < 2) {
                throw new InvalidObjectException("an LZ4 match offset past the block");
            }
            int offset = (src[ip] & 0xFF) | ((src[ip + 1] & 0xFF) << 8);
            ip += 2;
            // Offset 0 would copy a byte onto itself, and an offset beyond what has been written
            // would read before dstOffset.
            if (offset == 0 || offset > out - dstOffset) {
                throw new InvalidObjectException("an LZ4 match offset " + offset + " before the output");
            }
            int length = token & 0xF;
            if (length == 0xF) {
                int extra;
                do {
                    if (ip >= end) throw new InvalidObjectException("an LZ4 match length past the block");
                    extra = src[ip++] & 0xFF;
                    length += extra;
                } while (extra == 0xFF);
            }
            length += MIN_MATCH;
            if (length > outEnd - out) {
                throw new InvalidObjectException("an LZ4 match past the output");
            }
            int from = out - offset;
            // When the offset is at least the length, source and destination ranges do not overlap
            // and one bulk copy is exact.
            if (offset >= length) {
                System.arraycopy(dst, from, dst, out, length);
                out += length;
            } else {
                // The match overlaps its own output, and runs by repeating it forward
                for (int i = 0; i < length; i++) {
                    // arraycopy behaves as if through a temporary copy and would not repeat bytes
                    // it has just written. Offset 1 with length 10 must yield ten copies of one
                    // byte, so the copy runs byte by byte.
                    dst[out++] = dst[from++];
                }
            }
        }
    }

    /**
     * Little-endian four-byte word. Callers keep i + 3 inside the array because matching positions
     * stay below mfLimit.
     */
    private static int readInt(byte[] b, int i) {
        return (b[i] & 0xFF)
                | ((b[i + 1] & 0xFF) << 8)
                | ((b[i + 2] & 0xFF) << 16)
                | ((b[i + 3] & 0xFF) << 24);
    }

    private static int hash(int word) {
        // Keeps the top 14 bits of the product, so the result is always in [0, 16384).
        return (word * -1640531535) >>> (32 - HASH_LOG);
    }
}
