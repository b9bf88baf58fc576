package com.ixrolio.velocityprime.demux.webm;

import com.ixrolio.velocityprime.media.MediaInput;

import java.io.EOFException;
import java.io.IOException;

/**
 * Minimal EBML (Extensible Binary Meta Language) reading — the framing shared by
 * WebM and Matroska: varint headers and big-endian unsigned/float payloads.
 *
 * Element IDs are handed back as their raw encoded integers (the EBML convention,
 * also matching how the constants are written in the Matroska spec tables);
 * sizes of 1-8 bytes are decoded without their length marker, with the
 * "unknown size" pattern reported as {@link #UNKNOWN}. Constants are named as
 * they appear in the Matroska spec.
 */
public final class Ebml {

    private Ebml() {}

    // IDs as encoded (marker bit included) — EBML space.
    public static final int EBML = 0x1A45DFA3, DOCTYPE = 0x4282;
    public static final int SEGMENT = 0x18538067;
    public static final int SEEKHEAD = 0x114D9B74, SEEK = 0x4DBB, SEEK_ID = 0x53AB, SEEK_POSITION = 0x53AC;
    public static final int INFO = 0x1549A966, TIMECODE_SCALE = 0x2AD7B1, DURATION = 0x4489,
            MUXING_APP = 0x4D80, WRITING_APP = 0x5741, TITLE = 0x7BA9;
    public static final int TRACKS = 0x1654AE6B, TRACK_ENTRY = 0xAE, TRACK_NUMBER = 0xD7, TRACK_UID = 0x73C5,
            TRACK_TYPE = 0x83, FLAG_LACING = 0x9C, CODEC_ID = 0x86, CODEC_PRIVATE = 0x63A2,
            DEFAULT_DURATION = 0x23E383, CODEC_DELAY = 0x56AA, SEEK_PREROLL = 0x56BB,
            LANGUAGE = 0x22B59C;
    public static final int VIDEO = 0xE0, PIXEL_WIDTH = 0xB0, PIXEL_HEIGHT = 0xBA;
    public static final int AUDIO = 0xE1, SAMPLING_FREQUENCY = 0xB5, CHANNELS = 0x9F, BIT_DEPTH = 0x6264;
    public static final int CUES = 0x1C53BB6B, CUE_POINT = 0xBB, CUE_TIME = 0xB3,
            CUE_TRACK_POSITIONS = 0xB7, CUE_TRACK = 0xF7, CUE_CLUSTER_POSITION = 0xF1;
    public static final int CLUSTER = 0x1F43B675, TIMECODE = 0xE7;
    public static final int SIMPLE_BLOCK = 0xA3;
    public static final int BLOCK_GROUP = 0xA0, BLOCK = 0xA1, BLOCK_DURATION = 0x9B, REFERENCE_BLOCK = 0xFB,
            DISCARD_PADDING = 0x75A2;
    public static final int VOID = 0xEC, CRC32 = 0xBF;
    public static final int TAGS = 0x1254C367, TAG = 0x7373, TARGETS = 0x63C0,
            SIMPLE_TAG = 0x67C8, TAG_NAME = 0x45A3, TAG_STRING = 0x4487;
    public static final int CHAPTERS = 0x1043A770, ATTACHMENTS = 0x1941A469;
    public static final int DOCTYPE_VERSION = 0x4287, DOCTYPE_READ_VERSION = 0x4285, EBML_VERSION = 0x4286,
            EBML_READ_VERSION = 0x42F7, EBML_MAX_ID_LENGTH = 0x42F2, EBML_MAX_SIZE_LENGTH = 0x42F3;

    /** Reported when an element uses the all-ones "unknown size" pattern (live streams). */
    public static final long UNKNOWN = -1;

    /** Reads an element ID (the raw encoded integer, leading marker bit included), or -1 at EOF. */
    public static int readId(MediaInput in) throws IOException {
        int first = in.read();
        if (first < 0) return -1;
        // A byte has at least 24 leading zeros as an int. The marker in bit 7 gives a length of 1,
        // and 0x1A (0001 1010) gives 4. A zero byte gives 9 and is rejected.
        int len = Integer.numberOfLeadingZeros(first) - 23;   // byte count, from the position of the marker bit
        // IDs stop at 4 bytes so they fit an int.
        if (len < 1 || len > 4)
            throw new IOException("Bad EBML ID byte 0x" + Integer.toHexString(first) + " at " + (in.position() - 1));
        int id = first;
        for (int i = 1; i < len; i++) id = (id << 8) | in.u8();
        return id;
    }

    /** Reads an element size ({@link #UNKNOWN} for the all-ones "unknown" encoding). */
    public static long readSize(MediaInput in) throws IOException {
        int first = in.read();
        if (first < 0) throw new EOFException();
        int len = Integer.numberOfLeadingZeros(first) - 23;
        // At most 8 bytes leaves 56 value bits, so a real size is never negative and can't collide
        // with UNKNOWN.
        if (len < 1 || len > 8)
            throw new IOException("Bad EBML size byte 0x" + Integer.toHexString(first) + " at " + (in.position() - 1));
        // This drops the marker bit, so 0x81 with length 1 leaves 1.
        long v = first & (0xFF >> len);
        // An unknown size needs every value bit set, for example 0xFF alone or 0x01 followed by
        // seven 0xFF.
        boolean allOnes = v == (0xFF >> len);
        for (int i = 1; i < len; i++) {
            int b = in.u8();
            if (b != 0xFF) allOnes = false;
            v = (v << 8) | b;
        }
        return allOnes ? UNKNOWN : v;
    }

    /** Decodes a varint inside an in-memory buffer. */
    public static long[] vint(byte[] b, int p) {
        int first = b[p] & 0xFF;
        int len = Integer.numberOfLeadingZeros(first) - 23;
        if (len < 1 || len > 8)
            throw new IllegalArgumentException("Bad EBML vint");
        long v = first & (0xFF >> len);
        for (int i = 1; i < len; i++) v = (v << 8) | (b[p + i] & 0xFF);
        // Unlike readSize, the all-ones pattern is returned here as a plain value. The caller must
        // ensure that len bytes follow p.
        return new long[] { v, len };       // value and its encoded byte length
    }

    /** Big-endian unsigned integer of 1-8 bytes. */
    public static long uint(byte[] b, int off, int len) {
        long v = 0;
        // With len 8 and the top bit set, the result is negative.
        for (int i = 0; i < len; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** IEEE float payload: 4 or 8 bytes big-endian (any other length gives 0.0). */
    public static double flt(byte[] b, int off, int len) {
        // The 4-byte float is widened to double.
        if (len == 4) return Float.intBitsToFloat((int) uint(b, off, 4));
        if (len == 8) return Double.longBitsToDouble(uint(b, off, 8));
        return 0;
    }
}
