package com.ixrolio.velocityprime.net;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.model.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;

/**
 * A resumable HTTP byte stream for a media URL.
 *
 * Media is pulled in {@code chunkSize} range requests, each opened only when
 * the previous one is exhausted. {@link #read} transparently reconnects
 * mid-chunk on I/O errors (resuming at the exact byte offset), drops
 * connections that stay below the configured minimum speed, and refreshes
 * the source's URL on expiry or when the server refuses it, so consumers see
 * one continuous, seekable stream.
 *
 * Not thread-safe, except for {@link #abort()}. The position is tracked
 * locally and sent to the server via Range headers.
 */
public final class MediaStream extends InputStream {

    /** Sink for per-read bandwidth samples (e.g. {@link Bandwidth}). */
    @FunctionalInterface
    public interface BandwidthListener {
        void sample(long bytes, long nanos);
    }

    /** Speed-check window for the slow-stream restart. */
    private static final long SPEED_WINDOW_NS = 4_000_000_000L;
    private static final int MAX_SLOW_RESTARTS = 3;

    private final Http http;
    private final StreamSource source;
    private final NetworkOptions opt;
    private final BandwidthListener bandwidth;

    private MediaFormat format;
    private long position;      // next byte to read
    private long total;         // content length, or -1
    private Http.RangeStream current;
    private long chunkEnd = -1; // inclusive end of current range; -1 = none open

    private long windowStart;
    private long windowBytes;
    private int slowRestarts;

    private boolean closed;
    private final byte[] one = new byte[1];

    public MediaStream(Http http, StreamSource source, long startPosition, BandwidthListener bandwidth) {
        this.http = http;
        this.source = source;
        this.opt = http.options();
        this.format = source.format();
        // A negative start position is clamped to 0.
        this.position = Math.max(0, startPosition);
        this.total = format.contentLength();
        this.bandwidth = bandwidth;
    }

    /**
     * Known content length, or -1 when not yet known (see {@link #resolveLength()}).
     */
    public long length() {
        return total;
    }

    /**
     * Resolve the content length, opening the first range if needed. -1 if unknown.
     */
    public long resolveLength() throws IOException {
        if (total < 0) {
            ensureOpen();
            if (total < 0) total = -1;
        }
        return total;
    }

    public long position() {
        return position;
    }

    public MediaFormat format() {
        return format;
    }

    /**
     * Reposition; the next read reconnects at the new offset.
     */
    public void seek(long pos) {
        // Seeking to the current position keeps the open connection.
        if (pos == position) return;
        closeCurrent();
        position = Math.max(0, pos);
    }

    @Override
    public int read() throws IOException {
        int n = read(one, 0, 1);
        // The byte is masked to 0–255, so a 0xFF byte is not confused with -1 (end of stream).
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("Stream closed");
        if (len == 0) return 0;
        // With a known total, reading at or past the end returns -1 without opening a connection.
        if (total >= 0 && position >= total) return -1;

        int failures = 0;
        while (true) {
            try {
                // chunkEnd is -1 when no range is open. Once position passes chunkEnd, the current
                // range is used up and the next one must be opened.
                if (current == null || position > chunkEnd) {
                    ensureOpen();
                    if (total >= 0 && position >= total) return -1;
                }
                // Computed without "+ 1" on chunkEnd, which may be Long.MAX_VALUE.
                int max = (int) Math.min(len - 1L, chunkEnd - position) + 1;
                long t0 = System.nanoTime();
                int n = current.read(b, off, max);
                long dt = System.nanoTime() - t0;
                if (n < 0) {
                    closeCurrent();
                    if (total >= 0 && position >= total) return -1; // genuine end
                    // An unranged 200 with unknown total runs to the end of the object, so its end
                    // of stream is the real end.
                    if (total < 0 && chunkEnd == Long.MAX_VALUE) return -1;
                    // This is caught by the IOException handler below and retried from the same
                    // position.
                    throw new IOException("Connection closed early at byte " + position);
                }
                // position advances only by bytes actually delivered, so a reconnect resumes at
                // the exact byte.
                position += n;
                if (bandwidth != null) bandwidth.sample(n, dt);
                checkSpeed(n);
                return n;
            } catch (Http.StatusException e) {
                closeCurrent();
                failures++;
                // 416 means the range starts past the end, which happens when the known total was
                // stale.
                if (e.status() == 416) return -1; // range past EOF (stale total)
                // These statuses refresh the URL without sleeping. failures counts every error
                // kind within this call, so the third failure overall ends in BLOCKED.
                if (e.status() == 403 || e.status() == 410 || e.status() == 404) {
                    if (failures > 2)
                        throw new VelocityException(VelocityException.Reason.BLOCKED,
                                "Stream refused after refreshing: " + e.getMessage(), e);
                    refreshUrl(e.status());
                } else if (failures > opt.maxRetries()) {
                    throw e;
                } else {
                    sleep(failures);
                }
            } catch (InterruptedIOException e) {
                // An interrupt or close is passed on; only a plain timeout is retried.
                closeCurrent();
                // close() and abort() set closed, so a read torn down from another thread is not
                // retried.
                if (Thread.currentThread().isInterrupted() || closed) throw e;
                if (++failures > opt.maxRetries()) throw e;
                VelocityLog.debug("Stream timeout at " + position + ", retrying (" + failures + ")");
                sleep(failures);
            } catch (IOException e) {
                closeCurrent();
                if (closed) throw e; // we closed it
                if (++failures > opt.maxRetries()) throw e;
                VelocityLog.debug("Stream error at " + position + ": " + e.getMessage()
                        + ", retrying (" + failures + ")");
                sleep(failures);
            }
        }
    }

    @Override
    public long skip(long n) {
        if (n <= 0) return 0;
        // A target past a known total is clamped to it. An unknown total allows any forward
        // target.
        long target = (total >= 0) ? Math.min(total, position + n) : (position + n);
        long skipped = target - position;
        // Small forward skips inside the open chunk: read and discard rather than
        // opening a new range. Fall back to a seek the moment a read errors.
        if (current != null && target <= chunkEnd && skipped < 262144) {
            byte[] buf = new byte[8192];
            long left = skipped;
            try {
                while (left > 0) {
                    int r = read(buf, 0, (int) Math.min(buf.length, left));
                    if (r < 0) break;
                    left -= r;
                }
            } catch (IOException ignored) {
                // After an error, seeking to the target drops the connection and moves position
                // there, so the whole skip counts.
                seek(target);
            }
            // If end of stream stopped the loop early, the bytes not reached are subtracted. For
            // example, skipping 1000 with 300 left reports 300.
            return skipped - Math.max(0, target - position);
        }
        seek(target);
        return skipped;
    }

    @Override
    public int available() {
        // No estimate is given, because whether a read would block depends on the network.
        return 0;
    }

    @Override
    public void close() {
        closed = true;
        closeCurrent();
    }

    /**
     * Tear down from another thread to interrupt a blocked read.
     */
    public void abort() {
        // closed is set first, so the read interrupted by the abort rethrows instead of retrying.
        closed = true;
        Http.RangeStream c = current;
        if (c != null) c.abort();
    }

    // --------------------------------------------------------------- internals

    private void ensureOpen() throws IOException {
        closeCurrent();
        // A URL for which format.isExpired(60) is true is refreshed before opening the range.
        if (format.isExpired(60)) refreshUrl(0);
        // For example, with a 10 MiB chunk at position 0, end = 10,485,759. It is then clamped to
        // the last byte when the total is known.
        long end = position + opt.chunkSize() - 1;
        if (total >= 0) end = Math.min(end, total - 1);
        Map<String, String> headers = Map.of("User-Agent", format.userAgent());
        current = http.openRange(format.url(), headers, position, end);
        if (current.total() >= 0) total = current.total();
        if (current.status() == 200 && position > 0) {
            // The server sent the whole object, so the bytes before position are discarded.
            current.skipNBytes(position); // server ignored Range
        }
        // A 200 reply is a stream to EOF; only a 206 honours chunk boundaries.
        chunkEnd = current.status() == 206 ? end : (total >= 0 ? total - 1 : Long.MAX_VALUE);
        if (current.status() == 206 && current.length() >= 0) {
            // A shorter 206 than requested narrows the chunk. For example, position 1000 with
            // length 500 gives chunkEnd 1499.
            chunkEnd = Math.min(chunkEnd, position + current.length() - 1);
        }
        // Each new connection starts a fresh speed window.
        windowStart = System.nanoTime();
        windowBytes = 0;
    }

    /**
     * Slow-stream detection: if a 4 s window averages under the configured
     * floor, drop the connection so the next read reconnects.
     */
    private void checkSpeed(int n) {
        if (opt.minSpeed() <= 0) return;
        windowBytes += n;
        long elapsed = System.nanoTime() - windowStart;
        if (elapsed < SPEED_WINDOW_NS) return;
        // For example, 65,536 bytes over 4 s gives 16,384 bytes/s, under the default 32 KiB/s
        // floor.
        long bps = windowBytes * 1_000_000_000L / Math.max(1, elapsed);
        windowStart = System.nanoTime();
        windowBytes = 0;
        // At most 3 slow restarts happen in a row. After that, slow windows are tolerated until a
        // window at or above the floor resets the count.
        if (bps < opt.minSpeed() && slowRestarts < MAX_SLOW_RESTARTS) {
            slowRestarts++;
            VelocityLog.debug("Connection slow (" + (bps / 1024) + " KiB/s), reconnecting");
            closeCurrent();
        } else if (bps >= opt.minSpeed()) {
            slowRestarts = 0;
        }
    }

    private void refreshUrl(int status) {
        VelocityLog.info("Refreshing stream URL for itag " + format.itag()
                + (status > 0 ? " after HTTP " + status : " (expired)"));
        format = source.refresh();
        // total is overwritten only when the refreshed format knows its length.
        if (format.contentLength() >= 0) total = format.contentLength();
    }

    private void closeCurrent() {
        Http.RangeStream c = current;
        current = null;
        // Clearing chunkEnd to -1 forces the next read to call ensureOpen().
        chunkEnd = -1;
        if (c != null) {
            try {
                // abort() rather than close(), so a failed or slow connection is dropped without
                // draining.
                c.abort();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void sleep(int attempt) throws InterruptedIOException {
        long base = opt.retryDelay().toMillis();
        // This is Http.backoff's schedule without jitter. An interrupt becomes
        // InterruptedIOException, which read() rethrows because the flag is set.
        long delay = Math.min(base << Math.min(attempt - 1, 3), base * 8);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while retrying");
        }
    }
}
