/*
 * Reads one H.264 slice header from a BitReader into a plain field holder. It checks each syntax
 * element as it reads it and throws IllegalStateException on any value that is out of range or
 * unsupported. parse finds the PPS by its id and the SPS through that PPS. Bit widths for later
 * fields come from the SPS, and whether optional fields are present depends on PPS flags and the
 * slice type. Per-list arrays are indexed [list][refIdx], with list 0 first. The reader must start
 * at first_mb_in_slice, and dataBitOffset records where the slice data begins.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.internal.BitReader;

/**
 * Parsed H.264 slice header (progressive, 8-bit 4:2:0 streams only; SP/SI slices are rejected).
 */
final class SliceHeader {

    /**
     * Internal slice kinds that parse derives from slice_type modulo 5; any field that checks type
     * compares against these, not against the coded value.
     */
    static final int P = 0, B = 1, I = 2;

    int nalType, nalRefIdc;
    boolean idr;

    int firstMb, type;
    Pps pps;
    Sps sps;

    int frameNum;
    int idrPicId;
    int pocLsb, deltaPocBottom;
    final int[] deltaPoc = new int[2];
    int redundantPicCnt;
    boolean directSpatial;

    int numRefIdxL0, numRefIdxL1;
    /**
     * One row per reference list; reorderCount says how many entries of each row are valid, and
     * parse stops at 32 entries.
     */
    final int[][] reorderOp = new int[2][33];
    final int[][] reorderVal = new int[2][33];
    final int[] reorderCount = new int[2];

    int lumaLog2Wd, chromaLog2Wd;
    /**
     * Weight tables are indexed [list][refIdx] and are filled only for refIdx below that list's
     * reference count; chroma adds a last index for the two chroma components.
     */
    final int[][] lumaWeight = new int[2][32], lumaOffset = new int[2][32];
    final int[][][] chromaWeight = new int[2][32][2], chromaOffset = new int[2][32][2];
    final boolean[][] lumaWeightFlag = new boolean[2][32], chromaWeightFlag = new boolean[2][32];
    boolean explicitWeights;

    boolean noOutputOfPriorPics, longTermReference, adaptiveMarking;
    /**
     * Parallel arrays for the memory management operations: mmcoOp holds the opcode, mmcoA its
     * first operand and mmcoB its second, for the first mmcoCount entries.
     */
    final int[] mmcoOp = new int[64], mmcoA = new int[64], mmcoB = new int[64];
    int mmcoCount;

    int cabacInitIdc, qp, disableDeblocking, alphaOffset, betaOffset;
    int dataBitOffset;

    /** Parses a slice header; the referenced PPS and SPS are looked up in ppsTable/spsTable. */
    static SliceHeader parse(BitReader r, int nalType, int nalRefIdc, Sps[] spsTable, Pps[] ppsTable) {
        SliceHeader h = new SliceHeader();
        h.nalType = nalType;
        h.nalRefIdc = nalRefIdc;
        h.idr = (nalType == 5);

        // The header must be read strictly in bitstream order, because every field after this one
        // has either a variable width or a presence that depends on earlier fields.
        h.firstMb = r.ue();
        int t = r.ue();
        if (t > 9) throw new IllegalStateException("Bad slice type " + t);
        // Values 5..9 mean the same kind as 0..4, so for example t=7 gives 7 % 5 = 2, which is I;
        // remainders 3 and 4 fall to the default branch and are rejected.
        h.type = switch (t % 5) {
            case 0 -> P; case 1 -> B; case 2 -> I;
            default -> throw new IllegalStateException("SP/SI slices aren't supported");
        };
        int ppsId = r.ue();
        if (ppsId > 255 || ppsTable[ppsId] == null)
            throw new IllegalStateException("Slice refers to a missing PPS");
        h.pps = ppsTable[ppsId];
        // The SPS is reached only through the PPS's spsId, so a stream has to deliver both
        // parameter sets before its slices.
        h.sps = spsTable[h.pps.spsId];
        if (h.sps == null) throw new IllegalStateException("Slice refers to a missing SPS");

        Sps s = h.sps;
        if (!s.frameMbsOnly) throw new IllegalStateException("Interlaced H.264 isn't supported");
        if (s.chromaFormat != 1 || s.bitDepthLuma != 8 || s.bitDepthChroma != 8)
            throw new IllegalStateException("Only 8-bit 4:2:0 H.264 is supported");

        // frame_num is a fixed-width field whose width comes from the SPS; with log2MaxFrameNum =
        // 4 it takes exactly 4 bits.
        h.frameNum = r.read(s.log2MaxFrameNum);
        if (h.idr) h.idrPicId = r.ue();

        // POC type 0 sends LSBs, and type 1 sends deltas unless the SPS says they are always zero;
        // type 2 sends nothing here.
        if (s.pocType == 0) {
            h.pocLsb = r.read(s.log2MaxPocLsb);
            if (h.pps.bottomFieldPicOrder) h.deltaPocBottom = r.se();
        } else if (s.pocType == 1 && !s.deltaPicOrderAlwaysZero) {
            h.deltaPoc[0] = r.se();
            if (h.pps.bottomFieldPicOrder) h.deltaPoc[1] = r.se();
        }
        if (h.pps.redundantPicCnt) h.redundantPicCnt = r.ue();
        if (h.type == B) h.directSpatial = r.bit();

        // The PPS supplies default list sizes, and the override flag read below replaces them with
        // coded value + 1.
        h.numRefIdxL0 = h.pps.numRefIdxL0;
        h.numRefIdxL1 = h.pps.numRefIdxL1;
        if (h.type != I) {
            if (r.bit()) {
                h.numRefIdxL0 = r.ue() + 1;
                if (h.type == B) h.numRefIdxL1 = r.ue() + 1;
            }
            if (h.numRefIdxL0 > 32 || h.numRefIdxL1 > 32)
                throw new IllegalStateException("Too many reference indices");
        }
        // The unused list counts are cleared so that the reordering and weight loops below never
        // visit lists that this slice type does not have.
        if (h.type != B) h.numRefIdxL1 = 0;
        if (h.type == I) h.numRefIdxL0 = 0;

        // The loop runs over 2 lists for B, 1 for P and none for I.
        for (int list = 0; list < (h.type == B ? 2 : h.type == P ? 1 : 0); list++) {
            if (r.bit()) {
                int n = 0;
                while (true) {
                    int op = r.ue();
                    // Operation 3 ends the modification list; every other accepted op, 0..2 or
                    // 4..5, carries one ue() operand.
                    if (op == 3) break;
                    if (op > 5 || n >= 32) throw new IllegalStateException("Bad reference list modification");
                    h.reorderOp[list][n] = op;
                    h.reorderVal[list][n] = r.ue();
                    n++;
                }
                h.reorderCount[list] = n;
            }
        }

        // Explicit weights are read only for P slices with weighted prediction, or for B slices
        // whose weightedBipred mode is 1.
        if ((h.pps.weightedPred && h.type == P) || (h.pps.weightedBipred == 1 && h.type == B)) {
            h.explicitWeights = true;
            h.lumaLog2Wd = r.ue();
            h.chromaLog2Wd = r.ue();
            if (h.lumaLog2Wd > 7 || h.chromaLog2Wd > 7)
                throw new IllegalStateException("Bad weight denominator");
            for (int list = 0; list < (h.type == B ? 2 : 1); list++) {
                int n = list == 0 ? h.numRefIdxL0 : h.numRefIdxL1;
                for (int ref = 0; ref < n; ref++) {
                    // An entry whose flag is off gets the identity weight 1 << denominator with
                    // offset 0; for example lumaLog2Wd = 5 gives weight 32.
                    h.lumaWeight[list][ref] = 1 << h.lumaLog2Wd;
                    h.lumaOffset[list][ref] = 0;
                    h.lumaWeightFlag[list][ref] = r.bit();
                    if (h.lumaWeightFlag[list][ref]) {
                        h.lumaWeight[list][ref] = r.se();
                        h.lumaOffset[list][ref] = r.se();
                    }
                    h.chromaWeightFlag[list][ref] = r.bit();
                    for (int c = 0; c < 2; c++) {
                        h.chromaWeight[list][ref][c] = 1 << h.chromaLog2Wd;
                        h.chromaOffset[list][ref][c] = 0;
                        if (h.chromaWeightFlag[list][ref]) {
                            h.chromaWeight[list][ref][c] = r.se();
                            h.chromaOffset[list][ref][c] = r.se();
                        }
                    }
                }
            }
        }

        // Reference marking syntax is present only when nal_ref_idc is non-zero: IDR slices carry
        // two flags, and other slices may carry a list of operations.
        if (nalRefIdc != 0) {
            if (h.idr) {
                h.noOutputOfPriorPics = r.bit();
                h.longTermReference = r.bit();
            } else {
                h.adaptiveMarking = r.bit();
                if (h.adaptiveMarking) {
                    int n = 0;
                    while (true) {
                        int op = r.ue();
                        // Opcode 0 ends the list. Ops 1, 2 and 4 store one operand in mmcoA, op 3
                        // stores two (mmcoA and mmcoB), op 6 stores one in mmcoB, and op 5 has no
                        // operand.
                        if (op == 0) break;
                        if (n >= 64 || op > 6) throw new IllegalStateException("Bad memory management operation");
                        h.mmcoOp[n] = op;
                        if (op == 1 || op == 3) h.mmcoA[n] = r.ue();
                        if (op == 2) h.mmcoA[n] = r.ue();
                        if (op == 3 || op == 6) h.mmcoB[n] = r.ue();
                        if (op == 4) h.mmcoA[n] = r.ue();
                        n++;
                    }
                    h.mmcoCount = n;
                }
            }
        }

        // cabac_init_idc is present only for CABAC streams with P or B slices, and it must be
        // 0..2.
        if (h.pps.cabac && h.type != I) {
            h.cabacInitIdc = r.ue();
            if (h.cabacInitIdc > 2) throw new IllegalStateException("Bad cabac_init_idc");
        }
        // The slice QP is the PPS initial QP plus a signed delta; for example 26 + (-4) = 22, and
        // any result outside 0..51 is rejected.
        h.qp = h.pps.initQp + r.se();
        if (h.qp < 0 || h.qp > 51) throw new IllegalStateException("Bad slice QP");

        if (h.pps.deblockingControl) {
            h.disableDeblocking = r.ue();
            if (h.disableDeblocking > 2) throw new IllegalStateException("Bad deblocking mode");
            // Mode 1 carries no filter offsets, so they stay 0; for the other modes the coded
            // values are doubled, so a coded 3 becomes 6.
            if (h.disableDeblocking != 1) {
                h.alphaOffset = r.se() * 2;
                h.betaOffset = r.se() * 2;
            }
        }

        // The overrun check runs once at the end, so a truncated header is reported only after all
        // fields are read; position() then marks the first bit of the slice data.
        if (r.overrun()) throw new IllegalStateException("Slice header is truncated");
        h.dataBitOffset = (int) r.position();
        return h;
    }
}
