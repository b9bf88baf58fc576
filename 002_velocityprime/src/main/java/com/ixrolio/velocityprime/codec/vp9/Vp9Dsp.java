/*
 * Predicts, inverse-transforms, deblocks and motion-compensates 8-bit pixel blocks stored in byte
 * arrays addressed by an offset and a row stride. intraPred fills a square from left and top
 * neighbour values. itxfmAdd runs a two-pass inverse transform over a short coefficient block and
 * adds the rounded residual onto the destination with clipping to 0..255. The static lf8, lf16 and
 * lfMix2 smooth across block edges in place. mc copies or sub-pixel filters a reference block into
 * the destination, optionally averaging with what is already there. The instance methods share
 * scratch arrays held in fields, so calls on one instance must not overlap.
 */
package com.ixrolio.velocityprime.codec.vp9;

import java.util.Arrays;

/**
 * Only the intra, transform and motion-compensation entry points are instance methods, because
 * they reuse the scratch fields below; the loop filters keep no state and are static.
 */
final class Vp9Dsp {

    /**
     * Mode numbers are the case labels of intraPred; 3 to 8 are the directional modes, which reach
     * directional4 or directional, and any other unlisted value ends in an
     * IllegalArgumentException there.
     */
    static final int VERT = 0, HOR = 1, DC = 2, DIAG_DOWN_LEFT = 3, DIAG_DOWN_RIGHT = 4,
            VERT_RIGHT = 5, HOR_DOWN = 6, VERT_LEFT = 7, HOR_UP = 8, TM = 9,
            LEFT_DC = 10, TOP_DC = 11, DC_128 = 12, DC_127 = 13, DC_129 = 14;

    /**
     * Values 0 to 2 index the first dimension of FILTERS; FILTER_BILINEAR has no slot there and is
     * handled by bilin instead.
     */
    static final int FILTER_SMOOTH = 0, FILTER_REGULAR = 1, FILTER_SHARP = 2, FILTER_BILINEAR = 3;
    /**
     * Indexed as [filter][sub-pixel phase 0..15][tap 0..7]; mc uses mx or my directly as the
     * phase.
     */
    static final int[][][] FILTERS = new int[3][16][8];
    static {
        // source table is stored as regular, sharp, smooth
        int[] order = {FILTER_REGULAR, FILTER_SHARP, FILTER_SMOOTH};
        // Reads 3 groups of 128 entries from SUBPEL_SRC, group f starting at f * 128, and stores
        // group f under filter id order[f], so group 0 lands in FILTER_REGULAR, group 1 in
        // FILTER_SHARP and group 2 in FILTER_SMOOTH.
        for (int f = 0; f < 3; f++)
            for (int p = 0; p < 16; p++)
                for (int t = 0; t < 8; t++)
                    FILTERS[order[f]][p][t] = Vp9Tables.SUBPEL_SRC[f * 128 + p * 8 + t];
    }

    /**
     * Saturates to the unsigned 8-bit pixel range, e.g. -5 gives 0 and 300 gives 255.
     */
    private static int clip(int x) {
        return x < 0 ? 0 : Math.min(x, 255);
    }

    /**
     * Masks the signed Java byte back to 0..255, so a stored (byte) 200 reads as 200 rather than
     * -56.
     */
    private static int px(byte[] buf, int pos) {
        return buf[pos] & 0xff;
    }

    /**
     * Fills an n by n square row by row; val is narrowed to a byte, so callers pass values already
     * in 0..255.
     */
    private static void fill(byte[] d, int off, int stride, int n, int val) {
        byte b = (byte) val;
        for (int y = 0; y < n; y++) Arrays.fill(d, off + y * stride, off + y * stride + n, b);
    }

    /**
     * Builds an n by n prediction where n = 4 << tx (tx 0..3 gives 4, 8, 16, 32). left holds the
     * column neighbours stored bottom to top for most modes (left[n - 1] sits beside row 0, as HOR
     * and TM show), and top holds the row above starting at top[t], with top[t - 1] as the corner
     * pixel read by TM and some directional modes. The 4x4 DIAG_DOWN_LEFT reads up to top[t + 7],
     * so top needs 8 valid entries there.
     */
    void intraPred(int tx, int mode, byte[] d, int off, int stride, int[] left, int[] top, int t) {
        int n = 4 << tx;
        switch (mode) {
            case DC: {
                // Sums 2n neighbours with n as the rounding term and shifts by tx + 3, which
                // divides by 2n; for tx 0 with all neighbours 100, (4 + 800) >> 3 = 100.
                int s = n;
                for (int i = 0; i < n; i++) s += left[i] + top[t + i];
                fill(d, off, stride, n, s >> (tx + 3));
                break;
            }
            case LEFT_DC: {
                // Half the count, n >> 1, rounds a sum of only n values, and the shift tx + 2
                // divides by n.
                int s = n >> 1;
                for (int i = 0; i < n; i++) s += left[i];
                fill(d, off, stride, n, s >> (tx + 2));
                break;
            }
            case TOP_DC: {
                int s = n >> 1;
                for (int i = 0; i < n; i++) s += top[t + i];
                fill(d, off, stride, n, s >> (tx + 2));
                break;
            }
            // The three constant modes fill with a fixed value and read no neighbours at all.
            case DC_128:
                fill(d, off, stride, n, 128);
                break;
            case DC_127:
                fill(d, off, stride, n, 127);
                break;
            case DC_129:
                fill(d, off, stride, n, 129);
                break;
            case HOR:
                // Row y copies left[n - 1 - y] across its width, which is why left is read back to
                // front.
                for (int y = 0; y < n; y++)
                    Arrays.fill(d, off + y * stride, off + y * stride + n, (byte) left[n - 1 - y]);
                break;
            case VERT:
                for (int y = 0; y < n; y++)
                    for (int x = 0; x < n; x++) d[off + y * stride + x] = (byte) top[t + x];
                break;
            case TM: {
                // Each pixel is top + left - corner, clipped; with top 200, left 100 and corner 20
                // the raw 280 saturates to 255, and with corner 50 it stays 250.
                int tl = top[t - 1];
                for (int y = 0; y < n; y++) {
                    int lm = left[n - 1 - y] - tl;
                    for (int x = 0; x < n; x++) d[off + y * stride + x] = (byte) clip(top[t + x] + lm);
                }
                break;
            }
            default:
                // Only the 4x4 case has its own unrolled code; larger sizes share the loop-based
                // version, which works on n top values only.
                if (n == 4) directional4(mode, d, off, stride, left, top, t);
                else directional(mode, n, d, off, stride, left, top, t);
                break;
        }
    }

    /**
     * x is the column and y the row, so callers write their tables as (x, y) pairs.
     */
    private static void put(byte[] d, int off, int stride, int x, int y, int val) {
        d[off + x + y * stride] = (byte) val;
    }

    /**
     * Writes each 4x4 pixel explicitly; pixels on one diagonal of the chosen direction share one
     * filtered value, computed once and stored in several places.
     */
    private static void directional4(int mode, byte[] d, int o, int s,
                                     int[] left, int[] top, int t) {
        switch (mode) {
            // Pixels with equal x + y get the same 3-tap smoothed top value, stepping one top
            // sample per diagonal; the bottom-right corner takes a7 unfiltered.
            case DIAG_DOWN_LEFT: {
                int a0 = top[t], a1 = top[t + 1], a2 = top[t + 2], a3 = top[t + 3];
                int a4 = top[t + 4], a5 = top[t + 5], a6 = top[t + 6], a7 = top[t + 7];
                put(d, o, s, 0, 0, (a0 + a1 * 2 + a2 + 2) >> 2);
                int v1 = (a1 + a2 * 2 + a3 + 2) >> 2;
                put(d, o, s, 1, 0, v1); put(d, o, s, 0, 1, v1);
                int v2 = (a2 + a3 * 2 + a4 + 2) >> 2;
                put(d, o, s, 2, 0, v2); put(d, o, s, 1, 1, v2); put(d, o, s, 0, 2, v2);
                int v3 = (a3 + a4 * 2 + a5 + 2) >> 2;
                put(d, o, s, 3, 0, v3); put(d, o, s, 2, 1, v3); put(d, o, s, 1, 2, v3); put(d, o, s, 0, 3, v3);
                int v4 = (a4 + a5 * 2 + a6 + 2) >> 2;
                put(d, o, s, 3, 1, v4); put(d, o, s, 2, 2, v4); put(d, o, s, 1, 3, v4);
                int v5 = (a5 + a6 * 2 + a7 + 2) >> 2;
                put(d, o, s, 3, 2, v5); put(d, o, s, 2, 3, v5);
                put(d, o, s, 3, 3, a7);
                break;
            }
            // Pixels with equal x - y share a value; the main diagonal is centred on the corner
            // tl, lower-left diagonals are built from left and upper-right ones from top.
            case DIAG_DOWN_RIGHT: {
                int tl = top[t - 1], a0 = top[t], a1 = top[t + 1], a2 = top[t + 2], a3 = top[t + 3];
                int l0 = left[3], l1 = left[2], l2 = left[1], l3 = left[0];
                put(d, o, s, 0, 3, (l1 + l2 * 2 + l3 + 2) >> 2);
                int v1 = (l0 + l1 * 2 + l2 + 2) >> 2;
                put(d, o, s, 0, 2, v1); put(d, o, s, 1, 3, v1);
                int v2 = (tl + l0 * 2 + l1 + 2) >> 2;
                put(d, o, s, 0, 1, v2); put(d, o, s, 1, 2, v2); put(d, o, s, 2, 3, v2);
                int v3 = (l0 + tl * 2 + a0 + 2) >> 2;
                put(d, o, s, 0, 0, v3); put(d, o, s, 1, 1, v3); put(d, o, s, 2, 2, v3); put(d, o, s, 3, 3, v3);
                int v4 = (tl + a0 * 2 + a1 + 2) >> 2;
                put(d, o, s, 1, 0, v4); put(d, o, s, 2, 1, v4); put(d, o, s, 3, 2, v4);
                int v5 = (a0 + a1 * 2 + a2 + 2) >> 2;
                put(d, o, s, 2, 0, v5); put(d, o, s, 3, 1, v5);
                put(d, o, s, 3, 0, (a1 + a2 * 2 + a3 + 2) >> 2);
                break;
            }
            // Rows 0 and 2 use 2-tap averages and rows 1 and 3 use 3-tap filters, each pair of
            // rows shifting one column right; the left column of rows 2 and 3 draws from left
            // samples.
            case VERT_RIGHT: {
                int tl = top[t - 1], a0 = top[t], a1 = top[t + 1], a2 = top[t + 2], a3 = top[t + 3];
                int l0 = left[3], l1 = left[2], l2 = left[1];
                put(d, o, s, 0, 3, (l0 + l1 * 2 + l2 + 2) >> 2);
                put(d, o, s, 0, 2, (tl + l0 * 2 + l1 + 2) >> 2);
                int x = (tl + a0 + 1) >> 1;
                put(d, o, s, 0, 0, x); put(d, o, s, 1, 2, x);
                x = (l0 + tl * 2 + a0 + 2) >> 2;
                put(d, o, s, 0, 1, x); put(d, o, s, 1, 3, x);
                x = (a0 + a1 + 1) >> 1;
                put(d, o, s, 1, 0, x); put(d, o, s, 2, 2, x);
                x = (tl + a0 * 2 + a1 + 2) >> 2;
                put(d, o, s, 1, 1, x); put(d, o, s, 2, 3, x);
                x = (a1 + a2 + 1) >> 1;
                put(d, o, s, 2, 0, x); put(d, o, s, 3, 2, x);
                x = (a0 + a1 * 2 + a2 + 2) >> 2;
                put(d, o, s, 2, 1, x); put(d, o, s, 3, 3, x);
                put(d, o, s, 3, 0, (a2 + a3 + 1) >> 1);
                put(d, o, s, 3, 1, (a1 + a2 * 2 + a3 + 2) >> 2);
                break;
            }
            // Mirrors VERT_RIGHT along the diagonal: columns pair up two-tap and three-tap values
            // taken mostly from left, with only the top-right of row 0 and row 1 taken from top.
            case HOR_DOWN: {
                int l0 = left[3], l1 = left[2], l2 = left[1], l3 = left[0];
                int tl = top[t - 1], a0 = top[t], a1 = top[t + 1], a2 = top[t + 2];
                put(d, o, s, 2, 0, (tl + a0 * 2 + a1 + 2) >> 2);
                put(d, o, s, 3, 0, (a0 + a1 * 2 + a2 + 2) >> 2);
                int x = (tl + l0 + 1) >> 1;
                put(d, o, s, 0, 0, x); put(d, o, s, 2, 1, x);
                x = (a0 + tl * 2 + l0 + 2) >> 2;
                put(d, o, s, 1, 0, x); put(d, o, s, 3, 1, x);
                x = (l0 + l1 + 1) >> 1;
                put(d, o, s, 0, 1, x); put(d, o, s, 2, 2, x);
                x = (tl + l0 * 2 + l1 + 2) >> 2;
                put(d, o, s, 1, 1, x); put(d, o, s, 3, 2, x);
                x = (l1 + l2 + 1) >> 1;
                put(d, o, s, 0, 2, x); put(d, o, s, 2, 3, x);
                x = (l0 + l1 * 2 + l2 + 2) >> 2;
                put(d, o, s, 1, 2, x); put(d, o, s, 3, 3, x);
                put(d, o, s, 0, 3, (l2 + l3 + 1) >> 1);
                put(d, o, s, 1, 3, (l1 + l2 * 2 + l3 + 2) >> 2);
                break;
            }
            // Reads only top[t] to top[t + 6] and no corner; rows 0 and 2 hold 2-tap averages and
            // rows 1 and 3 hold 3-tap values shifted one sample per row pair.
            case VERT_LEFT: {
                int a0 = top[t], a1 = top[t + 1], a2 = top[t + 2], a3 = top[t + 3];
                int a4 = top[t + 4], a5 = top[t + 5], a6 = top[t + 6];
                put(d, o, s, 0, 0, (a0 + a1 + 1) >> 1);
                put(d, o, s, 0, 1, (a0 + a1 * 2 + a2 + 2) >> 2);
                int x = (a1 + a2 + 1) >> 1;
                put(d, o, s, 1, 0, x); put(d, o, s, 0, 2, x);
                x = (a1 + a2 * 2 + a3 + 2) >> 2;
                put(d, o, s, 1, 1, x); put(d, o, s, 0, 3, x);
                x = (a2 + a3 + 1) >> 1;
                put(d, o, s, 2, 0, x); put(d, o, s, 1, 2, x);
                x = (a2 + a3 * 2 + a4 + 2) >> 2;
                put(d, o, s, 2, 1, x); put(d, o, s, 1, 3, x);
                x = (a3 + a4 + 1) >> 1;
                put(d, o, s, 3, 0, x); put(d, o, s, 2, 2, x);
                x = (a3 + a4 * 2 + a5 + 2) >> 2;
                put(d, o, s, 3, 1, x); put(d, o, s, 2, 3, x);
                put(d, o, s, 3, 2, (a4 + a5 + 1) >> 1);
                put(d, o, s, 3, 3, (a4 + a5 * 2 + a6 + 2) >> 2);
                break;
            }
            // Uses left in ascending index order; once the filtered values run out, every
            // remaining pixel in the lower right takes l3 unchanged.
            case HOR_UP: {
                int l0 = left[0], l1 = left[1], l2 = left[2], l3 = left[3];
                put(d, o, s, 0, 0, (l0 + l1 + 1) >> 1);
                put(d, o, s, 1, 0, (l0 + l1 * 2 + l2 + 2) >> 2);
                int x = (l1 + l2 + 1) >> 1;
                put(d, o, s, 0, 1, x); put(d, o, s, 2, 0, x);
                x = (l1 + l2 * 2 + l3 + 2) >> 2;
                put(d, o, s, 1, 1, x); put(d, o, s, 3, 0, x);
                x = (l2 + l3 + 1) >> 1;
                put(d, o, s, 0, 2, x); put(d, o, s, 2, 1, x);
                // The 3-tap filter past the last sample counts l3 three times in place of a
                // missing fourth neighbour.
                x = (l2 + l3 * 3 + 2) >> 2;
                put(d, o, s, 1, 2, x); put(d, o, s, 3, 1, x);
                put(d, o, s, 0, 3, l3); put(d, o, s, 1, 3, l3); put(d, o, s, 2, 2, l3);
                put(d, o, s, 2, 3, l3); put(d, o, s, 3, 2, l3); put(d, o, s, 3, 3, l3);
                break;
            }
            default:
                throw new IllegalArgumentException("intra mode " + mode);
        }
    }

    /**
     * Scratch for the larger directional modes: v holds up to 128 intermediate values and vo the
     * odd-row values of the two vertical-interleaved modes; overwritten on every call.
     */
    private final int[] v = new int[128];
    private final int[] vo = new int[64];

    /**
     * Precomputes the distinct values along the prediction direction into v (and vo), then copies
     * each row as a shifted window of that array, so each output row costs one pass over n values.
     */
    private void directional(int mode, int n, byte[] d, int o, int s,
                             int[] left, int[] top, int t) {
        int[] v = this.v;
        switch (mode) {
            case DIAG_DOWN_LEFT:
                // v[i] is the 3-tap smoothing of top[t + i .. t + i + 2] for i below n - 2.
                for (int i = 0; i < n - 2; i++) v[i] = (top[t + i] + top[t + i + 1] * 2 + top[t + i + 2] + 2) >> 2;
                // At the end the missing right neighbour is replaced by a repeat of top[t + n -
                // 1], weighting it three times.
                v[n - 2] = (top[t + n - 2] + top[t + n - 1] * 3 + 2) >> 2;
                byte last = (byte) top[t + n - 1];
                for (int j = 0; j < n; j++) {
                    int row = o + j * s;
                    // Row j starts j values into v; the last j + 1 pixels of the row are past the
                    // filtered values and take the raw last top sample.
                    for (int x = 0; x < n - 1 - j; x++) d[row + x] = (byte) v[j + x];
                    for (int x = n - 1 - j; x < n; x++) d[row + x] = last;
                }
                break;
            // Lays out 2n - 1 values in v: filtered left at 0..n - 3, two corner-mixed values at n
            // - 2 and n - 1, a corner-centred one at n, and filtered top from n + 1 on.
            case DIAG_DOWN_RIGHT: {
                int tl = top[t - 1];
                for (int i = 0; i < n - 2; i++) {
                    v[i] = (left[i] + left[i + 1] * 2 + left[i + 2] + 2) >> 2;
                    v[n + 1 + i] = (top[t + i] + top[t + i + 1] * 2 + top[t + i + 2] + 2) >> 2;
                }
                v[n - 2] = (left[n - 2] + left[n - 1] * 2 + tl + 2) >> 2;
                v[n - 1] = (left[n - 1] + tl * 2 + top[t] + 2) >> 2;
                v[n] = (tl + top[t] * 2 + top[t + 1] + 2) >> 2;
                for (int j = 0; j < n; j++) {
                    // Row j starts at v[n - 1 - j], so each row below starts one value further
                    // toward the left-derived part; row 0 starts at the value centred on left[n -
                    // 1], tl and top[t].
                    int row = o + j * s, src = n - 1 - j;
                    for (int x = 0; x < n; x++) d[row + x] = (byte) v[src + x];
                }
                break;
            }
            // Works in row pairs of h = n / 2: ve feeds even rows and vo odd rows, the
            // left-derived values fill the low indices and top-derived ones start at index h.
            case VERT_RIGHT: {
                int[] ve = v, vo = this.vo;
                int h = n / 2, tl = top[t - 1];
                for (int i = 0; i < h - 2; i++) {
                    vo[i] = (left[i * 2 + 3] + left[i * 2 + 2] * 2 + left[i * 2 + 1] + 2) >> 2;
                    ve[i] = (left[i * 2 + 4] + left[i * 2 + 3] * 2 + left[i * 2 + 2] + 2) >> 2;
                }
                vo[h - 2] = (left[n - 1] + left[n - 2] * 2 + left[n - 3] + 2) >> 2;
                ve[h - 2] = (tl + left[n - 1] * 2 + left[n - 2] + 2) >> 2;
                ve[h - 1] = (tl + top[t] + 1) >> 1;
                vo[h - 1] = (left[n - 1] + tl * 2 + top[t] + 2) >> 2;
                // At i = 0 the 3-tap filter reaches top[t - 1], the corner, so corner and top join
                // smoothly; the largest index written is h + n - 2, 46 for n = 32, within the 64
                // of vo.
                for (int i = 0; i < n - 1; i++) {
                    ve[h + i] = (top[t + i] + top[t + i + 1] + 1) >> 1;
                    vo[h + i] = (top[t + i - 1] + top[t + i] * 2 + top[t + i + 1] + 2) >> 2;
                }
                for (int j = 0; j < h; j++) {
                    // Pair j starts at index h - 1 - j, moving one value toward the left-derived
                    // entries per two rows.
                    int r0 = o + j * 2 * s, r1 = r0 + s, src = h - 1 - j;
                    for (int x = 0; x < n; x++) {
                        d[r0 + x] = (byte) ve[src + x];
                        d[r1 + x] = (byte) vo[src + x];
                    }
                }
                break;
            }
            // Interleaves two values per left sample into v (2-tap average then 3-tap), places
            // corner-mixed values at 2n - 4 to 2n - 1 and filtered top from 2n on, where i = 0
            // reads the corner top[t - 1].
            case HOR_DOWN: {
                int tl = top[t - 1];
                for (int i = 0; i < n - 2; i++) {
                    v[i * 2] = (left[i + 1] + left[i] + 1) >> 1;
                    v[i * 2 + 1] = (left[i + 2] + left[i + 1] * 2 + left[i] + 2) >> 2;
                    v[n * 2 + i] = (top[t + i - 1] + top[t + i] * 2 + top[t + i + 1] + 2) >> 2;
                }
                v[n * 2 - 2] = (tl + left[n - 1] + 1) >> 1;
                v[n * 2 - 4] = (left[n - 1] + left[n - 2] + 1) >> 1;
                v[n * 2 - 1] = (top[t] + tl * 2 + left[n - 1] + 2) >> 2;
                v[n * 2 - 3] = (tl + left[n - 1] * 2 + left[n - 2] + 2) >> 2;
                for (int j = 0; j < n; j++) {
                    // Row j starts at 2n - 2 - 2j, stepping two entries back per row because each
                    // left sample contributed two values; for n = 8 row 0 starts at 14 and row 7
                    // at 0.
                    int row = o + j * s, src = n * 2 - 2 - j * 2;
                    for (int x = 0; x < n; x++) d[row + x] = (byte) v[src + x];
                }
                break;
            }
            // ve holds 2-tap and vo 3-tap smoothed top values; index n - 2 repeats the last top
            // sample in place of a missing neighbour.
            case VERT_LEFT: {
                int[] ve = v, vo = this.vo;
                for (int i = 0; i < n - 2; i++) {
                    ve[i] = (top[t + i] + top[t + i + 1] + 1) >> 1;
                    vo[i] = (top[t + i] + top[t + i + 1] * 2 + top[t + i + 2] + 2) >> 2;
                }
                ve[n - 2] = (top[t + n - 2] + top[t + n - 1] + 1) >> 1;
                vo[n - 2] = (top[t + n - 2] + top[t + n - 1] * 3 + 2) >> 2;
                byte lastv = (byte) top[t + n - 1];
                for (int j = 0; j < n / 2; j++) {
                    int r0 = o + j * 2 * s, r1 = r0 + s;
                    for (int x = 0; x < n - j - 1; x++) {
                        d[r0 + x] = (byte) ve[j + x];
                        d[r1 + x] = (byte) vo[j + x];
                    }
                    // Past n - j - 1 columns the filtered values are used up, so the tail of both
                    // rows of pair j takes the raw last top sample.
                    for (int x = n - j - 1; x < n; x++) { d[r0 + x] = lastv; d[r1 + x] = lastv; }
                }
                break;
            }
            // Interleaves 2-tap and 3-tap values from left into v[0 .. 2n - 3], two per left
            // sample, with the last 3-tap value repeating left[n - 1].
            case HOR_UP: {
                for (int i = 0; i < n - 2; i++) {
                    v[i * 2] = (left[i] + left[i + 1] + 1) >> 1;
                    v[i * 2 + 1] = (left[i] + left[i + 1] * 2 + left[i + 2] + 2) >> 2;
                }
                v[n * 2 - 4] = (left[n - 2] + left[n - 1] + 1) >> 1;
                v[n * 2 - 3] = (left[n - 2] + left[n - 1] * 3 + 2) >> 2;
                // The upper half of the rows fits fully inside v, each row starting two entries
                // further on.
                for (int j = 0; j < n / 2; j++) {
                    int row = o + j * s;
                    for (int x = 0; x < n; x++) d[row + x] = (byte) v[j * 2 + x];
                }
                byte lastv = (byte) left[n - 1];
                // In the lower half only k = 2n - 2 - 2j values remain for row j; for n = 8, row 4
                // takes 6 from v and 2 copies of left[7], and row 7 is all left[7].
                for (int j = n / 2; j < n; j++) {
                    int row = o + j * s, k = n * 2 - 2 - j * 2;
                    for (int x = 0; x < k; x++) d[row + x] = (byte) v[j * 2 + x];
                    for (int x = k; x < n; x++) d[row + x] = lastv;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("intra mode " + mode);
        }
    }

    /**
     * Adds the inverse transform of block[b ..] to the sz by sz destination square and leaves
     * those coefficients zeroed. type picks DCT or ADST for each of the two passes; tx 4 uses the
     * Walsh-Hadamard path with no final rounding shift.
     */
    void itxfmAdd(int tx, int type, byte[] d, int off, int stride, short[] block, int b, int eob) {
        // tx 4 is the lossless 4x4 Walsh-Hadamard transform
        if (tx == 4) {
            transform(4, 4, 4, 0, d, off, stride, block, b);
            return;
        }
        // Final right shift per size: 4 for 4x4, 5 for 8x8 and 6 for both 16x16 and 32x32.
        int sz = 4 << tx, bits = tx == 0 ? 4 : (tx == 1 ? 5 : 6);
        // Only the DCT exists for 32-point transforms in oneD, so the type is forced to 0 here.
        if (tx == 3) type = 0;
        // a selects the kind of the first pass and c of the second: 1 means ADST and 0 DCT, so
        // type 3 makes both passes ADST.
        int a = (type == 1 || type == 3) ? 1 : 0;
        int c = (type == 2 || type == 3) ? 1 : 0;
        // DC-only shortcut
        if (type == 0 && eob == 1) {
            // With only the first coefficient in play the output is flat, so both passes collapse
            // to two Q14 scalings; for a coefficient of 64, (64 * 11585 + 8192) >> 14 = 45, then
            // 45 gives 32, and at tx 0 add is (32 + 8) >> 4 = 2.
            int t = ((block[b] * 11585 + 8192) >> 14) * 11585 + 8192 >> 14;
            // Clears only this one entry, since with eob 1 no other coefficient of the block is
            // set by the caller.
            block[b] = 0;
            int add = (t + (1 << (bits - 1))) >> bits;
            for (int j = 0; j < sz; j++) {
                int row = off + j * stride;
                for (int i = 0; i < sz; i++)
                    d[row + i] = (byte) clip((d[row + i] & 0xff) + add);
            }
            return;
        }
        transform(sz, a, c, bits, d, off, stride, block, b);
    }

    /**
     * tmp holds the transposed first-pass result for up to 32 x 32 values, and out one 1-D result
     * of up to 32 values.
     */
    private final short[] tmp = new short[1024];
    private final int[] out = new int[32];

    /**
     * Runs the first 1-D pass on each strided group of block, storing group i as row i of tmp,
     * then runs the second pass on tmp with stride sz, so the two passes work in crossed
     * directions.
     */
    private void transform(int sz, int a, int c, int bits, byte[] d, int off, int stride,
                           short[] block, int b) {
        short[] tmp = this.tmp;
        int[] out = this.out;
        for (int i = 0; i < sz; i++) {
            // Group i is block[b + i], block[b + i + sz], and so on; each result is narrowed to 16
            // bits on the way into tmp.
            oneD(sz, a, block, b + i, sz, out, 0);
            for (int k = 0; k < sz; k++) tmp[i * sz + k] = (short) out[k];
        }
        // Cleared after the first pass has consumed the coefficients, so the caller gets back a
        // zeroed block ready for reuse.
        Arrays.fill(block, b, b + sz * sz, (short) 0);
        for (int i = 0; i < sz; i++) {
            // Output j of second-pass group i lands at column i of row j in the destination.
            oneD(sz, c, tmp, i, sz, out, 1);
            for (int j = 0; j < sz; j++) {
                // The second-pass value is also narrowed to 16 bits before the rounding shift.
                int o = (short) out[j];
                // Rounds to nearest by adding half of 1 << bits; with bits 4 a value of 40 gives
                // 3, and bits 0 (the WHT path) adds the value as it is.
                int r = bits != 0 ? (o + (1 << (bits - 1))) >> bits : o;
                int p = off + j * stride + i;
                d[p] = (byte) clip((d[p] & 0xff) + r);
            }
        }
    }

    /**
     * Dispatches one 1-D inverse transform: kind 4 is the Walsh-Hadamard, kind 0 the DCT and any
     * other kind the ADST, except that size 32 always runs the DCT.
     */
    private void oneD(int sz, int kind, short[] in, int o, int s, int[] out, int pass) {
        if (kind == 4) {
            iwht4(in, o, s, out, pass);
            return;
        }
        switch (sz) {
            case 4: if (kind == 0) idct4(in, o, s, out); else iadst4(in, o, s, out); break;
            case 8: if (kind == 0) idct8(in, o, s, out); else iadst8(in, o, s, out); break;
            case 16: if (kind == 0) idct16(in, o, s, out); else iadst16(in, o, s, out); break;
            default: idct32(in, o, s, out); break;
        }
    }

    /**
     * Even inputs form a sum and difference scaled by 11585, odd inputs a rotation by the
     * 6270/15137 pair; each product is rounded back by adding 8192 and shifting 14.
     */
    private static void idct4(short[] in, int o, int s, int[] out) {
        int i0 = in[o], i1 = in[o + s], i2 = in[o + 2 * s], i3 = in[o + 3 * s];
        int t0 = ((i0 + i2) * 11585 + 8192) >> 14;
        int t1 = ((i0 - i2) * 11585 + 8192) >> 14;
        int t2 = (i1 * 6270 - i3 * 15137 + 8192) >> 14;
        int t3 = (i1 * 15137 + i3 * 6270 + 8192) >> 14;
        out[0] = t0 + t3;
        out[1] = t1 + t2;
        out[2] = t1 - t2;
        out[3] = t0 - t3;
    }

    /**
     * Keeps all products at full precision and rounds only once per output, so there is no
     * intermediate rounding between stages.
     */
    private static void iadst4(short[] in, int o, int s, int[] out) {
        int i0 = in[o], i1 = in[o + s], i2 = in[o + 2 * s], i3 = in[o + 3 * s];
        int t0 = 5283 * i0 + 15212 * i2 + 9929 * i3;
        int t1 = 9929 * i0 - 5283 * i2 - 15212 * i3;
        int t2 = 13377 * (i0 - i2 + i3);
        int t3 = 13377 * i1;
        out[0] = (t0 + t3 + (1 << 13)) >> 14;
        out[1] = (t1 + t3 + (1 << 13)) >> 14;
        out[2] = (t2 + (1 << 13)) >> 14;
        out[3] = (t0 + t1 - t3 + (1 << 13)) >> 14;
    }

    /**
     * Reuses the idct4 pattern on the even inputs and rotates the odd inputs in two pairs; the
     * middle odd terms t5 and t6 get one more 11585 scaling before the final butterfly.
     */
    private static void idct8(short[] in, int o, int s, int[] out) {
        int i0 = in[o], i1 = in[o + s], i2 = in[o + 2 * s], i3 = in[o + 3 * s];
        int i4 = in[o + 4 * s], i5 = in[o + 5 * s], i6 = in[o + 6 * s], i7 = in[o + 7 * s];
        int t0a = ((i0 + i4) * 11585 + 8192) >> 14;
        int t1a = ((i0 - i4) * 11585 + 8192) >> 14;
        int t2a = (i2 * 6270 - i6 * 15137 + 8192) >> 14;
        int t3a = (i2 * 15137 + i6 * 6270 + 8192) >> 14;
        int t4a = (i1 * 3196 - i7 * 16069 + 8192) >> 14;
        int t5a = (i5 * 13623 - i3 * 9102 + 8192) >> 14;
        int t6a = (i5 * 9102 + i3 * 13623 + 8192) >> 14;
        int t7a = (i1 * 16069 + i7 * 3196 + 8192) >> 14;
        int t0 = t0a + t3a, t1 = t1a + t2a, t2 = t1a - t2a, t3 = t0a - t3a;
        int t4 = t4a + t5a; t5a = t4a - t5a;
        int t7 = t7a + t6a; t6a = t7a - t6a;
        int t5 = ((t6a - t5a) * 11585 + 8192) >> 14;
        int t6 = ((t6a + t5a) * 11585 + 8192) >> 14;
        out[0] = t0 + t7; out[1] = t1 + t6; out[2] = t2 + t5; out[3] = t3 + t4;
        out[4] = t3 - t4; out[5] = t2 - t5; out[6] = t1 - t6; out[7] = t0 - t7;
    }

    /**
     * Inputs are paired from opposite ends (i7 with i0, i5 with i2, and so on), rotated, then
     * combined in stages with rounding after each; outputs 1, 3, 5 and 7 come out negated.
     */
    private static void iadst8(short[] in, int o, int s, int[] out) {
        int i0 = in[o], i1 = in[o + s], i2 = in[o + 2 * s], i3 = in[o + 3 * s];
        int i4 = in[o + 4 * s], i5 = in[o + 5 * s], i6 = in[o + 6 * s], i7 = in[o + 7 * s];
        int t0a = 16305 * i7 + 1606 * i0;
        int t1a = 1606 * i7 - 16305 * i0;
        int t2a = 14449 * i5 + 7723 * i2;
        int t3a = 7723 * i5 - 14449 * i2;
        int t4a = 10394 * i3 + 12665 * i4;
        int t5a = 12665 * i3 - 10394 * i4;
        int t6a = 4756 * i1 + 15679 * i6;
        int t7a = 15679 * i1 - 4756 * i6;
        int t0 = (t0a + t4a + 8192) >> 14, t1 = (t1a + t5a + 8192) >> 14;
        int t2 = (t2a + t6a + 8192) >> 14, t3 = (t3a + t7a + 8192) >> 14;
        int t4 = (t0a - t4a + 8192) >> 14, t5 = (t1a - t5a + 8192) >> 14;
        int t6 = (t2a - t6a + 8192) >> 14, t7 = (t3a - t7a + 8192) >> 14;
        t4a = 15137 * t4 + 6270 * t5;
        t5a = 6270 * t4 - 15137 * t5;
        t6a = 15137 * t7 - 6270 * t6;
        t7a = 6270 * t7 + 15137 * t6;
        out[0] = t0 + t2;
        out[7] = -(t1 + t3);
        t2 = t0 - t2;
        t3 = t1 - t3;
        out[1] = -((t4a + t6a + 8192) >> 14);
        out[6] = (t5a + t7a + 8192) >> 14;
        t6 = (t4a - t6a + 8192) >> 14;
        t7 = (t5a - t7a + 8192) >> 14;
        out[3] = -(((t2 + t3) * 11585 + 8192) >> 14);
        out[4] = ((t2 - t3) * 11585 + 8192) >> 14;
        out[2] = ((t6 + t7) * 11585 + 8192) >> 14;
        out[5] = -(((t6 - t7) * 11585 + 8192) >> 14);
    }

    /**
     * Copy of the strided input for the 16- and 32-point transforms, so repeated reads hit a
     * contiguous array.
     */
    private final int[] in = new int[32];

    /**
     * Stage structure of idct8 extended to 16 points: the even half follows idct8, the odd half of
     * eight inputs goes through its own rotations and butterflies, and the last step adds and
     * subtracts the two halves.
     */
    private void idct16(short[] src, int o, int s, int[] out) {
        int[] in = this.in;
        for (int k = 0; k < 16; k++) in[k] = src[o + k * s];
        final int c = 8192;
        int t0a = (in[0] + in[8]) * 11585 + c >> 14;
        int t1a = (in[0] - in[8]) * 11585 + c >> 14;
        int t2a = in[4] * 6270 - in[12] * 15137 + c >> 14;
        int t3a = in[4] * 15137 + in[12] * 6270 + c >> 14;
        int t4a = in[2] * 3196 - in[14] * 16069 + c >> 14;
        int t7a = in[2] * 16069 + in[14] * 3196 + c >> 14;
        int t5a = in[10] * 13623 - in[6] * 9102 + c >> 14;
        int t6a = in[10] * 9102 + in[6] * 13623 + c >> 14;
        int t8a = in[1] * 1606 - in[15] * 16305 + c >> 14;
        int t15a = in[1] * 16305 + in[15] * 1606 + c >> 14;
        int t9a = in[9] * 12665 - in[7] * 10394 + c >> 14;
        int t14a = in[9] * 10394 + in[7] * 12665 + c >> 14;
        int t10a = in[5] * 7723 - in[11] * 14449 + c >> 14;
        int t13a = in[5] * 14449 + in[11] * 7723 + c >> 14;
        int t11a = in[13] * 15679 - in[3] * 4756 + c >> 14;
        int t12a = in[13] * 4756 + in[3] * 15679 + c >> 14;

        int t0 = t0a + t3a, t1 = t1a + t2a, t2 = t1a - t2a, t3 = t0a - t3a;
        int t4 = t4a + t5a, t5 = t4a - t5a, t6 = t7a - t6a, t7 = t7a + t6a;
        int t8 = t8a + t9a, t9 = t8a - t9a, t10 = t11a - t10a, t11 = t11a + t10a;
        int t12 = t12a + t13a, t13 = t12a - t13a, t14 = t15a - t14a, t15 = t15a + t14a;
        t5a = (t6 - t5) * 11585 + c >> 14;
        t6a = (t6 + t5) * 11585 + c >> 14;
        t9a = t14 * 6270 - t9 * 15137 + c >> 14;
        t14a = t14 * 15137 + t9 * 6270 + c >> 14;
        // This rotation negates the whole product sum before adding the rounding term, so the
        // result rounds toward the opposite sign of the other rotations.
        t10a = -(t13 * 15137 + t10 * 6270) + c >> 14;
        t13a = t13 * 6270 - t10 * 15137 + c >> 14;
        t0a = t0 + t7; t1a = t1 + t6a; t2a = t2 + t5a; t3a = t3 + t4;
        t4a = t3 - t4; t5 = t2 - t5a; t6 = t1 - t6a; t7a = t0 - t7;
        t8a = t8 + t11; t9 = t9a + t10a; t10 = t9a - t10a; t11a = t8 - t11;
        t12a = t15 - t12; t13 = t14a - t13a; t14 = t14a + t13a; t15a = t15 + t12;
        t10a = (t13 - t10) * 11585 + c >> 14;
        t13a = (t13 + t10) * 11585 + c >> 14;
        t11 = (t12a - t11a) * 11585 + c >> 14;
        t12 = (t12a + t11a) * 11585 + c >> 14;

        out[0] = t0a + t15a; out[1] = t1a + t14; out[2] = t2a + t13a; out[3] = t3a + t12;
        out[4] = t4a + t11; out[5] = t5 + t10a; out[6] = t6 + t9; out[7] = t7a + t8a;
        out[8] = t7a - t8a; out[9] = t6 - t9; out[10] = t5 - t10a; out[11] = t4a - t11;
        out[12] = t3a - t12; out[13] = t2a - t13a; out[14] = t1a - t14; out[15] = t0a - t15a;
    }

    /**
     * Same staging as iadst8 over 16 inputs paired from opposite ends, with 14-bit rounding after
     * every rotation stage; several outputs are negated at the end.
     */
    private void iadst16(short[] src, int o, int s, int[] out) {
        int[] in = this.in;
        for (int k = 0; k < 16; k++) in[k] = src[o + k * s];
        int t0 = in[15] * 16364 + in[0] * 804, t1 = in[15] * 804 - in[0] * 16364;
        int t2 = in[13] * 15893 + in[2] * 3981, t3 = in[13] * 3981 - in[2] * 15893;
        int t4 = in[11] * 14811 + in[4] * 7005, t5 = in[11] * 7005 - in[4] * 14811;
        int t6 = in[9] * 13160 + in[6] * 9760, t7 = in[9] * 9760 - in[6] * 13160;
        int t8 = in[7] * 11003 + in[8] * 12140, t9 = in[7] * 12140 - in[8] * 11003;
        int t10 = in[5] * 8423 + in[10] * 14053, t11 = in[5] * 14053 - in[10] * 8423;
        int t12 = in[3] * 5520 + in[12] * 15426, t13 = in[3] * 15426 - in[12] * 5520;
        int t14 = in[1] * 2404 + in[14] * 16207, t15 = in[1] * 16207 - in[14] * 2404;
        final int c = 8192;
        int t0a = c + t0 + t8 >> 14, t1a = c + t1 + t9 >> 14, t2a = c + t2 + t10 >> 14, t3a = c + t3 + t11 >> 14;
        int t4a = c + t4 + t12 >> 14, t5a = c + t5 + t13 >> 14, t6a = c + t6 + t14 >> 14, t7a = c + t7 + t15 >> 14;
        int t8a = c + t0 - t8 >> 14, t9a = c + t1 - t9 >> 14, t10a = c + t2 - t10 >> 14, t11a = c + t3 - t11 >> 14;
        int t12a = c + t4 - t12 >> 14, t13a = c + t5 - t13 >> 14, t14a = c + t6 - t14 >> 14, t15a = c + t7 - t15 >> 14;
        t8 = t8a * 16069 + t9a * 3196; t9 = t8a * 3196 - t9a * 16069;
        t10 = t10a * 9102 + t11a * 13623; t11 = t10a * 13623 - t11a * 9102;
        t12 = t13a * 16069 - t12a * 3196; t13 = t13a * 3196 + t12a * 16069;
        t14 = t15a * 9102 - t14a * 13623; t15 = t15a * 13623 + t14a * 9102;
        t0 = t0a + t4a; t1 = t1a + t5a; t2 = t2a + t6a; t3 = t3a + t7a;
        t4 = t0a - t4a; t5 = t1a - t5a; t6 = t2a - t6a; t7 = t3a - t7a;
        t8a = c + t8 + t12 >> 14; t9a = c + t9 + t13 >> 14; t10a = c + t10 + t14 >> 14; t11a = c + t11 + t15 >> 14;
        t12a = c + t8 - t12 >> 14; t13a = c + t9 - t13 >> 14; t14a = c + t10 - t14 >> 14; t15a = c + t11 - t15 >> 14;
        t4a = t4 * 15137 + t5 * 6270; t5a = t4 * 6270 - t5 * 15137;
        t6a = t7 * 15137 - t6 * 6270; t7a = t7 * 6270 + t6 * 15137;
        t12 = t12a * 15137 + t13a * 6270; t13 = t12a * 6270 - t13a * 15137;
        t14 = t15a * 15137 - t14a * 6270; t15 = t15a * 6270 + t14a * 15137;

        out[0] = t0 + t2; out[15] = -(t1 + t3);
        t2a = t0 - t2; t3a = t1 - t3;
        out[3] = -(c + t4a + t6a >> 14); out[12] = c + t5a + t7a >> 14;
        t6 = c + t4a - t6a >> 14; t7 = c + t5a - t7a >> 14;
        out[1] = -(t8a + t10a); out[14] = t9a + t11a;
        t10 = t8a - t10a; t11 = t9a - t11a;
        out[2] = c + t12 + t14 >> 14; out[13] = -(c + t13 + t15 >> 14);
        t14a = c + t12 - t14 >> 14; t15a = c + t13 - t15 >> 14;
        out[7] = -(t2a + t3a) * 11585 + c >> 14; out[8] = (t2a - t3a) * 11585 + c >> 14;
        out[4] = (t7 + t6) * 11585 + c >> 14; out[11] = (t7 - t6) * 11585 + c >> 14;
        out[6] = (t11 + t10) * 11585 + c >> 14; out[9] = (t11 - t10) * 11585 + c >> 14;
        out[5] = -(t14a + t15a) * 11585 + c >> 14; out[10] = (t14a - t15a) * 11585 + c >> 14;
    }

    /**
     * Two-term Q14 product with rounding; m(100, 6270, 50, -15137) = (627000 - 756850 + 8192) >>
     * 14 = -8, the shift rounding toward negative infinity.
     */
    private static int m(int a, int ca, int b, int cb) { return (a * ca + b * cb + 8192) >> 14; }

    /**
     * 32-point DCT with the even half built like idct16 and the sixteen odd inputs rotated,
     * butterflied and scaled in three further stages before the final add and subtract across both
     * halves.
     */
    private void idct32(short[] src, int o, int s, int[] out) {
        int[] in = this.in;
        for (int k = 0; k < 32; k++) in[k] = src[o + k * s];
        final int c = 8192;
        int t0a = (in[0] + in[16]) * 11585 + c >> 14;
        int t1a = (in[0] - in[16]) * 11585 + c >> 14;
        int t2a = m(in[8], 6270, in[24], -15137), t3a = m(in[8], 15137, in[24], 6270);
        int t4a = m(in[4], 3196, in[28], -16069), t7a = m(in[4], 16069, in[28], 3196);
        int t5a = m(in[20], 13623, in[12], -9102), t6a = m(in[20], 9102, in[12], 13623);
        int t8a = m(in[2], 1606, in[30], -16305), t15a = m(in[2], 16305, in[30], 1606);
        int t9a = m(in[18], 12665, in[14], -10394), t14a = m(in[18], 10394, in[14], 12665);
        int t10a = m(in[10], 7723, in[22], -14449), t13a = m(in[10], 14449, in[22], 7723);
        int t11a = m(in[26], 15679, in[6], -4756), t12a = m(in[26], 4756, in[6], 15679);
        int t16a = m(in[1], 804, in[31], -16364), t31a = m(in[1], 16364, in[31], 804);
        int t17a = m(in[17], 12140, in[15], -11003), t30a = m(in[17], 11003, in[15], 12140);
        int t18a = m(in[9], 7005, in[23], -14811), t29a = m(in[9], 14811, in[23], 7005);
        int t19a = m(in[25], 15426, in[7], -5520), t28a = m(in[25], 5520, in[7], 15426);
        int t20a = m(in[5], 3981, in[27], -15893), t27a = m(in[5], 15893, in[27], 3981);
        int t21a = m(in[21], 14053, in[11], -8423), t26a = m(in[21], 8423, in[11], 14053);
        int t22a = m(in[13], 9760, in[19], -13160), t25a = m(in[13], 13160, in[19], 9760);
        int t23a = m(in[29], 16207, in[3], -2404), t24a = m(in[29], 2404, in[3], 16207);

        int t0 = t0a + t3a, t1 = t1a + t2a, t2 = t1a - t2a, t3 = t0a - t3a;
        int t4 = t4a+t5a, t5 = t4a-t5a, t6 = t7a-t6a, t7 = t7a+t6a;
        int t8 = t8a+t9a, t9 = t8a-t9a, t10 = t11a-t10a, t11 = t11a+t10a;
        int t12 = t12a+t13a, t13 = t12a-t13a, t14 = t15a-t14a, t15 = t15a+t14a;
        int t16 = t16a+t17a, t17 = t16a-t17a, t18 = t19a-t18a, t19 = t19a+t18a;
        int t20 = t20a+t21a, t21 = t20a-t21a, t22 = t23a-t22a, t23 = t23a+t22a;
        int t24 = t24a+t25a, t25 = t24a-t25a, t26 = t27a-t26a, t27 = t27a+t26a;
        int t28 = t28a+t29a, t29 = t28a-t29a, t30 = t31a-t30a, t31 = t31a+t30a;
        t5a = (t6-t5)*11585 + c >> 14; t6a = (t6+t5)*11585 + c >> 14;
        t9a = m(t14, 6270, t9, -15137); t14a = m(t14, 15137, t9, 6270);
        t10a = -(t13*15137 + t10*6270) + c >> 14; t13a = m(t13, 6270, t10, -15137);
        t17a = m(t30, 3196, t17, -16069); t30a = m(t30, 16069, t17, 3196);
        t18a = -(t29*16069 + t18*3196) + c >> 14; t29a = m(t29, 3196, t18, -16069);
        t21a = m(t26, 13623, t21, -9102); t26a = m(t26, 9102, t21, 13623);
        t22a = -(t25*9102 + t22*13623) + c >> 14; t25a = m(t25, 13623, t22, -9102);

        t0a = t0+t7; t1a = t1+t6a; t2a = t2+t5a; t3a = t3+t4;
        t4a = t3-t4; t5 = t2-t5a; t6 = t1-t6a; t7a = t0-t7;
        t8a = t8+t11; t9 = t9a+t10a; t10 = t9a-t10a; t11a = t8-t11;
        t12a = t15-t12; t13 = t14a-t13a; t14 = t14a+t13a; t15a = t15+t12;
        t16a = t16+t19; t17 = t17a+t18a; t18 = t17a-t18a; t19a = t16-t19;
        t20a = t23-t20; t21 = t22a-t21a; t22 = t22a+t21a; t23a = t23+t20;
        t24a = t24+t27; t25 = t25a+t26a; t26 = t25a-t26a; t27a = t24-t27;
        t28a = t31-t28; t29 = t30a-t29a; t30 = t30a+t29a; t31a = t31+t28;
        t10a = (t13-t10)*11585 + c >> 14; t13a = (t13+t10)*11585 + c >> 14;
        t11 = (t12a-t11a)*11585 + c >> 14; t12 = (t12a+t11a)*11585 + c >> 14;
        t18a = m(t29, 6270, t18, -15137); t29a = m(t29, 15137, t18, 6270);
        t19 = m(t28a, 6270, t19a, -15137); t28 = m(t28a, 15137, t19a, 6270);
        t20 = -(t27a*15137 + t20a*6270) + c >> 14; t27 = m(t27a, 6270, t20a, -15137);
        t21a = -(t26*15137 + t21*6270) + c >> 14; t26a = m(t26, 6270, t21, -15137);

        t0 = t0a + t15a; t1 = t1a + t14; t2 = t2a + t13a; t3 = t3a + t12;
        t4 = t4a + t11; t5a = t5 + t10a; t6a = t6 + t9; t7 = t7a + t8a;
        t8 = t7a - t8a; t9a = t6 - t9; t10 = t5 - t10a; t11a = t4a - t11;
        t12a = t3a - t12; t13 = t2a - t13a; t14a = t1a - t14; t15 = t0a - t15a;
        t16 = t16a + t23a; t17a = t17 + t22; t18 = t18a + t21a; t19a = t19 + t20;
        t20a = t19 - t20; t21 = t18a - t21a; t22a = t17 - t22; t23 = t16a - t23a;
        t24 = t31a - t24a; t25a = t30 - t25; t26 = t29a - t26a; t27a = t28 - t27;
        t28a = t28 + t27; t29 = t29a + t26a; t30a = t30 + t25; t31 = t31a + t24a;
        t20 = (t27a - t20a) * 11585 + c >> 14; t27 = (t27a + t20a) * 11585 + c >> 14;
        t21a = (t26 - t21) * 11585 + c >> 14; t26a = (t26 + t21) * 11585 + c >> 14;
        t22 = (t25a - t22a) * 11585 + c >> 14; t25 = (t25a + t22a) * 11585 + c >> 14;
        t23a = (t24 - t23) * 11585 + c >> 14; t24a = (t24 + t23) * 11585 + c >> 14;

        out[0] = t0 + t31; out[1] = t1 + t30a; out[2] = t2 + t29; out[3] = t3 + t28a;
        out[4] = t4 + t27; out[5] = t5a + t26a; out[6] = t6a + t25; out[7] = t7 + t24a;
        out[8] = t8 + t23a; out[9] = t9a + t22; out[10] = t10 + t21a; out[11] = t11a + t20;
        out[12] = t12a + t19a; out[13] = t13 + t18; out[14] = t14a + t17a; out[15] = t15 + t16;
        out[16] = t15 - t16; out[17] = t14a - t17a; out[18] = t13 - t18; out[19] = t12a - t19a;
        out[20] = t11a - t20; out[21] = t10 - t21a; out[22] = t9a - t22; out[23] = t8 - t23a;
        out[24] = t7 - t24a; out[25] = t6a - t25; out[26] = t5a - t26a; out[27] = t4 - t27;
        out[28] = t3 - t28a; out[29] = t2 - t29; out[30] = t1 - t30a; out[31] = t0 - t31;
    }

    /**
     * Lossless 4-point Walsh-Hadamard built from additions, subtractions and one halving; pass 0
     * also scales inputs down by 4.
     */
    private static void iwht4(short[] in, int o, int s, int[] out, int pass) {
        int t0, t1, t2, t3;
        if (pass == 0) {
            // Inputs are taken in the order 0, 3, 1, 2 so the butterflies below pair them
            // correctly.
            t0 = in[o] >> 2; t1 = in[o + 3 * s] >> 2; t2 = in[o + s] >> 2; t3 = in[o + 2 * s] >> 2;
        } else {
            t0 = in[o]; t1 = in[o + 3 * s]; t2 = in[o + s]; t3 = in[o + 2 * s];
        }
        t0 += t2; t3 -= t1;
        int t4 = (t0 - t3) >> 1;
        t1 = t4 - t1; t2 = t4 - t2; t0 -= t1; t3 += t2;
        out[0] = t0; out[1] = t1; out[2] = t2; out[3] = t3;
    }

    /**
     * Saturates to the signed 8-bit range -128..127 used for the filter step values.
     */
    private static int clip7(int x) {
        return x < -128 ? -128 : Math.min(x, 127);
    }

    /**
     * Filters 8 positions along an edge; at each position it reads pixels across the edge, p side
     * before off and q side from off, and chooses a 16-wide, 8-wide or 4-tap filter. wd sets the
     * widest filter allowed, so wd 16 needs 8 readable pixels on each side of the edge.
     */
    private static void loopFilter(byte[] d, int off, int edgeLimit, int limit, int hevThresh,
                                   int stepAlong, int stepAcross, int wd) {
        for (int i = 0; i < 8; i++, off += stepAlong) {
            int p3 = px(d, off - 4 * stepAcross), p2 = px(d, off - 3 * stepAcross);
            int p1 = px(d, off - 2 * stepAcross), p0 = px(d, off - stepAcross);
            int q0 = px(d, off), q1 = px(d, off + stepAcross);
            int q2 = px(d, off + 2 * stepAcross), q3 = px(d, off + 3 * stepAcross);
            // Any step larger than limit inside either side, or a step across the edge above
            // edgeLimit, leaves that position untouched.
            boolean fm = Math.abs(p3 - p2) <= limit && Math.abs(p2 - p1) <= limit
                    && Math.abs(p1 - p0) <= limit && Math.abs(q1 - q0) <= limit
                    && Math.abs(q2 - q1) <= limit && Math.abs(q3 - q2) <= limit
                    && Math.abs(p0 - q0) * 2 + (Math.abs(p1 - q1) >> 1) <= edgeLimit;
            if (!fm) continue;
            // The outer pixels are only read for the widest filter; the zeros are never used
            // otherwise.
            int p7 = 0, p6 = 0, p5 = 0, p4 = 0, q4 = 0, q5 = 0, q6 = 0, q7 = 0;
            boolean flat8out = false, flat8in = false;
            if (wd >= 16) {
                p7 = px(d, off - 8 * stepAcross); p6 = px(d, off - 7 * stepAcross);
                p5 = px(d, off - 6 * stepAcross); p4 = px(d, off - 5 * stepAcross);
                q4 = px(d, off + 4 * stepAcross); q5 = px(d, off + 5 * stepAcross);
                q6 = px(d, off + 6 * stepAcross); q7 = px(d, off + 7 * stepAcross);
                flat8out = Math.abs(p7 - p0) <= 1 && Math.abs(p6 - p0) <= 1 && Math.abs(p5 - p0) <= 1
                        && Math.abs(p4 - p0) <= 1 && Math.abs(q4 - q0) <= 1 && Math.abs(q5 - q0) <= 1
                        && Math.abs(q6 - q0) <= 1 && Math.abs(q7 - q0) <= 1;
            }
            if (wd >= 8) {
                flat8in = Math.abs(p3 - p0) <= 1 && Math.abs(p2 - p0) <= 1 && Math.abs(p1 - p0) <= 1
                        && Math.abs(q1 - q0) <= 1 && Math.abs(q2 - q0) <= 1 && Math.abs(q3 - q0) <= 1;
            }
            // All writes use values read into locals before any write, so each new pixel comes
            // from the original pixels and not from ones already changed.
            if (wd >= 16 && flat8out && flat8in) {
                // Each output is a 16-weight average of the window, e.g. 7 + 2 + seven 1s for this
                // pixel, so it stays within 0..255 without clipping; 14 pixels from p6 to q6
                // change.
                d[off - 7 * stepAcross] = (byte) (((p7 * 7 + p6 * 2 + p5 + p4 + p3 + p2 + p1 + p0 + q0 + 8) >> 4));
                d[off - 6 * stepAcross] = (byte) (((p7 * 6 + p6 + p5 * 2 + p4 + p3 + p2 + p1 + p0 + q0 + q1 + 8) >> 4));
                d[off - 5 * stepAcross] = (byte) (((p7 * 5 + p6 + p5 + p4 * 2 + p3 + p2 + p1 + p0 + q0 + q1 + q2 + 8) >> 4));
                d[off - 4 * stepAcross] = (byte) (((p7 * 4 + p6 + p5 + p4 + p3 * 2 + p2 + p1 + p0 + q0 + q1 + q2 + q3 + 8) >> 4));
                d[off - 3 * stepAcross] = (byte) (((p7 * 3 + p6 + p5 + p4 + p3 + p2 * 2 + p1 + p0 + q0 + q1 + q2 + q3 + q4 + 8) >> 4));
                d[off - 2 * stepAcross] = (byte) (((p7 * 2 + p6 + p5 + p4 + p3 + p2 + p1 * 2 + p0 + q0 + q1 + q2 + q3 + q4 + q5 + 8) >> 4));
                d[off - stepAcross] = (byte) (((p7 + p6 + p5 + p4 + p3 + p2 + p1 + p0 * 2 + q0 + q1 + q2 + q3 + q4 + q5 + q6 + 8) >> 4));
                d[off] = (byte) (((p6 + p5 + p4 + p3 + p2 + p1 + p0 + q0 * 2 + q1 + q2 + q3 + q4 + q5 + q6 + q7 + 8) >> 4));
                d[off + stepAcross] = (byte) (((p5 + p4 + p3 + p2 + p1 + p0 + q0 + q1 * 2 + q2 + q3 + q4 + q5 + q6 + q7 * 2 + 8) >> 4));
                d[off + 2 * stepAcross] = (byte) (((p4 + p3 + p2 + p1 + p0 + q0 + q1 + q2 * 2 + q3 + q4 + q5 + q6 + q7 * 3 + 8) >> 4));
                d[off + 3 * stepAcross] = (byte) (((p3 + p2 + p1 + p0 + q0 + q1 + q2 + q3 * 2 + q4 + q5 + q6 + q7 * 4 + 8) >> 4));
                d[off + 4 * stepAcross] = (byte) (((p2 + p1 + p0 + q0 + q1 + q2 + q3 + q4 * 2 + q5 + q6 + q7 * 5 + 8) >> 4));
                d[off + 5 * stepAcross] = (byte) (((p1 + p0 + q0 + q1 + q2 + q3 + q4 + q5 * 2 + q6 + q7 * 6 + 8) >> 4));
                d[off + 6 * stepAcross] = (byte) (((p0 + q0 + q1 + q2 + q3 + q4 + q5 + q6 * 2 + q7 * 7 + 8) >> 4));
            } else if (wd >= 8 && flat8in) {
                // The 8-wide filter uses weights summing to 8 and changes only p2 to q2.
                d[off - 3 * stepAcross] = (byte) (((p3 * 3 + p2 * 2 + p1 + p0 + q0 + 4) >> 3));
                d[off - 2 * stepAcross] = (byte) (((p3 * 2 + p2 + p1 * 2 + p0 + q0 + q1 + 4) >> 3));
                d[off - stepAcross] = (byte) (((p3 + p2 + p1 + p0 * 2 + q0 + q1 + q2 + 4) >> 3));
                d[off] = (byte) (((p2 + p1 + p0 + q0 * 2 + q1 + q2 + q3 + 4) >> 3));
                d[off + stepAcross] = (byte) (((p1 + p0 + q0 + q1 * 2 + q2 + q3 * 2 + 4) >> 3));
                d[off + 2 * stepAcross] = (byte) (((p0 + q0 + q1 + q2 * 2 + q3 * 3 + 4) >> 3));
            } else {
                // With high edge variance only p0 and q0 move and the p1 - q1 term joins the step;
                // otherwise p1 and q1 also move by half the step.
                boolean hev = Math.abs(p1 - p0) > hevThresh || Math.abs(q1 - q0) > hevThresh;
                if (hev) {
                    // f1 and f2 differ in rounding so the two sides move by close, not equal,
                    // amounts; the min with 127 keeps f + 4 from leaving the 8-bit range before
                    // the shift.
                    int f = clip7(p1 - q1);
                    f = clip7(3 * (q0 - p0) + f);
                    int f1 = Math.min(f + 4, 127) >> 3;
                    int f2 = Math.min(f + 3, 127) >> 3;
                    d[off - stepAcross] = (byte) clip(p0 + f2);
                    d[off] = (byte) clip(q0 - f1);
                } else {
                    // Example: p0 100 and q0 110 give f = 30, f1 = 34 >> 3 = 4 and f2 = 33 >> 3 =
                    // 4, so p0 becomes 104, q0 106, and p1 and q1 each move by (4 + 1) >> 1 = 2.
                    int f = clip7(3 * (q0 - p0));
                    int f1 = Math.min(f + 4, 127) >> 3;
                    int f2 = Math.min(f + 3, 127) >> 3;
                    d[off - stepAcross] = (byte) clip(p0 + f2);
                    d[off] = (byte) clip(q0 - f1);
                    f = (f1 + 1) >> 1;
                    d[off - 2 * stepAcross] = (byte) clip(p1 + f);
                    d[off + stepAcross] = (byte) clip(q1 - f);
                }
            }
        }
    }

    /**
     * wd 0, 1 and 2 map to filter widths 4, 8 and 16; dir 0 steps down the rows and filters across
     * columns (a vertical edge), any other dir steps along the row and filters across rows.
     */
    static void lf8(int wd, int dir, byte[] d, int off, int stride, int edgeLimit, int limit, int hevThresh) {
        int w = 4 << wd;
        if (dir == 0) loopFilter(d, off, edgeLimit, limit, hevThresh, stride, 1, w);
        else loopFilter(d, off, edgeLimit, limit, hevThresh, 1, stride, w);
    }

    /**
     * Covers a 16-pixel edge as two 8-pixel runs, the second starting 8 rows or 8 columns further
     * along depending on dir.
     */
    static void lf16(int dir, byte[] d, int off, int stride, int edgeLimit, int limit, int hevThresh) {
        lf8(2, dir, d, off, stride, edgeLimit, limit, hevThresh);
        lf8(2, dir, d, off + 8 * (dir == 0 ? stride : 1), stride, edgeLimit, limit, hevThresh);
    }

    // thresholds for the two 8-pixel halves are packed in the low and high bytes
    static void lfMix2(int wd1, int wd2, int dir, byte[] d, int off, int stride,
                       int edgeLimit, int limit, int hevThresh) {
        // The second half takes every bit above the low byte, so an edgeLimit of 0x1E28 gives 40
        // for the first half and 30 for the second.
        lf8(wd1, dir, d, off, stride, edgeLimit & 0xff, limit & 0xff, hevThresh & 0xff);
        lf8(wd2, dir, d, off + 8 * (dir == 0 ? stride : 1), stride,
                edgeLimit >> 8, limit >> 8, hevThresh >> 8);
    }

    // intermediate rows of stride 64, enough for 64 + 7 filter rows
    private final int[] mcTmp = new int[64 * 71];

    /**
     * Writes a w by h block predicted from src at sub-pixel phase (mx, my), each 0..15 in
     * sixteenths; with avg the result is averaged into the existing destination pixels. The 8-tap
     * filters read 3 pixels before and 4 after each position, so src needs that margin around the
     * block.
     */
    void mc(byte[] dst, int dOff, int ds, byte[] src, int sOff, int ss, int w, int h,
            int mx, int my, int filter, boolean avg) {
        // Whole-pixel position: a plain row copy, or a rounded-up average such as 10 and 13 giving
        // 12.
        if (mx == 0 && my == 0) {
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds, sr = sOff + y * ss;
                if (avg) for (int x = 0; x < w; x++) dst[dr + x] = (byte) ((px(dst, dr + x) + px(src, sr + x) + 1) >> 1);
                else System.arraycopy(src, sr, dst, dr, w);
            }
            return;
        }
        // Must come before the FILTERS lookup, which has no entry for FILTER_BILINEAR.
        if (filter == FILTER_BILINEAR) {
            bilin(dst, dOff, ds, src, sOff, ss, w, h, mx, my, avg);
            return;
        }
        int[] fx = FILTERS[filter][mx], fy = FILTERS[filter][my];
        // With one phase zero a single 1-D pass along the other direction is enough, stepping 1
        // for horizontal or ss for vertical.
        if (my == 0) {
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds, sr = sOff + y * ss;
                for (int x = 0; x < w; x++) store(dst, dr + x, tap8(src, sr + x, fx, 1), avg);
            }
        } else if (mx == 0) {
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds, sr = sOff + y * ss;
                for (int x = 0; x < w; x++) store(dst, dr + x, tap8(src, sr + x, fy, ss), avg);
            }
        } else {
            int[] t = mcTmp;
            // The horizontal pass starts 3 rows above the block and produces h + 7 rows, the extra
            // rows feeding the vertical taps; each intermediate value is already clipped to 0..255
            // by tap8.
            int sr = sOff - 3 * ss;
            for (int y = 0; y < h + 7; y++, sr += ss)
                for (int x = 0; x < w; x++) t[y * 64 + x] = tap8(src, sr + x, fx, 1);
            for (int y = 0; y < h; y++) {
                // Intermediate row y + 3 lines up with output row y, so the offsets -192 to +256
                // reach rows y to y + 7 at the fixed tmp stride of 64, which limits w to 64.
                int dr = dOff + y * ds, tr = (y + 3) * 64;
                for (int x = 0; x < w; x++) {
                    int tp = tr + x;
                    int val = fy[0] * t[tp - 192] + fy[1] * t[tp - 128] + fy[2] * t[tp - 64] + fy[3] * t[tp]
                            + fy[4] * t[tp + 64] + fy[5] * t[tp + 128] + fy[6] * t[tp + 192] + fy[7] * t[tp + 256];
                    // The vertical pass rounds with 64 and shifts by 7, the same scaling as tap8.
                    store(dst, dr + x, clip((val + 64) >> 7), avg);
                }
            }
        }
    }

    /**
     * Applies 8 taps centred between positions i and i + st, from i - 3 * st to i + 4 * st, then
     * rounds, shifts by 7 and clips.
     */
    private static int tap8(byte[] s, int i, int[] f, int st) {
        int val = f[0] * px(s, i - 3 * st) + f[1] * px(s, i - 2 * st) + f[2] * px(s, i - st)
                + f[3] * px(s, i) + f[4] * px(s, i + st) + f[5] * px(s, i + 2 * st)
                + f[6] * px(s, i + 3 * st) + f[7] * px(s, i + 4 * st);
        return clip((val + 64) >> 7);
    }

    /**
     * Average mode rounds up, so a stored 10 and a new 11 give 11.
     */
    private static void store(byte[] d, int i, int val, boolean avg) {
        d[i] = (byte) (avg ? ((px(d, i) + val + 1) >> 1) : val);
    }

    /**
     * Bilinear interpolation with 4-bit weights, reading one extra pixel right or one row below;
     * like mc it runs one pass when a phase is zero and two otherwise.
     */
    private void bilin(byte[] dst, int dOff, int ds, byte[] src, int sOff, int ss, int w, int h,
                       int mx, int my, boolean avg) {
        if (my == 0) {
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds, sr = sOff + y * ss;
                for (int x = 0; x < w; x++) {
                    int a = px(src, sr + x);
                    // Example: a = 100, next pixel 120 and mx 8 give 100 + ((160 + 8) >> 4) = 110.
                    store(dst, dr + x, a + ((mx * (px(src, sr + x + 1) - a) + 8) >> 4), avg);
                }
            }
        } else if (mx == 0) {
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds, sr = sOff + y * ss;
                for (int x = 0; x < w; x++) {
                    int a = px(src, sr + x);
                    store(dst, dr + x, a + ((my * (px(src, sr + x + ss) - a) + 8) >> 4), avg);
                }
            }
        } else {
            int[] t = mcTmp;
            // Produces h + 1 horizontally interpolated rows so the vertical pass has a row below
            // the last output row; no clip is needed as each value lies between its two source
            // pixels.
            for (int y = 0; y < h + 1; y++) {
                int sr = sOff + y * ss;
                for (int x = 0; x < w; x++) {
                    int a = px(src, sr + x);
                    t[y * 64 + x] = a + ((mx * (px(src, sr + x + 1) - a) + 8) >> 4);
                }
            }
            for (int y = 0; y < h; y++) {
                int dr = dOff + y * ds;
                for (int x = 0; x < w; x++) {
                    int a = t[y * 64 + x];
                    store(dst, dr + x, a + ((my * (t[(y + 1) * 64 + x] - a) + 8) >> 4), avg);
                }
            }
        }
    }
}
