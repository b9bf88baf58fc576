/*
 * Computes intra predictions straight into a byte sample plane at a given offset and stride,
 * reading the reconstructed samples above and to the left of the block. For 4x4 and 8x8 luma
 * blocks, predictNxN calls load to copy neighbours into the shared top and left arrays. For 8x8 it
 * then calls filter to smooth them into ft and fl. The DC mode is handled inline and every other
 * mode goes pixel by pixel through sample. predict16 and predictChroma read neighbours directly
 * from the plane, and they share fill and the plane gradient predictor. The scratch arrays are
 * instance state that every predictNxN call overwrites.
 */
package com.ixrolio.velocityprime.codec.h264;

// Intra prediction. Neighbouring samples are gathered into flat arrays:
//   top[0] = top-left, top[1..n] = top, top[n+1..2n] = top-right (copied from the last top
//   sample if the top-right samples are unavailable).
//   left[0] = top-left, left[1..n] = left.
//   All samples (and predictions) are stored as 0..255 ints and written back as bytes.
final class Intra {
    /**
     * Sized for the 8x8 case (1 + 2*8); 4x4 blocks touch only the first nine entries.
     */
    private final int[] top = new int[17];   // top-left + 8 top + 8 top-right
    private final int[] left = new int[9];
    // Filtered neighbour arrays for 8x8 luma prediction, laid out like top and left.
    private final int[] ft = new int[17];
    private final int[] fl = new int[9];

    /**
     * Clamps to the 0..255 sample range; only the plane predictor calls it, since the averaging
     * formulas of the other modes cannot leave that range.
     */
    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // Gathers the available neighbours; unavailable top-right samples are synthesized.
    private void load(byte[] p, int off, int stride, int size, boolean topOk, boolean leftOk, boolean tlOk, boolean topRightOk) {
        // The arrays are reused between calls, so entries for an unavailable side keep whatever an
        // earlier call left there.
        if (topOk) {
            for (int i = 0; i < size; i++) {
                top[1 + i] = p[off - stride + i] & 0xFF;
            }
            for (int i = size; i < 2 * size; i++) {
                // Missing top-right samples repeat the last top sample, e.g. for size 4 without
                // top-right, top[5..8] all equal top[4].
                top[1 + i] = topRightOk ? (p[off - stride + i] & 0xFF) : top[size];
            }
        }
        if (leftOk) {
            for (int i = 0; i < size; i++) {
                left[1 + i] = p[off + i * stride - 1] & 0xFF;
            }
        }
        if (tlOk) {
            top[0] = p[off - stride - 1] & 0xFF;
            // left[0] mirrors the corner so formulas walking the left column reach the top-left
            // sample at index -1 through leftAt.
            left[0] = top[0];
        }
    }

    // Predicts one intra 4x4 or 8x8 luma block into p at off.
    void predictNxN(byte[] p, int off, int stride, int size, int mode, boolean topOk, boolean leftOk, boolean tlOk, boolean topRightOk) {
        // Raw neighbours are loaded before the size check because filter reads the unfiltered top
        // and left arrays.
        load(p, off, stride, size, topOk, leftOk, tlOk, topRightOk);
        int[] t = top;
        int[] l = left;
        if (size == 8) {
            // The 8x8 modes predict from low-pass filtered neighbours.
            filter(topOk, leftOk, tlOk);
            t = ft;
            l = fl;
        }
        // DC needs the availability flags, so it is handled here rather than in sample. With both
        // sides the divisor is 2*size: for 4x4, eight samples give (sum+4)>>3, e.g. eight 100s
        // give 804>>3 = 100; for 8x8, sixteen samples give (sum+8)>>4.
        if (mode == 2) {
            int dc;
            int sum;
            if (topOk && leftOk) {
                sum = 0;
                for (int i = 1; i <= size; i++) {
                    sum += t[i] + l[i];
                }
                dc = (sum + size) >> (size == 4 ? 3 : 4);
            } else if (leftOk) {
                sum = 0;
                for (int i = 1; i <= size; i++) {
                    sum += l[i];
                }
                dc = (sum + size / 2) >> (size == 4 ? 2 : 3);
            } else if (topOk) {
                sum = 0;
                for (int i = 1; i <= size; i++) {
                    sum += t[i];
                }
                dc = (sum + size / 2) >> (size == 4 ? 2 : 3);
            } else {
                dc = 128; // no neighbours: mid-grey
            }
            fill(p, off, stride, size, size, dc);
            return;
        }
        // Values from sample are already within 0..255, so the byte cast is lossless once readers
        // mask with 0xFF.
        for (int y = 0; y < size; y++) {
            int row = off + y * stride;
            for (int x = 0; x < size; x++) {
                p[row + x] = (byte) sample(t, l, size, mode, x, y);
            }
        }
    }

    /**
     * Returns one predicted sample at column x, row y, using 2-tap averages rounded with (+1)>>1
     * and [1,2,1] 3-tap averages rounded with (+2)>>2.
     */
    private static int sample(int[] t, int[] l, int size, int mode, int x, int y) {
        switch (mode) {
            case 0: // vertical
                return t[1 + x];
            case 1: // horizontal
                return l[1 + y];
            case 3: { // diagonal down-left
                // The last sample has no third tap: the general formula would read t[1+2*size],
                // one past the last top-right entry (index 17 for 8x8), so the final sample is
                // weighted three times instead.
                if (x == size - 1 && y == size - 1) {
                    return (t[1 + 2 * size - 2] + 3 * t[1 + 2 * size - 1] + 2) >> 2;
                }
                return (t[1 + x + y] + 2 * t[1 + x + y + 1] + t[1 + x + y + 2] + 2) >> 2;
            }
            case 4: { // diagonal down-right
                // Above the diagonal the taps walk the top row; for x=1, y=0 the first index is
                // -1, which topAt maps to t[0], the top-left sample. Below the diagonal leftAt
                // does the same with l[0].
                if (x > y) {
                    return (topAt(t, l, x - y - 2) + 2 * topAt(t, l, x - y - 1) + topAt(t, l, x - y) + 2) >> 2;
                }
                if (x < y) {
                    return (leftAt(t, l, y - x - 2) + 2 * leftAt(t, l, y - x - 1) + leftAt(t, l, y - x) + 2) >> 2;
                }
                return (t[1] + 2 * t[0] + l[1] + 2) >> 2;
            }
            case 5: { // vertical-right
                // z = 2x - y picks the case: an even non-negative z gives a 2-tap top average, an
                // odd one a 3-tap average, z = -1 the corner filter, and smaller z walks the left
                // column. For x=1, y=0, z=2 gives (t[1]+t[2]+1)>>1.
                int z = 2 * x - y;
                if (z >= 0 && (z & 1) == 0) {
                    return (topAt(t, l, x - (y >> 1) - 1) + topAt(t, l, x - (y >> 1)) + 1) >> 1;
                }
                if (z >= 0) {
                    return (topAt(t, l, x - (y >> 1) - 2) + 2 * topAt(t, l, x - (y >> 1) - 1) + topAt(t, l, x - (y >> 1)) + 2) >> 2;
                }
                if (z == -1) {
                    return (l[1] + 2 * t[0] + t[1] + 2) >> 2;
                }
                return (leftAt(t, l, y - 2 * x - 1) + 2 * leftAt(t, l, y - 2 * x - 2) + leftAt(t, l, y - 2 * x - 3) + 2) >> 2;
            }
            case 6: { // horizontal-down
                // Mirror of vertical-right with x and y swapped: z = 2y - x, and topAt and leftAt
                // exchange roles.
                int z = 2 * y - x;
                if (z >= 0 && (z & 1) == 0) {
                    return (leftAt(t, l, y - (x >> 1) - 1) + leftAt(t, l, y - (x >> 1)) + 1) >> 1;
                }
                if (z >= 0) {
                    return (leftAt(t, l, y - (x >> 1) - 2) + 2 * leftAt(t, l, y - (x >> 1) - 1) + leftAt(t, l, y - (x >> 1)) + 2) >> 2;
                }
                if (z == -1) {
                    return (l[1] + 2 * t[0] + t[1] + 2) >> 2;
                }
                return (topAt(t, l, x - 2 * y - 1) + 2 * topAt(t, l, x - 2 * y - 2) + topAt(t, l, x - 2 * y - 3) + 2) >> 2;
            }
            case 7: { // vertical-left
                // Even rows take a 2-tap average and odd rows a 3-tap one, shifting one sample
                // right every two rows; for 4x4 the largest index is t[7] at x=3, y=3, inside the
                // loaded top-right range.
                if ((y & 1) == 0) {
                    return (t[1 + x + (y >> 1)] + t[1 + x + (y >> 1) + 1] + 1) >> 1;
                }
                return (t[1 + x + (y >> 1)] + 2 * t[1 + x + (y >> 1) + 1] + t[1 + x + (y >> 1) + 2] + 2) >> 2;
            }
            case 8: { // horizontal-up
                // z = x + 2y tracks progress down the left column; beyond 2*size-3 the result
                // saturates to the last left sample. For 4x4, x=1, y=2 gives z=5 and the blend
                // (l[3]+3*l[4]+2)>>2, while x=2, y=2 gives z=6 and plain l[4].
                int z = x + 2 * y;
                if (z > 2 * size - 3) {
                    return l[size];
                }
                if (z == 2 * size - 3) {
                    return (l[size - 1] + 3 * l[size] + 2) >> 2;
                }
                if ((z & 1) == 0) {
                    return (l[1 + y + (x >> 1)] + l[1 + y + (x >> 1) + 1] + 1) >> 1;
                }
                return (l[1 + y + (x >> 1)] + 2 * l[1 + y + (x >> 1) + 1] + l[1 + y + (x >> 1) + 2] + 2) >> 2;
            }
            default:
                // Mode 2 never arrives here, since predictNxN returns after its inline DC path.
                throw new IllegalStateException("Bad intra mode " + mode);
        }
    }

    private static int topAt(int[] t, int[] l, int i) {
        // Index -1 is valid and yields the shared top-left sample at t[0].
        return t[1 + i];
    }

    private static int leftAt(int[] t, int[] l, int i) {
        return l[1 + i];
    }

    // Applies the [1,2,1]/4 smoothing to the 8x8 block's neighbours.
    private void filter(boolean topAv, boolean leftAv, boolean tlAv) {
        if (topAv) {
            ft[1] = tlAv ? (top[0] + 2 * top[1] + top[2] + 2) >> 2 : (3 * top[1] + top[2] + 2) >> 2;
            // Fills ft[2..15], each from the unfiltered samples on both sides.
            for (int x = 1; x < 15; x++) {
                ft[1 + x] = (top[x] + 2 * top[1 + x] + top[2 + x] + 2) >> 2;
            }
            ft[16] = (top[15] + 3 * top[16] + 2) >> 2;
        }
        if (tlAv) {
            // The corner is filtered with whichever of top[1] and left[1] exists; with neither it
            // passes through unchanged.
            if (topAv && leftAv) {
                ft[0] = (top[1] + 2 * top[0] + left[1] + 2) >> 2;
            } else if (topAv) {
                ft[0] = (3 * top[0] + top[1] + 2) >> 2;
            } else if (leftAv) {
                ft[0] = (3 * top[0] + left[1] + 2) >> 2;
            } else {
                ft[0] = top[0];
            }
            // fl[0] copies ft[0] so both filtered arrays share the corner, like the raw ones.
            fl[0] = ft[0];
        }
        if (leftAv) {
            fl[1] = tlAv ? (left[0] + 2 * left[1] + left[2] + 2) >> 2 : (3 * left[1] + left[2] + 2) >> 2;
            for (int y = 1; y < 7; y++) {
                fl[1 + y] = (left[y] + 2 * left[1 + y] + left[2 + y] + 2) >> 2;
            }
            fl[8] = (left[7] + 3 * left[8] + 2) >> 2;
        }
    }

    /**
     * Writes a w-by-h rectangle of one value; the int is cast to a byte once before the loops.
     */
    private static void fill(byte[] p, int off, int stride, int w, int h, int v) {
        byte b = (byte) v;
        for (int y = 0; y < h; y++) {
            int row = off + y * stride;
            for (int x = 0; x < w; x++) {
                p[row + x] = b;
            }
        }
    }

    // Predicts a 16x16 luma macroblock.
    void predict16(byte[] p, int off, int stride, int mode, boolean topOk, boolean leftOk, boolean tlOk) {
        // Mode numbers are 0 vertical, 1 horizontal, 2 DC and anything else plane. Neighbours are
        // read from the plane itself, at row off - stride and column off - 1, so the availability
        // flags matter only for DC.
        switch (mode) {
            case 0: // vertical
                for (int y = 0; y < 16; y++) {
                    // Every row copies the 16 samples directly above the block.
                    System.arraycopy(p, off - stride, p, off + y * stride, 16);
                }
                break;
            case 1: // horizontal
                for (int y = 0; y < 16; y++) {
                    fill(p, off + y * stride, stride, 16, 1, p[off + y * stride - 1] & 0xFF);
                }
                break;
            case 2: { // DC
                int dc;
                if (topOk && leftOk) {
                    int sum = 0;
                    for (int i = 0; i < 16; i++) {
                        sum += (p[off - stride + i] & 0xFF) + (p[off + i * stride - 1] & 0xFF);
                    }
                    // Thirty-two samples are averaged with rounding: (sum + 16) >> 5.
                    dc = (sum + 16) >> 5;
                } else if (leftOk) {
                    int sum = 0;
                    for (int i = 0; i < 16; i++) {
                        sum += p[off + i * stride - 1] & 0xFF;
                    }
                    // Sixteen samples: (sum + 8) >> 4.
                    dc = (sum + 8) >> 4;
                } else if (topOk) {
                    int sum = 0;
                    for (int i = 0; i < 16; i++) {
                        sum += p[off - stride + i] & 0xFF;
                    }
                    dc = (sum + 8) >> 4;
                } else {
                    dc = 128;
                }
                fill(p, off, stride, 16, 16, dc);
                break;
            }
            default: // plane
                // The 16x16 plane mode passes 5 for both gradient scales.
                plane(p, off, stride, 16, 16, 5, 5);
                break;
        }
    }

    // The plane predictor; H and V gradients, a = 16 * (left + top).
    private static void plane(byte[] p, int off, int stride, int w, int h, int aH, int aV) {
        // hSum weights differences of top samples mirrored around the centre. For w = 16, samples
        // = 8 and the last term (x = 7) is 8 * (top[15] - top[-1]), where -1 relative to off -
        // stride is the top-left sample. vSum does the same down the left column.
        int samples = w / 2;
        int hSum = 0;
        for (int x = 0; x < samples; x++) {
            hSum += (x + 1) * ((p[off - stride + samples + x] & 0xFF) - (p[off - stride + samples - 2 - x] & 0xFF));
        }
        int vSum = 0;
        int vSamples = h / 2;
        for (int y = 0; y < vSamples; y++) {
            vSum += (y + 1) * ((p[off + (vSamples + y) * stride - 1] & 0xFF) - (p[off + (vSamples - 2 - y) * stride - 1] & 0xFF));
        }
        // a is 16 times the sum of the left neighbour of the last row and the top neighbour of the
        // last column.
        int a = 16 * ((p[off + (h - 1) * stride - 1] & 0xFF) + (p[off - stride + w - 1] & 0xFF));
        // A 16-wide block scales by aH, e.g. (5*hSum+32)>>6 from predict16; the 8-wide chroma
        // block takes the constant branch (34*hSum+32)>>6.
        int hGrad = (w == 16) ? (aH * hSum + 32) >> 6 : (34 * hSum + 32) >> 6;
        int vGrad = (h == 16) ? (aV * vSum + 32) >> 6 : (34 * vSum + 32) >> 6;
        for (int y = 0; y < h; y++) {
            int row = off + y * stride;
            for (int x = 0; x < w; x++) {
                // The ramp is centred at (samples-1, vSamples-1), e.g. x - 7 and y - 7 for 16x16,
                // and can leave 0..255, hence clip.
                p[row + x] = (byte) clip((a + hGrad * (x - samples + 1) + vGrad * (y - vSamples + 1) + 16) >> 5);
            }
        }
    }

    // Predicts a chroma block (8x8 for 4:2:0).
    void predictChroma(byte[] p, int off, int stride, int mode, boolean topOk, boolean leftOk) {
        // Mode numbers are 0 DC, 1 horizontal, 2 vertical and anything else plane; neighbours come
        // straight from the plane.
        switch (mode) {
            case 0: // DC with per-subblock availability
                for (int sb = 0; sb < 2; sb++) {
                    for (int sub = 0; sub < 2; sub++) {
                        // sb selects the upper or lower 4 rows and sub the left or right 4
                        // columns; o is the quadrant's first sample.
                        int o = off + sb * 4 * stride + sub * 4;
                        int tsum = 0;
                        int lsum = 0;
                        if (topOk) {
                            for (int i = 0; i < 4; i++) {
                                // Top sums always come from the row above the whole 8x8 block and
                                // left sums from the column to its left. The bottom-right quadrant
                                // therefore uses samples that do not touch it.
                                tsum += p[o - sb * 4 * stride - stride + i] & 0xFF;
                            }
                        }
                        if (leftOk) {
                            for (int i = 0; i < 4; i++) {
                                lsum += p[o - sub * 4 + i * stride - 1] & 0xFF;
                            }
                        }
                        int dc;
                        // Quadrants where sub equals sb (top-left, bottom-right) average both
                        // sides when they can: eight samples, (sum+4)>>3.
                        boolean odd = sub == sb;
                        if (odd) {
                            if (topOk && leftOk) {
                                dc = (tsum + lsum + 4) >> 3;
                            } else if (topOk) {
                                dc = (tsum + 2) >> 2;
                            } else if (leftOk) {
                                dc = (lsum + 2) >> 2;
                            } else {
                                dc = 128;
                            }
                        } else if (sub == 1) {
                            if (topOk) {
                                dc = (tsum + 2) >> 2;
                            } else if (leftOk) {
                                dc = (lsum + 2) >> 2;
                            } else {
                                dc = 128;
                            }
                        } else if (leftOk) {
                            dc = (lsum + 2) >> 2;
                        } else if (topOk) {
                            dc = (tsum + 2) >> 2;
                        } else {
                            dc = 128;
                        }
                        fill(p, o, stride, 4, 4, dc);
                    }
                }
                break;
            case 1: // horizontal
                for (int y = 0; y < 8; y++) {
                    // Each row is filled with the sample just left of it.
                    fill(p, off + y * stride, stride, 8, 1, p[off + y * stride - 1] & 0xFF);
                }
                break;
            case 2: // vertical
                for (int y = 0; y < 8; y++) {
                    System.arraycopy(p, off - stride, p, off + y * stride, 8);
                }
                break;
            default: // plane
                plane(p, off, stride, 8, 8, 34, 34);
                break;
        }
    }
}
