package com.ixrolio.velocityprime.audio;

import java.util.Arrays;

/**
 * Pitch-preserving time stretch: WSOLA-style overlap-add with a cross-correlation search over a
 * small window for the read offset, so successive grains line up instead of stuttering or smearing.
 * At speed 1 the input passes through unchanged.
 */
public final class TimeStretcher {
    private static final int SEARCH_MS = 8;   // correlation search radius

    private final int channels, win, hop, search;
    private final float[] window;
    private float[] in = new float[0];            // input history, consumed from the front
    private int inFrames;
    private final float[] overlap;                // hop frames of the previous grain's tail
    private double readPos;                       // ideal stream position, input frames
    private double speed = 1.0;

    public TimeStretcher(int sampleRate, int channels) {
        this.channels = channels;
        // 30 ms grains, rounded down to even and at least 64 frames: 48 kHz gives 1440 and a
        // 720-frame hop. Even length makes the two Hann halves at 50% overlap sum to 1.
        this.win = Math.max(64, sampleRate * 30 / 1000) & ~1;
        this.hop = win / 2;
        // 8 ms at 48 kHz is 384 frames, so offsets 0 to 768 past the ideal position are tried.
        this.search = sampleRate * SEARCH_MS / 1000;
        window = new float[win];
        for (int i = 0; i < win; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / win)); // Hann
        overlap = new float[hop * channels];
    }

    /** Sets the playback speed; 1 = pass-through. Changing it drops the history. */
    public void setSpeed(double s) {
        if (s != speed) {
            // History and overlap were built at the old speed.
            speed = s;
            reset();
        }
    }

    public double speed() {
        return speed;
    }

    /** Upper bound on output frames for {@code inFrames} input frames at the current speed. */
    public int maxOutput(int inFrames) {
        // Speeds below 1 expand the output. The 2 × win term adds room beyond the scaled input.
        return (int) Math.ceil(inFrames / Math.min(1.0, speed)) + win * 2;
    }

    /** Same contract as {@link Resampler#process}, but the output rate equals the input rate. */
    public int process(float[] src, int frames, float[] out) {
        // Nothing is buffered in pass-through.
        if (speed == 1) {
            System.arraycopy(src, 0, out, 0, frames * channels);
            return frames;
        }
        int need = (inFrames + frames) * channels;
        if (in.length < need)
            in = Arrays.copyOf(in, Math.max(need, in.length * 2));
        System.arraycopy(src, 0, in, inFrames * channels, frames * channels);
        inFrames += frames;

        int n = 0;
        while (true) {
            int base = (int) readPos;
            // A grain needs win frames past the furthest search offset, so stop until enough input
            // is buffered.
            if (base + win + search * 2 + hop >= inFrames)
                break;
            // Search: maximize correlation between the carried overlap and the next hop frames.
            int best = 0;
            // Starts below any score so an offset is always chosen. A zero overlap, as on the
            // first grain, scores 0 everywhere and keeps offset 0.
            double bestScore = -Double.MAX_VALUE;
            for (int d = 0; d <= search * 2; d += 2) { // stride 2: halves the cost for grain positions
                double score = 0;
                int s = (base + d) * channels;
                for (int i = 0; i < hop; i += 4)       // stride 4
                    for (int c = 0; c < channels; c++)
                        score += overlap[i * channels + c] * in[s + i * channels + c];
                if (score > bestScore) {
                    bestScore = score;
                    best = d;
                }
            }
            int s = (base + best) * channels;
            // emit: the carried tail plus this grain's windowed head
            for (int i = 0; i < hop; i++)
                for (int c = 0; c < channels; c++)
                    out[(n + i) * channels + c] = overlap[i * channels + c]
                            + in[s + i * channels + c] * window[i];
            // carry this grain's windowed tail
            for (int i = 0; i < hop; i++)
                for (int c = 0; c < channels; c++)
                    overlap[i * channels + c] = in[s + (hop + i) * channels + c] * window[hop + i];
            n += hop;
            // Example: at speed 2, each 720-frame output hop advances 1440 input frames.
            readPos += hop * speed; // the ideal (unsearched) stream position advances at the grain rate
        }
        // drop consumed history, keeping the search radius behind the read position
        int drop = Math.max(0, (int) readPos - search);
        if (drop > 0) {
            System.arraycopy(in, drop * channels, in, 0, (inFrames - drop) * channels);
            inFrames -= drop;
            readPos -= drop;
        }
        return n;
    }

    /**
     * Keeps the array capacity and the current speed.
     */
    public void reset() {
        inFrames = 0;
        readPos = 0;
        Arrays.fill(overlap, 0);
    }
}
