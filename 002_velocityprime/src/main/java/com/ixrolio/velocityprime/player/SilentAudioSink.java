package com.ixrolio.velocityprime.player;

/**
 * Drives playback without producing audio: PCM is paced here at real time
 * against a monotonic clock so {@link #framesPlayed()} tracks the playback
 * clock.
 */
public final class SilentAudioSink implements AudioSink {

    /** how far ahead of the played position writes may run, in ns */
    private static final long BUFFER_NS = 100_000_000;

    private final Object lock = new Object();
    /**
     * These defaults let write() pace at 48 kHz stereo even if open() was never called.
     */
    private int rate = 48000;
    private int frameBytes = 4;

    /** total frames accepted, played or not */
    private long written;
    /** clock position banked at the instant playback last stopped */
    private long playedNanos;
    /** when playback resumed; negative while it is stopped */
    private long runningSince = -1;
    /** a pause is in force */
    private boolean userPaused;
    private boolean closed;

    @Override
    public void open(int sampleRate, int channels) {
        rate = sampleRate;
        frameBytes = channels * 2;
    }

    private long playedNanosNow() {
        return playedNanos + (runningSince < 0 ? 0 : System.nanoTime() - runningSince);
    }

    @Override
    public void write(byte[] pcm, int offset, int length) {
        synchronized (lock) {
            // Playback starts when the first audio arrives.
            if (runningSince < 0 && !userPaused) {
                runningSince = System.nanoTime();
            }
            written += length / frameBytes;

            while (!closed) {
                // For example, 48000 frames written at 48000 Hz is 1 s of audio. With 0.95 s
                // played, that is 50 ms ahead, within BUFFER_NS, so write returns.
                long aheadNs = written * 1_000_000_000L / rate - playedNanosNow();
                if (aheadNs <= BUFFER_NS) {
                    return;
                }

                try {
                    // While playing, sleep until the played position catches
                    // up; while stopped (paused), poll or wait to be notified.
                    lock.wait(runningSince < 0 ? 50 : Math.max(1, (aheadNs - BUFFER_NS) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public long framesPlayed() {
        synchronized (lock) {
            // Never ahead of what has been written.
            return Math.min(written, playedNanosNow() * rate / 1_000_000_000);
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            userPaused = true;
            if (runningSince >= 0) {
                // Banks the elapsed running time so the clock stands still while paused.
                playedNanos += System.nanoTime() - runningSince;
                runningSince = -1;
            }
            lock.notifyAll();                         // unblock a producer parked in write()
        }
    }

    @Override
    public void resume() {
        synchronized (lock) {
            userPaused = false;
            // Before any write, resume leaves the clock stopped, so it does not run ahead over
            // audio never queued.
            if (runningSince < 0 && written > 0) {    // only once audio has been written
                runningSince = System.nanoTime();
            }
            lock.notifyAll();
        }
    }

    @Override
    public void drain() {
        synchronized (lock) {
            // Wait until everything written has played, or the sink is closed.
            while (!closed && framesPlayed() < written) {
                // drain() starts the clock even if nothing has started it yet. While paused it
                // only waits for a resume or close.
                if (runningSince < 0 && !userPaused) {
                    runningSince = System.nanoTime();
                }
                try {
                    lock.wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public boolean starving() {
        synchronized (lock) {
            // True only while the clock runs and has passed the end of the written audio. It is
            // false while paused and before the first write.
            return runningSince >= 0 && playedNanosNow() >= written * 1_000_000_000L / rate;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Wakes producers blocked in write() and drain(); they return at their next check.
            closed = true;
            lock.notifyAll();
        }
    }
}
