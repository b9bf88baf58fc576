package com.ixrolio.velocityprime.video;

import com.ixrolio.velocityprime.player.PixelFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

// Expands planar YUV into the caller's buffer as RGBA/ARGB/BGRA ints, RGB24 bytes or grey bytes,
// or rescales it into YUV420P/NV12. The scaling folds into the conversion: only source pixels
// the destination actually samples are converted.
public final class YuvConverter {
    // clamp[x + 512] = clamp(x - 512, 0, 255) — removes the per-channel branch from the hot loop.
    private static final int CLAMP_OFF = 512;
    /**
     * Covers inputs -512..1023; the extremes these tables produce, roughly -290..550, fit with
     * margin.
     */
    private static final byte[] CLAMP = new byte[1536];

    static {
        for (int i = 0; i < CLAMP.length; i++) {
            CLAMP[i] = (byte) Math.max(0, Math.min(255, i - CLAMP_OFF));
        }
    }

    // Geometry tables for the current source/destination size: one source column is mapped per
    // destination column, so X resampling is a lookup with no accumulation pass.
    // Rebuilt only when the sizes or the smoothing flag change.
    private int srcW = -1;
    private int srcH = -1;
    private int dstW = -1;
    private int dstH = -1;
    private boolean smooth;
    private int[] xs = new int[0];
    private int[] xs1 = new int[0];
    private int[] xw = new int[0];
    private int[] cxs = new int[0];
    private int[] row = new int[0];
    private int[] lum = new int[0];
    private byte[] rowBytes = new byte[0];

    // Coefficient tables for the current (color space, range), keyed so we pay the floating-point once
    // and the per-pixel math is integer adds.
    private int tableKey = -1;
    private final int[] yTab = new int[256];
    private final int[] rv = new int[256];
    private final int[] gu = new int[256];
    private final int[] gv = new int[256];
    private final int[] bu = new int[256];

    // Integer 16.16 coefficients: R = y16 + rv*(v-128), G = y16 - gu*(u-128) - gv*(v-128),
    // B = y16 + bu*(u-128); yTab carries the 0x8000 rounding term for the final >> 16.
    private void tables(boolean fullRange, boolean bt709) {
        // Two bits, one per flag; the -1 starting value forces the first build.
        int key = (fullRange ? 1 : 0) | (bt709 ? 2 : 0);
        if (key == tableKey) return;
        tableKey = key;

        double kr = bt709 ? 0.2126 : 0.299;
        double kb = bt709 ? 0.0722 : 0.114;
        double kg = 1.0 - kr - kb;
        double ys = fullRange ? 1.0 : 255.0 / 219.0;
        double cs = fullRange ? 1.0 : 255.0 / 224.0;

        for (int i = 0; i < 256; i++) {
            double y = fullRange ? i : i - 16;
            double c = i - 128;
            // The +32768 makes the later >>16 round to nearest instead of truncating.
            yTab[i] = (int) Math.round(y * ys * 65536.0) + 32768;
            // Full-range BT.601 at v=200: 72*2*0.701*65536 ≈ 6,615,000, which is +100.9 red in
            // 16.16.
            rv[i] = (int) Math.round(c * cs * 2.0 * (1.0 - kr) * 65536.0);
            bu[i] = (int) Math.round(c * cs * 2.0 * (1.0 - kb) * 65536.0);
            gu[i] = (int) Math.round(c * cs * 2.0 * (1.0 - kb) * kb / kg * 65536.0);
            gv[i] = (int) Math.round(c * cs * 2.0 * (1.0 - kr) * kr / kg * 65536.0);
        }
    }

    private void geometry(int sw, int sh, int dw, int dh, boolean bilinear) {
        if (sw == srcW && sh == srcH && dw == dstW && dh == dstH && bilinear == smooth) return;
        srcW = sw;
        srcH = sh;
        dstW = dw;
        dstH = dh;
        smooth = bilinear;
        // Fresh arrays sized to dw, so every per-row buffer fits the destination width exactly.
        xs = new int[dw];
        xs1 = new int[dw];
        xw = new int[dw];
        cxs = new int[dw];
        row = new int[dw];
        lum = new int[dw];
        rowBytes = new byte[dw * 4];
        for (int x = 0; x < dw; x++) {
            // Smoothed scaling samples at pixel centers with a 16.16 fraction; otherwise plain
            // nearest mapping.
            long fx = bilinear && dw != sw ? ((long) x * 2 + 1) * sw * 65536L / (2L * dw) - 32768L
                    : (long) x * sw / dw * 65536L;
            if (fx < 0) fx = 0;
            int ix = (int) (fx >> 16);
            // Zeroing the fraction at the last column makes the right-hand tap repeat it, never
            // index sw.
            if (ix >= sw - 1) { ix = sw - 1; fx = (long) ix << 16; }
            xs[x] = ix;
            xs1[x] = Math.min(sw - 1, ix + 1);
            // The top 8 bits of the 16-bit fraction give a 0..255 blend weight.
            xw[x] = bilinear ? (int) ((fx >> 8) & 0xff) : 0;
            // Nearest chroma column: sx>>1 equals mapping onto the chroma plane's own width for
            // even sizes, and never steps past it for odd ones.
            cxs[x] = Math.min(sw / 2 - 1, (int) (((long) x * sw / dw) >> 1));
        }
    }

    public void convert(byte[] y, byte[] u, byte[] v,
                        int yOff, int cOff, int yStride, int cStride,
                        int srcWidth, int srcHeight,
                        boolean fullRange, boolean bt709,
                        ByteBuffer out, PixelFormat format,
                        int dstWidth, int dstHeight, boolean smooth) {
        convertRows(y, u, v, yOff, cOff, yStride, cStride, srcWidth, srcHeight,
                fullRange, bt709, out, format, dstWidth, dstHeight, smooth, 0, dstHeight);
    }

    // Converts destination rows [rowFrom, rowTo) only, so a frame can be split into bands.
    // The whole-frame convert() is the rowFrom=0,rowTo=height case. YUV420P and NV12 are planar
    // output, not interleavable by row range, so they are produced whole and only by the range
    // that starts at row 0.
    public void convertRows(byte[] y, byte[] u, byte[] v,
                        int yOff, int cOff, int yStride, int cStride,
                        int srcWidth, int srcHeight,
                        boolean fullRange, boolean bt709,
                        ByteBuffer out, PixelFormat format,
                        int dstWidth, int dstHeight, boolean smooth, int rowFrom, int rowTo) {
        geometry(srcWidth, srcHeight, dstWidth, dstHeight, smooth);

        if (format == PixelFormat.YUV420P || format == PixelFormat.NV12) {
            // Later bands return without writing anything, so the band starting at row 0 must be
            // run for these formats.
            if (rowFrom == 0) planar(y, u, v, yOff, cOff, yStride, cStride, out, format);
            return;
        }

        tables(fullRange, bt709);

        int bpp = format.bytesPerPixel();
        boolean redLow = format == PixelFormat.RGBA || format == PixelFormat.ABGR || format == PixelFormat.RGB24;
        // duplicate() gives the int view its own position, so the caller's buffer position is
        // untouched. Little-endian RGBA stores the int A|B|G|R as R,G,B,A; BGRA stores A|R|G|B as
        // B,G,R,A; big-endian ABGR and ARGB store the int in its written order.
        IntBuffer ib = bpp == 4
                ? out.duplicate().order(format == PixelFormat.RGBA || format == PixelFormat.BGRA
                ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).asIntBuffer()
                : null;
        boolean same = srcWidth == dstWidth && srcHeight == dstHeight;

        // Hoisted local views of the member arrays for the per-pixel loops.
        int[] yt = yTab, rt = rv, gut = gu, gvt = gv, bt = bu;
        byte[] cl = CLAMP;
        int[] lr = lum, r = row;
        byte[] rb = rowBytes;
        int w = dstWidth;

        for (int dy = rowFrom; dy < rowTo; dy++) {
            int cy;
            if (same) {
                // 1:1: luma maps straight across, chroma is x/2 (it is half the width).
                int o = yOff + dy * yStride;
                for (int dx = 0; dx < w; dx++) lr[dx] = y[o + dx] & 0xff;
                // Assumes 4:2:0 chroma: each chroma row and column covers two luma rows and
                // columns.
                cy = dy >> 1;
            } else {
                // Luma: horizontal taps precomputed for this size, vertical blend by the row's 8-bit weight.
                long fy = smooth && dstHeight != srcHeight
                        ? ((long) dy * 2 + 1) * srcHeight * 65536L / (2L * dstHeight) - 32768L
                        : (long) dy * srcHeight / dstHeight * 65536L;
                if (fy < 0) fy = 0;
                int iy = (int) (fy >> 16);
                int wy = (int) ((fy >> 8) & 0xff);
                // At the last source row the weight is forced to 0 and r1 stays on that row, so
                // nothing past it is read.
                if (iy >= srcHeight - 1) {
                    iy = srcHeight - 1;
                    wy = 0;
                }
                int r0 = yOff + iy * yStride;
                int r1 = iy + 1 < srcHeight ? r0 + yStride : r0;
                if (smooth) {
                    int[] xa = xs, xb = xs1, xwt = xw;
                    for (int dx = 0; dx < w; dx++) {
                        int ix = xa[dx], ix1 = xb[dx], wx = xwt[dx];
                        int a = y[r0 + ix] & 0xff, b = y[r0 + ix1] & 0xff;
                        int c = y[r1 + ix] & 0xff, d = y[r1 + ix1] & 0xff;
                        // Blends in 8.8 fixed point: a=100, b=200, wx=128 gives 38400, which is
                        // 150.0.
                        int top = (a << 8) + (b - a) * wx;
                        int bot = (c << 8) + (d - c) * wx;
                        // The vertical blend lifts the result to 16.16; +0x8000 rounds before
                        // dropping the fraction.
                        lr[dx] = ((top << 8) + (bot - top) * wy + 0x8000) >> 16;
                    }
                } else {
                    int[] xa = xs;
                    for (int dx = 0; dx < w; dx++) lr[dx] = y[r0 + xa[dx]] & 0xff;
                }
                // Chroma rows always use nearest mapping, even when luma is smoothed.
                cy = Math.min(srcHeight / 2 - 1, (int) (((long) dy * srcHeight / dstHeight) >> 1));
            }

            int cr = cOff + cy * cStride;
            int[] cx = cxs;

            if (bpp == 4) {
                for (int dx = 0; dx < w; dx++) {
                    int ci = cr + (same ? dx >> 1 : cx[dx]);
                    int uu = u[ci] & 0xff, vv = v[ci] & 0xff;
                    int yy = yt[lr[dx]];
                    // "+" binds tighter than ">>", so the whole sum is shifted before the clamp
                    // offset is added.
                    int rr = cl[(yy + rt[vv] >> 16) + CLAMP_OFF] & 0xff;
                    int gg = cl[(yy - gut[uu] - gvt[vv] >> 16) + CLAMP_OFF] & 0xff;
                    int bb = cl[(yy + bt[uu] >> 16) + CLAMP_OFF] & 0xff;
                    r[dx] = redLow
                            ? 0xff000000 | (bb << 16) | (gg << 8) | rr
                            : 0xff000000 | (rr << 16) | (gg << 8) | bb;
                }
                // Rows go to absolute offsets, so each row range fills its own slice of the
                // output.
                ib.position(dy * w);
                ib.put(r, 0, w);
            } else if (bpp == 3) {
                for (int dx = 0; dx < w; dx++) {
                    int ci = cr + (same ? dx >> 1 : cx[dx]);
                    int uu = u[ci] & 0xff, vv = v[ci] & 0xff;
                    int yy = yt[lr[dx]];
                    byte rr = cl[(yy + rt[vv] >> 16) + CLAMP_OFF];
                    byte gg = cl[(yy - gut[uu] - gvt[vv] >> 16) + CLAMP_OFF];
                    byte bb = cl[(yy + bt[uu] >> 16) + CLAMP_OFF];
                    int o = dx * 3;
                    // RGB24 gets R,G,B; other 3-byte formats get B,G,R.
                    rb[o] = redLow ? rr : bb;
                    rb[o + 1] = gg;
                    rb[o + 2] = redLow ? bb : rr;
                }
                out.put(dy * w * 3, rb, 0, w * 3);
            } else {
                for (int dx = 0; dx < w; dx++) {
                    // Grey output is the range-expanded luma only; chroma is not read.
                    rb[dx] = cl[(yt[lr[dx]] >> 16) + CLAMP_OFF];
                }
                out.put(dy * w, rb, 0, w);
            }
        }
    }

    // Rescales the planes into YUV420P (Y, U, V planes) or NV12 (Y plane, interleaved UV) with
    // nearest mapping, keeping chroma aligned with luma.
    private void planar(byte[] y, byte[] u, byte[] v, int yOff, int cOff, int yStride, int cStride,
                        ByteBuffer out, PixelFormat format) {
        int w = dstW, h = dstH;
        if (rowBytes.length < w) rowBytes = new byte[w * 4];

        for (int dy = 0; dy < h; dy++) {
            // Luma uses the columns from the shared geometry tables with nearest row mapping; it
            // is never blended.
            int r = yOff + (int) ((long) dy * srcH / h) * yStride;
            for (int dx = 0; dx < w; dx++) {
                rowBytes[dx] = y[r + xs[dx]];
            }
            out.put(dy * w, rowBytes, 0, w);
        }

        // Odd destination sizes floor the chroma plane, so the last luma column or row has no
        // chroma of its own.
        int cw = w / 2, ch = h / 2;
        // Layout: the Y plane fills w*h bytes. For YUV420P, U then V follow, each cw*ch. For NV12,
        // one interleaved UV plane of cw*ch pairs follows.
        int base = w * h;

        for (int dy = 0; dy < ch; dy++) {
            // The clamp keeps odd source heights from reading past the last chroma row.
            int r = cOff + Math.min(srcH / 2 - 1, (int) ((long) dy * srcH / h)) * cStride;
            if (format == PixelFormat.NV12) {
                for (int dx = 0; dx < cw; dx++) {
                    int sx = Math.min(srcW / 2 - 1, (int) ((long) dx * srcW / w));
                    rowBytes[2 * dx] = u[r + sx];
                    rowBytes[2 * dx + 1] = v[r + sx];
                }
                out.put(base + dy * cw * 2, rowBytes, 0, cw * 2);
            } else {
                for (int dx = 0; dx < cw; dx++) rowBytes[dx] = u[r + Math.min(srcW / 2 - 1, (int) ((long) dx * srcW / w))];
                out.put(base + dy * cw, rowBytes, 0, cw);
                for (int dx = 0; dx < cw; dx++) rowBytes[dx] = v[r + Math.min(srcW / 2 - 1, (int) ((long) dx * srcW / w))];
                out.put(base + cw * ch + dy * cw, rowBytes, 0, cw);
            }
        }
    }
}
