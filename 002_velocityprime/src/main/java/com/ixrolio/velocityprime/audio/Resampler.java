package com.ixrolio.velocityprime.audio;

import java.util.Arrays;

/**
 * Band-limited sample-rate converter: Blackman-windowed sinc interpolation with a 256-phase polyphase
 * kernel, linearly interpolated between phases. The cutoff tracks the lower of the two rates, a little
 * below its Nyquist frequency, and each phase is normalized to unit DC gain.
 *
 * <p>Streaming: {@link #process} may be fed blocks of any size — the history keeps the kernel's
 * lookahead across calls (flushed at the end with {@link #tail()} zero frames), and output equals the
 * input at 1:1 ratios.
 */
public final class Resampler {
    private static final int TAPS = 32;   // half = 16 each side
    private static final int PHASES = 256;

    private final int channels;
    private final double step;                    // input samples per output sample
    private final float[] kernel;                 // (PHASES+1) * TAPS, linearly blended between phases
    private final boolean passthrough;            // 1:1
    private float[] hist;                         // histFrames * channels of buffered input
    private int histFrames;
    private double pos;                           // read position within hist

    public Resampler(int inRate, int outRate, int channels) {
        this.channels = channels;
        passthrough = inRate == outRate;
        // Example: 44100 to 48000 gives 0.91875 input frames per output frame.
        this.step = (double) inRate / outRate;
        // Downsampling from 48000 to 44100 puts the cutoff at 0.91875 × 0.97 ≈ 0.891 of the input
        // Nyquist.
        double cutoff = Math.min(1.0, (double) outRate / inRate) * 0.97; // keep a little below Nyquist
        kernel = new float[(PHASES + 1) * TAPS];
        // PHASES + 1 rows give the blend at phase 255 a next row to reach.
        for (int p = 0; p <= PHASES; p++) {
            double frac = p / (double) PHASES;
            double sum = 0;
            for (int t = 0; t < TAPS; t++) {
                double x = (t - TAPS / 2 + 1) - frac;     // distance from the blended centre sample
                double s = x == 0 ? 1 : Math.sin(Math.PI * x * cutoff) / (Math.PI * x * cutoff);
                double n = (t + 1 - frac) / TAPS;         // Blackman window over the support
                double w = 0.42 - 0.5 * Math.cos(2 * Math.PI * n) + 0.08 * Math.cos(4 * Math.PI * n);
                // Clamped at 0 so tiny negative window values at the edges can't flip a tap's
                // sign.
                double k = s * Math.max(0, w);
                kernel[p * TAPS + t] = (float) k;
                sum += k;
            }
            for (int t = 0; t < TAPS; t++)
                kernel[p * TAPS + t] /= (float) sum;       // normalize DC gain to 1.0 per phase
        }
        hist = new float[(TAPS * 2) * channels];
        // Tap 15 is the kernel centre at phase 0, so 15 zero frames line the first output up with
        // the first real input frame.
        histFrames = TAPS / 2 - 1;                          // zero lead-in so early outputs exist
        pos = 0;
    }

    /** Zero frames to append at end-of-stream so the tail's lookahead samples are produced. */
    public static int tail() {
        // 17 frames: the kernel's 16-frame lookahead plus one.
        return TAPS / 2 + 1;
    }

    /** Upper bound on output frames for {@code inFrames} input frames. */
    public int maxOutput(int inFrames) {
        // The +4 absorbs the fractional read position carried between calls.
        return (int) Math.ceil(inFrames / step) + 4;
    }

    /** Appends {@code frames} interleaved input frames and returns the interleaved output frames
     *  written to {@code out}, which must hold at least {@link #maxOutput} frames. */
    public int process(float[] in, int frames, float[] out) {
        if (passthrough) {
            System.arraycopy(in, 0, out, 0, frames * channels);
            return frames;
        }
        int need = (histFrames + frames) * channels;
        if (hist.length < need)
            hist = Arrays.copyOf(hist, need * 2);
        System.arraycopy(in, 0, hist, histFrames * channels, frames * channels);
        histFrames += frames;

        int n = 0;
        while (true) {
            int ip = (int) pos;              // first tap sample index
            // All 32 taps must be buffered; otherwise wait for more input.
            if (ip + TAPS > histFrames)
                break;
            double frac = pos - ip;
            // Example: frac 0.3 gives fp 76.8, so row 76 is blended 0.8 of the way toward row 77.
            double fp = frac * PHASES;
            int ph = (int) fp;
            float a = (float) (fp - ph);
            int k0 = ph * TAPS, k1 = k0 + TAPS;
            for (int c = 0; c < channels; c++) {
                float s = 0;
                int base = ip * channels + c;
                for (int t = 0; t < TAPS; t++) {
                    float k = kernel[k0 + t] + (kernel[k1 + t] - kernel[k0 + t]) * a;
                    s += hist[base + t * channels] * k;
                }
                out[n * channels + c] = s;
            }
            n++;
            pos += step;
        }

        // drop consumed history; frames from the read position on are kept because their lookahead
        // is incomplete
        int consumed = (int) pos;
        int keep = histFrames - consumed;
        System.arraycopy(hist, (consumed) * channels, hist, 0, keep * channels);
        histFrames = keep;
        pos -= consumed;
        return n;
    }

    /** Restarts from a fresh source position (seek): drops all history and restores the silent
     *  lead-in — continuity with the prior stream is deliberately not attempted. */
    public void reset() {
        Arrays.fill(hist, 0.0f);
        histFrames = TAPS / 2 - 1;
        pos = 0;
    }
}
