/*
 * Parses a picture parameter set from a bit reader, in stream order, into a new object. It throws
 * IllegalStateException for out-of-range ids, a missing SPS, more than one slice group or more
 * than 32 reference indices per list. Scaling matrices are first copied from the referenced SPS.
 * If the optional trailing section carries lists, each one is then replaced by parsed values, a
 * default, or an earlier list. readList decodes one delta-coded list.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.internal.BitReader;

// Picture parameter set, with the scaling matrices merged onto the SPS's.
final class Pps {
    int id;
    int spsId;
    boolean cabac;
    boolean bottomFieldPicOrder;
    int numSliceGroups;
    int numRefIdxL0;
    int numRefIdxL1;
    boolean weightedPred;
    int weightedBipred;
    int initQp;
    int chromaQpOffset;
    int chromaQpOffset2;
    boolean deblockingControl;
    boolean constrainedIntra;
    boolean redundantPicCnt;
    boolean transform8x8;
    final byte[][] scaling4 = new byte[6][16];
    final byte[][] scaling8 = new byte[6][64];

    static Pps parse(BitReader br, Sps[] sps) {
        Pps pps = new Pps();
        pps.id = br.ue();
        pps.spsId = br.ue();
        // Ids are bounded before spsId is used to index the sps table.
        if (pps.id > 255 || pps.spsId > 31) {
            throw new IllegalStateException("Bad PPS id");
        }
        Sps s = sps[pps.spsId];
        if (s == null) {
            throw new IllegalStateException("PPS refers to a missing SPS");
        }
        pps.cabac = br.bit();
        pps.bottomFieldPicOrder = br.bit();
        // Counts are stored as the coded value plus one, so a coded 0 means a single slice group
        // or a single reference index.
        pps.numSliceGroups = br.ue() + 1;
        if (pps.numSliceGroups > 1) {
            throw new IllegalStateException("Slice groups (FMO) aren't supported");
        }
        pps.numRefIdxL0 = br.ue() + 1;
        pps.numRefIdxL1 = br.ue() + 1;
        if (pps.numRefIdxL0 > 32 || pps.numRefIdxL1 > 32) {
            throw new IllegalStateException("Too many reference indices");
        }
        pps.weightedPred = br.bit();
        pps.weightedBipred = br.read(2);
        // The initial QP is kept absolute: 26 plus the signed offset.
        pps.initQp = 26 + br.se();
        // This signed value is read and discarded so that the reader lands on the chroma offset.
        br.se();
        pps.chromaQpOffset = br.se();
        pps.deblockingControl = br.bit();
        pps.constrainedIntra = br.bit();
        pps.redundantPicCnt = br.bit();
        // Without the trailing section the second chroma offset equals the first; otherwise it is
        // overwritten at the end.
        pps.chromaQpOffset2 = pps.chromaQpOffset;
        // Scaling matrices start from the SPS's (then possibly get replaced here).
        for (int i = 0; i < 6; i++) {
            // Copies go into the PPS's own arrays, so the replacements below leave the SPS lists
            // untouched.
            System.arraycopy(s.scaling4[i], 0, pps.scaling4[i], 0, 16);
        }
        for (int i = 0; i < 6; i++) {
            System.arraycopy(s.scaling8[i], 0, pps.scaling8[i], 0, 64);
        }
        // Everything from here on is optional and is read only while RBSP data remains.
        if (br.moreRbspData()) {
            pps.transform8x8 = br.bit();
            boolean scalingPresent = br.bit();
            if (scalingPresent) {
                // Without SPS matrices the defaults stand in for the inherited lists.
                boolean spsFlat = !s.scalingPresent;
                // Six 4x4 lists, plus 8x8 lists when 8x8 transforms are on: two, or six when
                // chromaFormat is 3. For example, transform8x8 with chromaFormat 1 gives 8 lists.
                int total = 6 + (pps.transform8x8 ? (s.chromaFormat != 3 ? 2 : 6) : 0);
                for (int i = 0; i < total; i++) {
                    boolean present = br.bit();
                    if (i < 6) {
                        if (present) {
                            // A list whose first delta zeroes it takes the intra default for lists
                            // 0-2 and the inter default for lists 3-5.
                            if (readList(br, pps.scaling4[i], 16)) {
                                System.arraycopy((i < 3) ? H264Tables.DEFAULT_4X4_INTRA : H264Tables.DEFAULT_4X4_INTER, 0, pps.scaling4[i], 0, 16);
                            }
                        } else if (i == 0 || i == 3) {
                            // Absent first lists of each group (0 intra, 3 inter) inherit the SPS
                            // list, or the default when the SPS carried none. Absent later lists
                            // copy the previous PPS list; for example, list 4 copies list 3.
                            System.arraycopy(spsFlat ? ((i == 0) ? H264Tables.DEFAULT_4X4_INTRA : H264Tables.DEFAULT_4X4_INTER) : s.scaling4[i], 0, pps.scaling4[i], 0, 16);
                        } else {
                            System.arraycopy(pps.scaling4[i - 1], 0, pps.scaling4[i], 0, 16);
                        }
                    } else {
                        // The 8x8 lists alternate intra and inter, so parity picks the default. An
                        // absent list t >= 2 copies t - 2, the previous list of the same kind.
                        int t = i - 6;
                        if (present) {
                            if (readList(br, pps.scaling8[t], 64)) {
                                System.arraycopy((t % 2 == 0) ? H264Tables.DEFAULT_8X8_INTRA : H264Tables.DEFAULT_8X8_INTER, 0, pps.scaling8[t], 0, 64);
                            }
                        } else if (t < 2) {
                            System.arraycopy(spsFlat ? ((t == 0) ? H264Tables.DEFAULT_8X8_INTRA : H264Tables.DEFAULT_8X8_INTER) : s.scaling8[t], 0, pps.scaling8[t], 0, 64);
                        } else {
                            System.arraycopy(pps.scaling8[t - 2], 0, pps.scaling8[t], 0, 64);
                        }
                    }
                }
            }
            pps.chromaQpOffset2 = br.se();
        }
        return pps;
    }

    // Reads a scaling list in zigzag order. Returns true if it falls back to the default
    // because the first delta zeroed the list.
    private static boolean readList(BitReader br, byte[] dst, int size) {
        // Each value is the previous one plus a signed delta, wrapped into 0..255. Once a delta
        // yields 0, no more deltas are read and the remaining entries repeat the last value. For
        // example, deltas 0 then -8 give 8, then 0, so every entry stays 8.
        int[] zigzag = size == 16 ? Tables.ZIGZAG4 : Tables.ZIGZAG8;
        int last = 8;
        int next = 8;
        for (int i = 0; i < size; i++) {
            if (next != 0) {
                int delta = br.se();
                next = (last + delta + 256) % 256;
                if (i == 0 && next == 0) {
                    // This happens at index 0, before anything is written, so dst is left for the
                    // caller to overwrite with the default.
                    return true;          // use the default list instead
                }
            }
            int value = (next == 0) ? last : next;
            // Each value is stored at the position zigzag[i] gives for scan index i.
            dst[zigzag[i]] = (byte) value;
            last = value;
        }
        return false;
    }
}
