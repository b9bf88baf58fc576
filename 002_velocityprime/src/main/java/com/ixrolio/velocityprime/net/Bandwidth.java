package com.ixrolio.velocityprime.net;

/**
 * Exponentially-weighted moving average of observed download bandwidth,
 * fed by {@link MediaStream}'s {@link MediaStream.BandwidthListener} hook.
 * Samples are batched until at least 0.5 s or 4 MiB have accumulated so
 * timing noise on small reads doesn't make the estimate jump around.
 *
 * Thread-safe: sampling and {@link #bitsPerSecond()} are synchronized.
 */
public final class Bandwidth implements MediaStream.BandwidthListener {

    private static final double ALPHA = 0.15;
    private static final long WINDOW_NS = 500_000_000L;

    private double estimate = -1;          // bits/s; -1 = no sample yet
    private long windowBytes;
    private long windowNanos;

    @Override
    public synchronized void sample(long bytes, long nanos) {
        windowBytes += bytes;
        // A zero duration is counted as 1 ns, so the rate division below never divides by zero.
        windowNanos += Math.max(nanos, 1);
        // Samples are held until the window reaches 0.5 s or 4 MiB (4 << 20 = 4,194,304 bytes).
        if (windowNanos < WINDOW_NS && windowBytes < (4 << 20)) return;
        // For example, 4,194,304 bytes in 0.5 s gives 67,108,864 bits/s.
        double bps = windowBytes * 8.0 * 1_000_000_000L / windowNanos;
        // The first window seeds the estimate. Each later window moves it 15% of the way toward
        // the new rate.
        estimate = estimate < 0 ? bps : estimate + ALPHA * (bps - estimate);
        windowBytes = 0;
        windowNanos = 0;
    }

    /** Smoothed estimate in bits/second, or -1 before the first sample. */
    public synchronized double bitsPerSecond() {
        return estimate;
    }
}
