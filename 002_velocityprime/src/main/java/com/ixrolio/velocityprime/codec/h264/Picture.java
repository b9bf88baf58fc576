package com.ixrolio.velocityprime.codec.h264;

import java.util.Arrays;

// A decoded picture: luma/chroma planes with padded borders (for interpolation and motion
// compensation past the picture edges), plus motion data and reference state.
// mv[list], ref[list] and refId[list] use 4x4-block granularity (mbW*mbH*16 entries).
final class Picture {
    static final int PAD = 40;   // luma border
    static final int PADC = 24;  // chroma border

    /**
     * Shared by all pictures. Each begin() takes the next value.
     */
    private static int nextId;

    final int mbW;
    final int mbH;
    final int width;     // luma
    final int height;
    final int strideY;
    final int strideC;
    final int originY;   // offset of the first visible luma sample
    final int originC;
    final byte[] y;
    final byte[] u;
    final byte[] v;
    final short[][] mv = new short[2][];   // [x then y] per 4x4 block
    final byte[][] ref = new byte[2][];    // reference index per 4x4 block, or -1
    final int[][] refId = new int[2][];    // the reference picture's id
    final boolean[] intra;                 // per macroblock

    int id;
    int poc;
    int pocTop;
    int pocBottom;
    int surface = -1;
    int frameNum;
    int frameNumWrap;
    int picNum;
    int longTermFrameIdx;
    int longTermPicNum;
    boolean shortRef;
    boolean longRef;
    boolean outputNeeded;
    boolean idr;
    boolean mmco5;
    long pts;        // presentation timestamp
    long sequence;

    Picture(int mbW, int mbH) {
        this(mbW, mbH, false);
    }

    // light: allocates no sample planes, motion maps or intra flags.
    Picture(int mbW, int mbH, boolean light) {
        this.mbW = mbW;
        this.mbH = mbH;
        width = mbW * 16;
        height = mbH * 16;
        // Example: mbW 120 gives width 1920, strideY 2000 and originY 40 * 2000 + 40 = 80040.
        strideY = width + 2 * PAD;
        // Chroma planes are half width and half height.
        strideC = width / 2 + 2 * PADC;
        originY = PAD * strideY + PAD;
        originC = PADC * strideC + PADC;
        // A light picture gets zero-length arrays, which begin() checks before filling.
        y = new byte[light ? 0 : strideY * (height + 2 * PAD)];
        u = new byte[light ? 0 : strideC * (height / 2 + 2 * PADC)];
        v = new byte[light ? 0 : strideC * (height / 2 + 2 * PADC)];
        int cells = light ? 0 : mbW * mbH * 16;
        for (int list = 0; list < 2; list++) {
            mv[list] = new short[cells * 2];
            ref[list] = new byte[cells];
            refId[list] = new int[cells];
        }
        intra = new boolean[light ? 0 : mbW * mbH];
    }

    boolean fits(int mbW, int mbH) {
        return this.mbW == mbW && this.mbH == mbH;
    }

    // Starts using a pulled buffer for a new frame: fresh id, no reference status.
    void begin() {
        id = ++nextId;
        shortRef = false;
        longRef = false;
        outputNeeded = false;
        idr = false;
        mmco5 = false;
        if (ref[0].length > 0) {
            Arrays.fill(ref[0], (byte) -1);
            Arrays.fill(ref[1], (byte) -1);
        }
    }

    boolean isRef() {
        return shortRef || longRef;
    }

    boolean free() {
        // A buffer can be reused only when it is neither a reference nor waiting for output.
        return !shortRef && !longRef && !outputNeeded;
    }

    // Replicates the picture's edge samples into the border.
    void extendEdges() {
        extend(y, strideY, originY, width, height, PAD);
        extend(u, strideC, originC, width / 2, height / 2, PADC);
        extend(v, strideC, originC, width / 2, height / 2, PADC);
    }

    private static void extend(byte[] p, int stride, int origin, int w, int h, int pad) {
        for (int row = 0; row < h; row++) {
            int off = origin + row * stride;
            // Left and right borders are filled first. The full-stride row copies below then also
            // fill the corners with the corner samples.
            Arrays.fill(p, off - pad, off, p[off]);
            Arrays.fill(p, off + w, off + w + pad, p[off + w - 1]);
        }
        // Start of the first visible row including its left border.
        int topRow = origin - pad;
        for (int row = 1; row <= pad; row++) {
            System.arraycopy(p, topRow, p, topRow - row * stride, stride);
        }
        // Start of the last visible row including its left border.
        int bottomRow = origin + (h - 1) * stride - pad;
        for (int row = 1; row <= pad; row++) {
            System.arraycopy(p, bottomRow, p, bottomRow + row * stride, stride);
        }
    }
}
