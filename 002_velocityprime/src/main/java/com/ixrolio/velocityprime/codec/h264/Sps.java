/*
 * Parses an H.264 sequence parameter set into a field holder that slice parsing reads from. parse
 * reads the fields in bitstream order. Chroma format, bit depths and scaling matrices are read
 * only for the listed profile_idc values; other profiles keep the field defaults and flat
 * matrices. Scaling lists are decoded by readList into raster order, with fallback rules when a
 * list is absent. The optional VUI is mostly skipped, but it keeps the range flag, the matrix
 * value and the reorder and buffering limits. Invalid ids, sizes or counts throw
 * IllegalStateException.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/** H.264 sequence parameter set. */
final class Sps {
    int id, profile, level;
    /**
     * These defaults hold for profiles whose SPS does not code chroma format or bit depth.
     */
    int chromaFormat = 1, bitDepthLuma = 8, bitDepthChroma = 8;
    boolean transformBypass;
    boolean scalingPresent;

    final byte[][] scaling4 = new byte[6][16];
    final byte[][] scaling8 = new byte[6][64];

    int log2MaxFrameNum, pocType, log2MaxPocLsb;
    boolean deltaPicOrderAlwaysZero;
    int offsetForNonRefPic, offsetForTopToBottom, numRefFramesInPocCycle;
    final int[] offsetForRefFrame = new int[256];

    int maxNumRefFrames;
    boolean gapsAllowed;
    int widthMbs, heightMbs;
    boolean frameMbsOnly, mbaff, direct8x8Inference;
    int cropLeft, cropRight, cropTop, cropBottom;

    /**
     * -1 means that no bitstream restriction was read, or that reading it ran past the end of the
     * data.
     */
    int numReorderFrames = -1, maxDecFrameBuffering = -1;
    boolean fullRange;
    int matrix = 2;

    /**
     * The size is in whole macroblocks before cropping; for example widthMbs = 120 gives 1920.
     */
    int width() { return widthMbs * 16; }
    int height() { return heightMbs * 16; }

    static Sps parse(BitReader r) {
        Sps s = new Sps();
        s.profile = r.read(8);
        // This skips the byte between profile_idc and level_idc without storing it.
        r.read(8);
        s.level = r.read(8);
        s.id = r.ue();
        if (s.id > 31) throw new IllegalStateException("Bad SPS id");
        // Default matrices; replaced by flat 16s below unless the stream signals scaling matrices.
        for (int i = 0; i < 6; i++) System.arraycopy(i < 3 ? H264Tables.DEFAULT_4X4_INTRA : H264Tables.DEFAULT_4X4_INTER, 0, s.scaling4[i], 0, 16);
        // For 8x8 lists, even indexes take the intra default and odd indexes the inter default.
        for (int i = 0; i < 6; i++) System.arraycopy(i % 2 == 0 ? H264Tables.DEFAULT_8X8_INTRA : H264Tables.DEFAULT_8X8_INTER, 0, s.scaling8[i], 0, 64);

        boolean flat = true;
        // Only these profile_idc values carry the chroma format, bit depth and scaling matrix
        // syntax.
        if (s.profile == 100 || s.profile == 110 || s.profile == 122 || s.profile == 244
                || s.profile == 44 || s.profile == 83 || s.profile == 86 || s.profile == 118
                || s.profile == 128 || s.profile == 138 || s.profile == 139 || s.profile == 134 || s.profile == 135) {
            s.chromaFormat = r.ue();
            // For chroma format 3 an extra one-bit flag is read and then dropped.
            if (s.chromaFormat == 3) r.read(1);
            s.bitDepthLuma = r.ue() + 8;
            s.bitDepthChroma = r.ue() + 8;
            s.transformBypass = r.bit();
            s.scalingPresent = r.bit();
            if (s.scalingPresent) {
                flat = false;
                // There are six 4x4 lists followed by two 8x8 lists, or six 8x8 lists when
                // chromaFormat is 3.
                int lists = s.chromaFormat != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    boolean present = r.bit();
                    if (i < 6) {
                        if (present) {
                            if (readList(r, s.scaling4[i], 16))
                                System.arraycopy(i < 3 ? H264Tables.DEFAULT_4X4_INTRA : H264Tables.DEFAULT_4X4_INTER, 0, s.scaling4[i], 0, 16);
                        } else if (i != 0 && i != 3) System.arraycopy(s.scaling4[i - 1], 0, s.scaling4[i], 0, 16);
                    } else {
                        int k = i - 6;
                        if (present) {
                            if (readList(r, s.scaling8[k], 64))
                                System.arraycopy(k % 2 == 0 ? H264Tables.DEFAULT_8X8_INTRA : H264Tables.DEFAULT_8X8_INTER, 0, s.scaling8[k], 0, 64);
                        } else if (k >= 2) System.arraycopy(s.scaling8[k - 2], 0, s.scaling8[k], 0, 64);
                    }
                }
            }
        }
        // The matrices become flat when no scaling was signalled, whether the profile had no
        // scaling syntax or the flag was off.
        if (flat) {
            for (byte[] l : s.scaling4) Arrays.fill(l, (byte) 16);
            for (byte[] l : s.scaling8) Arrays.fill(l, (byte) 16);
        }

        // The coded value is an offset from 4, and the result must be 4..16.
        s.log2MaxFrameNum = r.ue() + 4;
        if (s.log2MaxFrameNum < 4 || s.log2MaxFrameNum > 16) throw new IllegalStateException("Bad log2_max_frame_num");
        s.pocType = r.ue();
        if (s.pocType == 0) {
            s.log2MaxPocLsb = r.ue() + 4;
            if (s.log2MaxPocLsb < 4 || s.log2MaxPocLsb > 16) throw new IllegalStateException("Bad log2_max_pic_order_cnt_lsb");
        } else if (s.pocType == 1) {
            s.deltaPicOrderAlwaysZero = r.bit();
            s.offsetForNonRefPic = r.se();
            s.offsetForTopToBottom = r.se();
            s.numRefFramesInPocCycle = r.ue();
            if (s.numRefFramesInPocCycle > 255) throw new IllegalStateException("Bad POC cycle");
            // Only the first numRefFramesInPocCycle entries are meaningful.
            for (int i = 0; i < s.numRefFramesInPocCycle; i++) s.offsetForRefFrame[i] = r.se();
        }
        s.maxNumRefFrames = r.ue();
        if (s.maxNumRefFrames < 0 || s.maxNumRefFrames > 16) throw new IllegalStateException("Bad max_num_ref_frames");
        s.gapsAllowed = r.bit();
        s.widthMbs = r.ue() + 1;
        s.heightMbs = r.ue() + 1;
        s.frameMbsOnly = r.bit();
        if (!s.frameMbsOnly) {
            s.mbaff = r.bit();
            // Without frame_mbs_only, the coded height counts map units that span two macroblock
            // rows, so it is doubled.
            s.heightMbs *= 2;
        }
        // 139264 macroblocks is the largest frame size (MaxFS) of any H.264 level.
        if (s.widthMbs <= 0 || s.heightMbs <= 0 || (long) s.widthMbs * s.heightMbs > 139264)
            throw new IllegalStateException("Bad picture dimensions");
        s.direct8x8Inference = r.bit();
        if (r.bit()) {
            // Crop offsets are coded in chroma sample units. For 4:2:0 frames cx = 2 and cy = 2,
            // so a coded crop bottom of 4 removes 8 luma rows.
            int cx = s.chromaFormat == 0 || s.chromaFormat == 3 ? 1 : 2;
            int cy = (s.chromaFormat == 1 ? 2 : 1) * (s.frameMbsOnly ? 1 : 2);
            s.cropLeft = r.ue() * cx;
            s.cropRight = r.ue() * cx;
            s.cropTop = r.ue() * cy;
            s.cropBottom = r.ue() * cy;
        }
        if (r.bit()) vui(r, s);
        return s;
    }

    /** Reads a custom scaling list; returns true if the "use default" fallback was signalled. */
    private static boolean readList(BitReader r, byte[] out, int size) {
        // The scan converts each scan position to a raster index, so the output is stored in
        // raster order.
        int[] scan = size == 16 ? Tables.ZIGZAG4 : Tables.ZIGZAG8;
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                int delta = r.se();
                // Each value is a delta from the previous one, taken modulo 256. For example last
                // = 8 and delta = -8 give next = 0 at j = 0, which signals the default list.
                next = (last + delta + 256) % 256;
                if (j == 0 && next == 0) return true;
            }
            // When next reaches 0 after the first entry, no more deltas are read, and every
            // remaining position repeats the last value.
            int v = next == 0 ? last : next;
            out[scan[j]] = (byte) v;
            last = v;
        }
        return false;
    }

    /**
     * Reads the VUI fields in order and throws away most of them; the full-range flag, the matrix
     * value and the reorder and buffering limits are kept.
     */
    private static void vui(BitReader r, Sps s) {
        if (r.bit()) {                       // aspect ratio
            int idc = r.read(8);
            if (idc == 255) {
                r.read(16);
                r.read(16);
            }
        }
        if (r.bit()) r.bit();                // overscan
        if (r.bit()) {                       // video signal
            r.read(3);
            s.fullRange = r.bit();
            if (r.bit()) {
                r.read(8);
                r.read(8);
                s.matrix = r.read(8);
            }
        }
        if (r.bit()) {                       // chroma loc
            r.ue();
            r.ue();
        }
        if (r.bit()) {                       // timing
            r.read(32);
            r.read(32);
            r.bit();
        }
        boolean nal = r.bit();
        if (nal) hrd(r);
        boolean vcl = r.bit();
        if (vcl) hrd(r);
        // This flag is present only when at least one HRD block was read.
        if (nal || vcl) r.bit();
        r.bit();                             // pic_struct_present
        if (r.bit()) {                       // bitstream restriction
            r.bit();                         // motion vectors
            r.ue(); r.ue(); r.ue(); r.ue();
            s.numReorderFrames = r.ue();
            s.maxDecFrameBuffering = r.ue();
            // Bitstream restriction fields read past the end of the data are not trusted, so both
            // limits are set back to -1.
            if (r.overrun()) { s.numReorderFrames = -1; s.maxDecFrameBuffering = -1; }
        }
    }

    private static void hrd(BitReader r) {
        // The loop reads at most 32 specifications of bit rate, buffer size and CBR flag; the four
        // 5-bit fields at the end close the HRD block.
        int count = r.ue() + 1;
        r.read(4); r.read(4);                // bit rate / cpb size scale
        for (int i = 0; i < count && i < 32; i++) {
            r.ue(); r.ue(); r.bit();
        }
        r.read(5); r.read(5); r.read(5); r.read(5);
    }
}
