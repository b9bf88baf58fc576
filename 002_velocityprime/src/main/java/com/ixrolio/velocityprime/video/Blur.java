package com.ixrolio.velocityprime.video;

import java.nio.ByteBuffer;

// Gaussian-approximation blur for a plain RGBA buffer — three box-blur passes with integer
// sliding-window sums, each pass a horizontal then a vertical box. Scratch buffers are reused
// between calls.
public final class Blur {
    private byte[] pix = new byte[0];
    private int[] tmp = new int[0];

    // Box widths for the given number of passes approximating a Gaussian of the given sigma.
    static int[] boxes(double sigma, int passes) {
        // Worked example for sigma=2, passes=3: ideal=sqrt(17)≈4.12, lower=3 (the even 4 is
        // stepped down), upper=5, m=1.5 rounds to 2, so sizes are [3,3,5] and the radii are 1,1,2.
        double ideal = Math.sqrt(12.0 * sigma * sigma / passes + 1.0);
        int lower = (int) Math.floor(ideal);
        if (lower % 2 == 0) lower--;
        int upper = lower + 2;
        double m = (12.0 * sigma * sigma - passes * lower * lower - 4.0 * passes * lower - 3.0 * passes)
                / (-4.0 * lower - 4.0);
        int mi = (int) Math.round(m);
        int[] sizes = new int[passes];
        for (int i = 0; i < passes; i++) sizes[i] = i < mi ? lower : upper;
        return sizes;
    }

    // Blurs the w*h RGBA buffer in place. sigma at or below 0.3px is skipped.
    public void apply(ByteBuffer buf, int w, int h, double sigma) {
        // Tiny sigma is skipped because its boxes would be too small to change anything; buffers
        // under two pixels wide or tall are left untouched.
        if (sigma <= 0.3 || w < 2 || h < 2) return;
        int n = w * h * 4;
        if (pix.length < n) {
            pix = new byte[n];
            tmp = new int[n];
        }
        // Absolute get/put leave the buffer's position unchanged.
        buf.get(0, pix, 0, n);
        for (int size : boxes(sigma, 3)) {
            int r = (size - 1) / 2;
            // A box of width 1 has radius 0 and would copy pixels unchanged.
            if (r <= 0) continue;
            horizontal(pix, tmp, w, h, r);
            // The vertical pass writes back into pix, so each following pass starts from the
            // previous pass's result.
            vertical(tmp, pix, w, h, r);
        }
        buf.put(0, pix, 0, n);
    }

    // Box-blurs `src` row by row into `dst`. Edges reuse the boundary pixel (clamp).
    private static void horizontal(byte[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w * 4;
            for (int c = 0; c < 4; c++) {
                int first = src[row + c] & 0xff;
                int last = src[row + (w - 1) * 4 + c] & 0xff;
                // Primes the window as [x-r-1, x+r-1] with the left edge clamped; the first add in
                // the loop completes [x-r, x+r].
                int sum = r * first;
                for (int i = 0; i < r; i++) {
                    // The min keeps a radius at least as wide as the row inside the row.
                    sum += src[row + Math.min(i, w - 1) * 4 + c] & 0xff;
                }
                for (int x = 0; x < w; x++) {
                    int add = x + r < w ? src[row + (x + r) * 4 + c] & 0xff : last;
                    sum += add;
                    // Adding div/2 rounds to nearest; for r=1 the sum 10 gives (10+1)/3 = 3.
                    dst[row + x * 4 + c] = (sum + div / 2) / div;
                    int sub = x - r >= 0 ? src[row + (x - r) * 4 + c] & 0xff : first;
                    sum -= sub;
                }
            }
        }
    }

    // Box-blurs `src` column by column into `dst`.
    private static void vertical(int[] src, byte[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        int stride = w * 4;
        for (int x = 0; x < w; x++) {
            for (int c = 0; c < 4; c++) {
                int col = x * 4 + c;
                int first = src[col];
                int last = src[(h - 1) * stride + col];
                int sum = r * first;
                for (int i = 0; i < r; i++) {
                    sum += src[Math.min(i, h - 1) * stride + col];
                }
                for (int y = 0; y < h; y++) {
                    int add = y + r < h ? src[(y + r) * stride + col] : last;
                    sum += add;
                    dst[y * stride + col] = (byte) ((sum + div / 2) / div);
                    int sub = y - r >= 0 ? src[(y - r) * stride + col] : first;
                    sum -= sub;
                }
            }
        }
    }
}
