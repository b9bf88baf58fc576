package com.ixrolio.velocityprime.codec.h264;

/** H.264 integer transforms / reconstruction. Pure: operate on coefficient arrays. */
final class Transform {

    private Transform() {}

    /**
     * Clamps to the 8-bit pixel range 0..255 before the value is narrowed back to a byte.
     */
    private static int clip(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /** 4x4 inverse integer transform of the 16 coefficients at {@code c[co..]} added to the 4x4 prediction block at {@code p[po..]} (stride {@code s}); result clipped to pixels. Rows then columns, then +32>>6. */
    static void idct4Add(int[] c, int co, byte[] p, int po, int s) {
        // Rows are transformed in place, so c[co..co+15] holds intermediates afterwards and cannot
        // be reused as coefficients.
        for (int i = 0; i < 4; i++) { // horizontal
            int r = co + i * 4;
            int z0 = c[r] + c[r + 2];
            int z1 = c[r] - c[r + 2];
            // The odd inputs are halved with an arithmetic shift, which floors negative values: -3
            // >> 1 is -2.
            int z2 = (c[r + 1] >> 1) - c[r + 3];
            int z3 = c[r + 1] + (c[r + 3] >> 1);
            c[r] = z0 + z3;
            c[r + 1] = z1 + z2;
            c[r + 2] = z1 - z2;
            c[r + 3] = z0 - z3;
        }
        for (int j = 0; j < 4; j++) { // vertical
            int z0 = c[co + j] + c[co + 8 + j];
            int z1 = c[co + j] - c[co + 8 + j];
            int z2 = (c[co + 4 + j] >> 1) - c[co + 12 + j];
            int z3 = c[co + 4 + j] + (c[co + 12 + j] >> 1);
            int a;
            int b;
            a = z0 + z3;
            b = z1 + z2;
            // The mask reads the signed byte as unsigned: byte -56 is pixel 200.
            p[po + j] = (byte) clip((p[po + j] & 0xFF) + ((a + 32) >> 6));
            p[po + s + j] = (byte) clip((p[po + s + j] & 0xFF) + ((b + 32) >> 6));
            b = z1 - z2;
            p[po + 2 * s + j] = (byte) clip((p[po + 2 * s + j] & 0xFF) + ((b + 32) >> 6));
            a = z0 - z3;
            p[po + 3 * s + j] = (byte) clip((p[po + 3 * s + j] & 0xFF) + ((a + 32) >> 6));
        }
    }

    /** DC-only block of {@code size}x{@code size}: add (dc + 32) >> 6 to the whole block. */
    static void dcAdd(int dc, int size, byte[] p, int po, int s) {
        // The rounding gives dc=32 -> 1 and dc=31 -> 0. A zero offset would leave every pixel
        // unchanged, so the loop is skipped.
        int d = (dc + 32) >> 6;
        if (d == 0) return;
        for (int y = 0; y < size; y++) {
            int p2 = po + y * s;
            for (int x = 0; x < size; x++) p[p2 + x] = (byte) clip((p[p2 + x] & 0xFF) + d);
        }
    }

    /** 8x8 inverse integer transform: 8 horizontal then 8 vertical 1-D IDCTs of the 64-coefficient block {@code c}, then +32>>6 into {@code p}. {@code c} is a row-major 8x8. */
    static void idct8Add(int[] c, int co, byte[] p, int po, int s) {
        for (int i = 0; i < 8; i++) {
            row8(c, co + i * 8, 1); // pass 1: rows, stride 1 within a row, stored in place
        }
        for (int j = 0; j < 8; j++) {
            // The column pass reads the row results stored in place by pass 1, so the two loops
            // must stay in this order.
            row8(c, co + j, 8); // pass 2: columns, stride 8 down a column
        }
        for (int y = 0; y < 8; y++) {
            int p2 = po + y * s;
            int c2 = co + y * 8;
            for (int x = 0; x < 8; x++) p[p2 + x] = (byte) clip((p[p2 + x] & 0xFF) + ((c[c2 + x] + 32) >> 6));
        }
    }

    /** One 8-point inverse butterfly over c[o + j*s] for j=0..7. */
    private static void row8(int[] c, int o, int s) {
        // All eight inputs are loaded before any write, so the outputs can overwrite the same
        // slots.
        int d0 = c[o], d1 = c[o + s], d2 = c[o + 2 * s], d3 = c[o + 3 * s];
        int d4 = c[o + 4 * s], d5 = c[o + 5 * s], d6 = c[o + 6 * s], d7 = c[o + 7 * s];
        int a0 = d0 + d4;
        int a1 = -d3 + d5 - d7 - (d7 >> 1);
        int a2 = d0 - d4;
        int a3 = d1 + d7 - d3 - (d3 >> 1);
        int a4 = (d2 >> 1) - d6;
        int a5 = -d1 + d7 + d5 + (d5 >> 1);
        int a6 = d2 + (d6 >> 1);
        int a7 = d3 + d5 + d1 + (d1 >> 1);
        int b0 = a0 + a6;
        int b1 = a1 + (a7 >> 2);
        int b2 = a2 + a4;
        int b3 = a3 + (a5 >> 2);
        int b4 = a2 - a4;
        int b5 = (a3 >> 2) - a5;
        int b6 = a0 - a6;
        int b7 = a7 - (a1 >> 2);
        c[o] = b0 + b7;
        c[o + s] = b2 + b5;
        c[o + 2 * s] = b4 + b3;
        c[o + 3 * s] = b6 + b1;
        c[o + 4 * s] = b6 - b1;
        c[o + 5 * s] = b4 - b3;
        c[o + 6 * s] = b2 - b5;
        c[o + 7 * s] = b0 - b7;
    }

    /** Inverse Hadamard of the 16 luma DC values + scaling: (f*scale << (qP/6-6)) for qP>=36, else ((f*scale + (1<<(5-qP/6))) >> (6-qP/6)). */
    static void lumaDc(int[] in, int[] out, int[] t, int qP, int scale) {
        // 4x4 Hadamard, rows then columns (separable, symmetric)
        for (int i = 0; i < 4; i++) {
            int a = in[i * 4] + in[i * 4 + 1], b = in[i * 4] - in[i * 4 + 1];
            int c = in[i * 4 + 2] + in[i * 4 + 3], d = in[i * 4 + 2] - in[i * 4 + 3];
            t[i * 4] = a + c;
            t[i * 4 + 1] = a - c;
            t[i * 4 + 2] = b - d;
            t[i * 4 + 3] = b + d;
        }
        for (int j = 0; j < 4; j++) {
            int a = t[j] + t[4 + j], b = t[j] - t[4 + j];
            int c = t[8 + j] + t[12 + j], d = t[8 + j] - t[12 + j];
            // Each column's four t values are read before any output is written, so out may be the
            // same array as in.
            out[j] = dcScale(a + c, qP, scale);
            out[4 + j] = dcScale(a - c, qP, scale);
            out[8 + j] = dcScale(b - d, qP, scale);
            out[12 + j] = dcScale(b + d, qP, scale);
        }
    }

    private static int dcScale(int f, int qP, int scale) {
        int v = f * scale;
        // For qP=40 the value is shifted left by 0. For qP=24 it is (v + 2) >> 2. At qP=36 both
        // forms reduce to v.
        return qP >= 36 ? (v << (qP / 6 - 6)) : ((v + (1 << (5 - qP / 6))) >> (6 - qP / 6));
    }

    /** 2x2 chroma DC Hadamard + dequant: values c[0..3], in place. */
    static void chromaDc(int[] c, int qPdc, int scale) {
        int a = c[0] + c[1], b = c[0] - c[1], d = c[2] + c[3], e = c[2] - c[3];
        int f0 = a + d, f1 = b + e, f2 = a - d, f3 = b - e;
        // For qPdc=30 this is (f*scale << 5) >> 5, i.e. f*scale.
        c[0] = (f0 * scale << (qPdc / 6)) >> 5;
        c[1] = (f1 * scale << (qPdc / 6)) >> 5;
        c[2] = (f2 * scale << (qPdc / 6)) >> 5;
        c[3] = (f3 * scale << (qPdc / 6)) >> 5;
    }
}
