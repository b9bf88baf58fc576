/*
 * Constant lookup tables shared by the decoder, all built once in static initialisers. Scan tables
 * map each scan position to a raster index, and the block tables map 4x4 block indexes to raster
 * positions within a macroblock and back. norm4 and norm8 pick a normalisation factor from a QP
 * remainder row and a coefficient position class. The chroma QP and deblocking tables are indexed
 * by QP 0..51.
 */
package com.ixrolio.velocityprime.codec.h264;

/**
 * Scan orders, block index mappings, dequantisation normalisation factors,
 * the chroma QP mapping and the deblocking thresholds.
 */
final class Tables {
    private Tables() {}

    /** Zigzag scan: scan position -> raster index. */
    static final int[] ZIGZAG4 = {0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15};
    static final int[] ZIGZAG8 = zigzag8();

    private static int[] zigzag8() {
        int[] z = new int[64];
        int i = 0;
        // Diagonal s is the set of cells where row + column = s. Odd diagonals are walked with the
        // row rising and even ones with the row falling, so the scan begins 0, 1, 8, 16, 9, 2.
        for (int s = 0; s < 15; s++) {
            if ((s & 1) == 1) {
                for (int y = Math.max(0, s - 7); y <= Math.min(7, s); y++) z[i++] = y * 8 + (s - y);
            } else {
                for (int y = Math.min(7, s); y >= Math.max(0, s - 7); y--) z[i++] = y * 8 + (s - y);
            }
        }
        return z;
    }

    /** 4x4 block index <-> raster position within a macroblock. */
    static final int[] BLK_TO_RASTER = new int[16];
    static final int[] RASTER_TO_BLK = new int[16];

    static {
        for (int b = 0; b < 16; b++) {
            // The block index interleaves bits: bits 2 and 0 give the column, and bits 3 and 1
            // give the row. For example b = 5 gives x = 3, y = 0, which is raster 3.
            int x = ((b >> 2) & 1) * 2 + (b & 1);
            int y = ((b >> 3) & 1) * 2 + ((b >> 1) & 1);
            BLK_TO_RASTER[b] = y * 4 + x;
            RASTER_TO_BLK[y * 4 + x] = b;
        }
    }

    // -- Dequantisation normalisation factors --------------------------------

    static final int[] NORM4 = {10, 16, 13, 11, 18, 14, 13, 20, 16, 14, 23, 18, 16, 25, 20, 18, 29, 23};

    static final int[] NORM8 = {
            20, 18, 32, 19, 25, 24, 22, 19, 35, 21, 28, 26,
            26, 23, 42, 24, 33, 31, 28, 25, 45, 26, 35, 33,
            32, 28, 51, 30, 40, 38, 36, 32, 58, 34, 46, 43};

    static int norm4(int m, int i, int j) {
        // Positions fall into three classes: both coordinates even, both odd, or mixed. For
        // example m = 2, i = 0, j = 1 selects class 2, which is NORM4[8] = 16.
        int k = ((i & 1) == 0 && (j & 1) == 0) ? 0 : (((i & 1) == 1 && (j & 1) == 1) ? 1 : 2);
        return NORM4[m * 3 + k];
    }

    static int norm8(int m, int i, int j) {
        int k;
        // There are six position classes, tested in this order. For example i = 2, j = 2 is class
        // 2, so with m = 1 the result is NORM8[8] = 35.
        if ((i & 3) == 0 && (j & 3) == 0) k = 0;
        else if ((i & 1) == 1 && (j & 1) == 1) k = 1;
        else if ((i & 3) == 2 && (j & 3) == 2) k = 2;
        else if (((i & 3) == 0 && (j & 1) == 1) || ((i & 1) == 1 && (j & 3) == 0)) k = 3;
        else if (((i & 3) == 0 && (j & 3) == 2) || ((i & 3) == 2 && (j & 3) == 0)) k = 4;
        else k = 5;
        return NORM8[m * 6 + k];
    }

    // -- Chroma QP mapping ----------------------------------------------------

    static final int[] CHROMA_QP = new int[52];

    static {
        int[] hi = {29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37,
                38, 38, 38, 39, 39, 39, 39};
        // Below 30 the chroma QP equals the luma QP; above that it comes from hi, so q = 40 gives
        // hi[10] = 36.
        for (int q = 0; q < 52; q++) CHROMA_QP[q] = q < 30 ? q : hi[q - 30];
    }

    // -- Deblocking thresholds alpha, beta and tC0, indexed 0..51 -------------

    static final int[] ALPHA = new int[52];
    static final int[] BETA = new int[52];
    static final int[][] TC0 = new int[52][3];

    static {
        int[] a = {4, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 22, 25, 28, 32, 36, 40, 45,
                50, 56, 63, 71, 80, 90, 101, 113, 127, 144, 162, 182, 203, 226, 255, 255};
        int[] b = {2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11,
                12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18};
        // Indexes 0..15 stay 0, and from 16 up values are taken from the arrays; for example
        // ALPHA[30] = 25 and BETA[30] = 8.
        for (int i = 16; i < 52; i++) {
            ALPHA[i] = a[i - 16];
            BETA[i] = b[i - 16];
        }
        int[][] t = {
                {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 1, 1}, {0, 1, 1},
                {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 2},
                {1, 1, 2}, {1, 1, 2}, {1, 2, 3}, {1, 2, 3}, {2, 2, 3}, {2, 2, 4},
                {2, 3, 4}, {2, 3, 4}, {3, 3, 5}, {3, 4, 6}, {3, 4, 6}, {4, 5, 7},
                {4, 5, 8}, {4, 6, 9}, {5, 7, 10}, {6, 8, 11}, {6, 8, 13},
                {7, 10, 14}, {8, 11, 16}, {9, 12, 18}, {10, 13, 20}, {11, 15, 23},
                {13, 17, 25}};
        // Rows 0..16 keep their zero rows, and each row from 17 on points to the matching row of t
        // rather than to a copy.
        for (int i = 17; i < 52; i++) TC0[i] = t[i - 17];
    }
}
