package com.ixrolio.velocityprime.net;

import com.ixrolio.velocityprime.media.MediaInput;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A read-ahead wrapper over a {@link MediaStream} that keeps the network read
 * draining in a background thread into a ring buffer, decoupling it from the
 * consumer's pace.
 *
 * Seeks that land inside the buffered window are served from the buffer with
 * no I/O and no restart; only a seek outside it restarts the pump.
 */
public final class PrefetchSource implements MediaInput.Source {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final MediaStream in;
    private final byte[] ring;
    private final Object lock = new Object();
    private final Thread thread;

    private long start;
    private long filled;
    private long readPos;
    private long generation;
    private boolean eof;
    private IOException error;
    private boolean closed;

    public PrefetchSource(MediaStream in, int bufferBytes) {
        this.in = in;
        this.ring = new byte[Math.max(2 * 64 * 1024, bufferBytes)];
        this.start = in.position();
        this.filled = start;
        this.readPos = start;
        // The thread is a daemon, so an unclosed source does not keep the JVM alive.
        this.thread = new Thread(this::run, "velocity-prime-prefetch-" + IDS.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        byte[] chunk = new byte[64 * 1024];
        while (true) {
            long gen;
            long at;
            int room;
            synchronized (lock) {
                // The pump waits while at EOF, while an error is pending, or while less than one
                // chunk of space is free. The 200 ms timeout makes it re-check.
                while (!closed && (eof || error != null || (filled - readPos) >= ring.length - chunk.length)) {
                    try {
                        lock.wait(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) return;
                // Generation and fill point are captured under the lock, and the read runs outside
                // it, so consumer reads and seeks are not blocked by network I/O.
                gen = generation;
                at = filled;
                // room is the free space in the ring, at most one chunk, so unread bytes are never
                // overwritten.
                room = (int) Math.min(chunk.length, ring.length - (filled - readPos));
            }
            int n;
            try {
                // Move the stream to the fill point if a seek restarted the pump.
                if (in.position() != at) in.seek(at);
                n = in.read(chunk, 0, room);
            } catch (IOException e) {
                synchronized (lock) {
                    // An error from a read started before a seek is dropped.
                    if (gen == generation) error = e;
                    lock.notifyAll();
                }
                continue;
            } catch (RuntimeException e) {
                synchronized (lock) {
                    if (gen == generation) error = new IOException(e.getMessage(), e);
                    lock.notifyAll();
                }
                continue;
            }
            synchronized (lock) {
                if (closed) return;
                if (gen != generation) continue; // discard a stale read after a seek
                if (n < 0) eof = true;
                else {
                    for (int i = 0; i < n; ) {
                        // This copy wraps around the ring end. For example, with ring 131,072,
                        // filled 130,536 and n 1,000: 536 bytes go at 130,536 and 464 at 0.
                        int p = (int) ((filled + i) % ring.length);
                        int k = Math.min(n - i, ring.length - p);
                        System.arraycopy(chunk, i, ring, p, k);
                        i += k;
                    }
                    filled += n;
                }
                lock.notifyAll();
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (lock) {
            // The consumer blocks until data arrives, or EOF, an error or close.
            while (!closed && readPos >= filled && !eof && error == null) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (closed) throw new IOException("closed");
            if (readPos >= filled) {
                // Buffered bytes are delivered before a pending error. Clearing the error lets the
                // pump resume and the next read retry.
                if (error != null) {
                    IOException e = error;
                    error = null;
                    throw e;
                }
                return -1; // EOF
            }
            // Only bytes already buffered are returned, so a read may be short.
            int n = (int) Math.min(len, filled - readPos);
            for (int i = 0; i < n; ) {
                int p = (int) ((readPos + i) % ring.length);
                int k = Math.min(n - i, ring.length - p);
                System.arraycopy(ring, p, b, off + i, k);
                i += k;
            }
            readPos += n;
            // The pump is woken because this read freed space in the ring.
            lock.notifyAll();
            return n;
        }
    }

    @Override
    public void seek(long offset) {
        synchronized (lock) {
            // The oldest byte still held is filled − ring.length, but never before start, the
            // point of the last restart.
            long oldest = Math.max(start, filled - ring.length);
            // offset == filled counts as inside: the reader simply waits for the next byte to
            // arrive.
            if (offset >= oldest && offset <= filled) {
                readPos = offset; // inside the buffered window: no I/O
                lock.notifyAll();
                return;
            }
            // Outside the window: restart the pump at the new offset.
            generation++;
            start = offset;
            filled = offset;
            readPos = offset;
            eof = false;
            error = null;
            lock.notifyAll();
        }
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public long length() {
        return in.length();
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Closing order: flag, abort to unblock a network read, interrupt a wait, join up to 2
            // s, then close the stream.
            closed = true;
            lock.notifyAll();
        }
        in.abort(); // unblock a pending network read
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        in.close();
    }

    /**
     * Bytes buffered ahead of the consumer, or {@link Long#MAX_VALUE} once the
     * source is finished (EOF) or the buffer is full.
     */
    public long bufferedAhead() {
        synchronized (lock) {
            long ahead = filled - readPos;
            // The "full" threshold matches the pump's stop condition, ring.length − 64 KiB.
            return (eof || ahead >= ring.length - 64 * 1024) ? Long.MAX_VALUE : ahead;
        }
    }

    /**
     * True once this source has been closed.
     */
    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }
}
