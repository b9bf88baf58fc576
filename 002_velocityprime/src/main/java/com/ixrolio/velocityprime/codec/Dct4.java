package com.ixrolio.velocityprime.codec;

/**
 * DCT-IV of even size {@code n} whose half has no prime factors other than 2, 3 and 5,
 * by repackaging the transform as an n/2-point complex FFT via the pre-twiddle / FFT /
 * post-twiddle identity. The FFT is mixed-radix (4, 2, 3, 5). {@link #transform}
 * allocates nothing per call.
 *
 * <pre>X[k] = Σ_{n=0}^{N-1} x[n]·cos(π/N·(n+1/2)·(k+1/2))</pre>
 */
public final class Dct4 {

    private final int n, h;
    private final double[] preCos, preSin, postCos, postSin;  // size N/2
    private final double[] twCos, twSin;                      // FFT twiddles for length N/2
    private final double[] inRe, inIm, outRe, outIm;          // FFT scratch
    /**
     * Sized for the largest radix, 5. These and the FFT buffers are shared fields, so one instance
     * must not run two transforms at once.
     */
    private final double[] tr = new double[5], ti = new double[5]; // butterfly temps

    public Dct4(int size) {
        // Size 2 passes this check, giving h = 1 and a one-point FFT.
        if (size < 2 || (size & 1) != 0) {
            throw new IllegalArgumentException("DCT-IV size must be even: " + size);
        }
        int m = size / 2;                               // FFT size
        // fft() only knows radices 4, 2, 3 and 5. Size 240 gives h = 120 = 2³·3·5 and passes; size
        // 14 gives h = 7 and is rejected.
        for (int f : new int[] {2, 3, 5}) {             // require factors of 2, 3, 5 only
            while (m % f == 0) m /= f;
        }
        if (m != 1) {
            throw new IllegalArgumentException("DCT-IV size " + size + " has factors other than 2, 3, 5");
        }
        this.n = size;
        this.h = size / 2;
        preCos = new double[h]; preSin = new double[h];
        postCos = new double[h]; postSin = new double[h];
        for (int i = 0; i < h; i++) {
            double a = -Math.PI * (i + 0.25) / n;       // pre: e^{-jπ(i+1/4)/N}
            preCos[i] = Math.cos(a); preSin[i] = Math.sin(a);
            double b = -Math.PI * i / n;                // post: e^{-jπi/N}
            postCos[i] = Math.cos(b); postSin[i] = Math.sin(b);
        }
        twCos = new double[h]; twSin = new double[h];   // e^{-j2πi/(N/2)}
        for (int i = 0; i < h; i++) {
            twCos[i] = Math.cos(-2 * Math.PI * i / h);
            twSin[i] = Math.sin(-2 * Math.PI * i / h);
        }
        inRe = new double[h]; inIm = new double[h];
        outRe = new double[h]; outIm = new double[h];
    }

    /** The transform size N. */
    public int size() {
        return n;
    }

    /**
     * Transform {@code in} (samples read at {@code in[inOffset + k*inStride]}, k < N) into
     * {@code out} (at least N long).
     */
    public void transform(float[] in, int inOffset, int inStride, double[] out) {
        // build N/2 complex values z[i] = x[2i] + j·x[N-1-2i], twist by e^{-jπ(i+1/4)/N}
        for (int i = 0; i < h; i++) {
            double zr = in[inOffset + 2 * i * inStride];
            double zi = in[inOffset + (n - 1 - 2 * i) * inStride];
            inRe[i] = zr * preCos[i] - zi * preSin[i];
            inIm[i] = zr * preSin[i] + zi * preCos[i];
        }
        fft(0, 1, h, 0);                                // N/2-point FFT: inRe/inIm -> outRe/outIm
        for (int q = 0; q < h; q++) {
            double cr = outRe[q] * postCos[q] - outIm[q] * postSin[q];  // Re{ y·e^{-jπk/N} }
            double ci = outRe[q] * postSin[q] + outIm[q] * postCos[q];  // Im{ y·e^{-jπk/N} }
            out[2 * q] = cr;
            // Odd outputs fill from the top down, with the imaginary part negated.
            out[n - 1 - 2 * q] = -ci;
        }
    }

    /** Mixed-radix Cooley-Tukey over {@code in[inOffset + k*stride]}, k < {@code len} → {@code out[outOffset..]}. */
    private void fft(int inOffset, int stride, int len, int outOffset) {
        if (len == 1) {
            outRe[outOffset] = inRe[inOffset];
            outIm[outOffset] = inIm[inOffset];
            return;
        }
        // Radix 4 is tried before 2, so h = 8 splits as 4·2 rather than 2·2·2.
        int p = len % 4 == 0 ? 4 : (len % 2 == 0 ? 2 : (len % 3 == 0 ? 3 : 5));
        int m = len / p;
        for (int r = 0; r < p; r++) {
            // Sub-transform r reads every p-th input from offset r and writes its m results to the
            // contiguous block starting at outOffset + r·m.
            fft(inOffset + r * stride, stride * p, m, outOffset + r * m);
        }
        // len always divides h, so this is exact. With h = 120 and len = 30 the step is 4, and
        // index r·k·4 in the length-120 table is e^{-j2π·rk/30}.
        int twStep = h / len;                           // twiddle for e^{-j2πk/len}
        for (int k = 0; k < m; k++) {
            // twiddle sub-transforms, then an in-place radix-p butterfly
            for (int r = 0; r < p; r++) {
                int idx = outOffset + r * m + k;
                int t = (r * k * twStep) % h;
                double wr = twCos[t], wi = twSin[t];
                double xr = outRe[idx], xi = outIm[idx];
                tr[r] = xr * wr - xi * wi;
                ti[r] = xr * wi + xi * wr;
            }
            for (int q = 0; q < p; q++) {
                double sr = 0, si = 0;
                for (int r = 0; r < p; r++) {
                    // h/p steps the table by one p-th of a turn, giving the radix-p root
                    // e^{-j2π·rq/p}.
                    int t = (r * q % p) * (h / p);
                    double wr = twCos[t], wi = twSin[t];
                    sr += tr[r] * wr - ti[r] * wi;
                    si += tr[r] * wi + ti[r] * wr;
                }
                // These are the same p slots the twiddle loop read for this k. tr/ti hold copies,
                // so overwriting them in place is sound.
                outRe[outOffset + k + q * m] = sr;
                outIm[outOffset + k + q * m] = si;
            }
        }
    }
}
