package com.ixrolio.velocityprime.codec;

/**
 * Inverse MDCT (IMDCT) via a DCT-IV of size {@code m}, which is computed as a
 * pre-twiddled {@code m/2}-point radix-2 complex FFT followed by a post-twiddle.
 * {@code m} must be a power of two, at least 8. Allocates nothing per frame.
 */
public final class Mdct {

    private final int m, h;
    private final double[] preCos, preSin, postCos, postSin;  // DCT pre/post twiddles, size h
    private final double[] fftCos, fftSin;                   // FFT twiddles, size h/2 + 1
    private final int[] rev;                                 // bit-reversal permutation
    private final double[] re, im;                          // FFT workspace
    private final double[] u;                               // DCT-IV result, size m

    /** {@code size} is the number of spectral coefficients per block (output is 2×size samples). */
    public Mdct(int size) {
        // Power of two, at least 8, so h ≥ 4 and the FFT has at least two radix-2 passes.
        if (Integer.bitCount(size) != 1 || size < 8) throw new IllegalArgumentException("size");
        this.m = size;
        this.h = size / 2;                                  // FFT size
        preCos = new double[h]; preSin = new double[h];
        postCos = new double[h]; postSin = new double[h];
        for (int n = 0; n < h; n++) {
            double a = -Math.PI * n / m;                    // pre: e^{-jπn/m}
            preCos[n] = Math.cos(a); preSin[n] = Math.sin(a);
            double b = -Math.PI * (n + 0.25) / m;           // post: e^{-jπ(n+1/4)/m}
            postCos[n] = Math.cos(b); postSin[n] = Math.sin(b);
        }
        // Covers only angles 0 to -π. In fft() t = j·step never exceeds h/2, so this half circle
        // is enough.
        fftCos = new double[h / 2 + 1]; fftSin = new double[h / 2 + 1];
        for (int i = 0; i <= h / 2; i++) {
            fftCos[i] = Math.cos(-2 * Math.PI * i / h);
            fftSin[i] = Math.sin(-2 * Math.PI * i / h);
        }
        rev = new int[h];
        int bits = Integer.numberOfTrailingZeros(h);
        // Reverses the low `bits` bits. For h = 8 (bits = 3), 1 maps to 4 and 3 maps to 6.
        for (int i = 0; i < h; i++) rev[i] = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
        re = new double[h]; im = new double[h];
        u = new double[m];
    }

    /** The coefficient count ({@code size} given at construction). */
    public int size() {
        return m;
    }

    /**
     * DCT-IV of the {@code m} spectral coefficients {@code in[inOff..]} into {@code out}
     * (length ≥ m).
     */
    public void dct4(float[] in, int inOff, double[] out) {
        for (int n = 0; n < h; n++) {                       // twist m/2 complex pairs into bit-reversed FFT input
            double zr = in[inOff + 2 * n];
            double zi = in[inOff + m - 1 - 2 * n];
            // Writing to bit-reversed slots here lets fft() run in place with no separate
            // permutation pass.
            int r = rev[n];
            re[r] = zr * preCos[n] - zi * preSin[n];
            im[r] = zr * preSin[n] + zi * preCos[n];
        }
        fft();                                              // m/2-point FFT, result in re/im
        for (int q = 0; q < h; q++) {                       // post-twiddle, interleave out
            double cr = re[q] * postCos[q] - im[q] * postSin[q];
            double ci = re[q] * postSin[q] + im[q] * postCos[q];
            out[2 * q] = cr;
            out[m - 1 - 2 * q] = -ci;
        }
    }

    private void fft() {
        // iterative radix-2 DIT butterflies over re/im (length h), input already bit-reversed
        for (int len = 2; len <= h; len <<= 1) {
            int half = len >> 1;
            int step = h / len;                             // twiddle index step for this pass
            for (int i = 0; i < h; i += len) {
                for (int j = 0; j < half; j++) {
                    // angle = -2π·j/len → twiddle table index j*step
                    int t = j * step;
                    double wr = fftCos[Math.min(t, h / 2)];
                    double wi = fftSin[Math.min(t, h / 2)];
                    if (t > h / 2) { wr = -fftCos[t - h / 2]; wi = -fftSin[t - h / 2]; }
                    int a = i + j, b = a + half;
                    double vr = re[b] * wr - im[b] * wi;
                    double vi = re[b] * wi + im[b] * wr;
                    // b must be written before a. Both lines need the old re[a] and im[a].
                    re[b] = re[a] - vr; im[b] = im[a] - vi;
                    re[a] = re[a] + vr; im[a] = im[a] + vi;
                }
            }
        }
    }

    /**
     * Inverse MDCT: turn {@code m} spectral coefficients {@code in[inOff..]} into 2·{@code m}
     * time-domain samples {@code out[outOff..]}, scaled by {@code scale}.
     */
    public void inverse(float[] in, int inOff, float[] out, int outOff, double scale) {
        // out needs room for 2·m samples from outOff.
        dct4(in, inOff, u);
        int hh = m / 2;
        // y[0..hh) = u[hh..m); y[hh..3hh) = -u reversed; y[3hh..2m) = -u[0..hh)
        for (int n = 0; n < hh; n++) out[outOff + n] = (float) (u[n + hh] * scale);
        // For m = 8 (hh = 4): out[0..4) = u[4..8), out[4..12) = -u[7] down to -u[0], and
        // out[12..16) = -u[0..4).
        for (int n = hh; n < 3 * hh; n++) out[outOff + n] = (float) (-u[3 * hh - 1 - n] * scale);
        for (int n = 3 * hh; n < 2 * m; n++) out[outOff + n] = (float) (-u[n - 3 * hh] * scale);
    }
}
