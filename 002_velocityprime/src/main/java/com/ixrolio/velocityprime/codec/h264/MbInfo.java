package com.ixrolio.velocityprime.codec.h264;

import java.util.Arrays;

// Per-macroblock state kept across the whole picture (maps are mbW*mbH, in coded order).
final class MbInfo {
    // Macroblock kind values.
    static final int I4 = 1, I8 = 2, I16 = 3, PCM = 4, P = 5, P_SKIP = 6, B = 7, B_SKIP = 8,
            B_DIRECT = 9;

    final int mbW;
    final int mbH;
    final int count;

    final int[] kind;       // one of the kind values above
    final int[] slice;      // slice number assignment
    final byte[] qp;        // luma QP
    final byte[] qpCb;      // Cb / Cr QP
    final byte[] qpCr;
    final int[] cbp;        // coded_block_pattern
    final boolean[] t8;     // transform-size-8x8 flag
    final byte[] chromaMode;
    final byte[] i4;        // per-block intra 4x4 modes (16 blocks per macroblock)
    /**
     * Each macroblock occupies count-indexed slots of 24.
     */
    final byte[] nnz;       // non-zero-coefficient counts: 24 entries (16 luma + 8 chroma)
    final byte[] dcFlags;
    final byte[][] mvd = new byte[2][];          // [list][16 blocks x (x, y) per macroblock]
    final boolean[] direct;                       // per-block "direct" flag (4 per macroblock)

    MbInfo(int mbW, int mbH) {
        this.mbW = mbW;
        this.mbH = mbH;
        count = mbW * mbH;
        kind = new int[count];
        slice = new int[count];
        qp = new byte[count];
        qpCb = new byte[count];
        qpCr = new byte[count];
        cbp = new int[count];
        t8 = new boolean[count];
        chromaMode = new byte[count];
        i4 = new byte[count * 16];
        nnz = new byte[count * 24];
        dcFlags = new byte[count];
        // 32 bytes per macroblock: 16 blocks, each with an x and a y.
        mvd[0] = new byte[count * 32];
        mvd[1] = new byte[count * 32];
        direct = new boolean[count * 4];
    }

    void reset() {
        // Only the slice map is reset. The other maps keep values from the previous picture until
        // overwritten.
        Arrays.fill(slice, -1);
    }

    static boolean intra(int kind) {
        return kind >= I4 && kind <= PCM;
    }

    static boolean skip(int kind) {
        return kind == P_SKIP || kind == B_SKIP;
    }
}
