/*
 * Buffers bytes from a Source and tracks the absolute offset of buf[0] in bufStart, so position()
 * is bufStart+pos. Reads drain buf[pos, lim) and refill from the source, with large reads
 * bypassing the buffer. A seek that lands in the current window only moves pos. Other seeks
 * reposition a seekable source and empty the buffer, while forward-only sources can only skip
 * ahead by reading. The factory methods adapt a file channel, an in-memory window, an InputStream
 * of known length and a MediaStream to Source.
 */
package com.ixrolio.velocityprime.media;

import com.ixrolio.velocityprime.net.MediaStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Seekable, buffered reader over media bytes. Seeks inside the buffered
 * window are free; others go to the source, or read forward when the source
 * can't seek.
 */
public final class MediaInput implements AutoCloseable {
    /** The byte source: a linear stream with optional positioned jumps. */
    public interface Source extends AutoCloseable {
        /**
         * Returns the number of bytes read. refill() treats 0 or a negative result as end of data.
         */
        int read(byte[] b, int off, int len) throws IOException;

        /** Repositions to an absolute byte offset. */
        void seek(long offset) throws IOException;

        boolean canSeek();

        /** Total stream length, or -1 if unknown. */
        long length();

        @Override
        void close() throws IOException;
    }

    private final Source src;
    private final byte[] buf;
    /**
     * pos is the next byte to hand out and lim the count of valid bytes in buf.
     */
    private int pos;
    private int lim;
    private long bufStart; // absolute offset of buf[0]

    /**
     * startOffset must equal the source's current absolute position, because the empty buffer
     * starts there.
     */
    public MediaInput(Source src, long startOffset, int bufferSize) {
        this.src = src;
        this.buf = new byte[bufferSize];
        this.bufStart = startOffset;
    }

    /** A local file: a fully seekable source. */
    public static MediaInput of(Path file) throws IOException {
        FileChannel ch = FileChannel.open(file, StandardOpenOption.READ);
        return new MediaInput(new Source() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // FileChannel.read returns -1 at end of file, which refill() treats as end.
                return ch.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void seek(long offset) throws IOException {
                ch.position(offset);
            }

            @Override
            public boolean canSeek() {
                return true;
            }

            @Override
            public long length() {
                try {
                    return ch.size();
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        }, 0, 64 << 10);
    }

    /** In-memory bytes. */
    public static MediaInput of(byte[] data) {
        return of(data, 0, data.length, 0);
    }

    /**
     * A window of bytes at absolute offsets {@code [baseOffset, baseOffset+len)}.
     * Seeking inside the window is free; outside it the seek throws.
     */
    public static MediaInput of(byte[] data, int off, int len, long baseOffset) {
        return new MediaInput(new Source() {
            // p is an index into data, kept between off and off+len.
            private int p = off;

            @Override
            public int read(byte[] b, int o, int n) {
                // Returns -1 once the window is used up.
                int k = Math.min(n, off + len - p);
                if (k <= 0) {
                    return -1;
                }
                System.arraycopy(data, p, b, o, k);
                p += k;
                return k;
            }

            @Override
            public void seek(long offset) throws IOException {
                long rel = offset - baseOffset;
                // rel equal to len is allowed and positions at the end. With baseOffset 1000 and
                // len 500, seek(1500) succeeds and seek(1501) throws.
                if (rel < 0 || rel > len) {
                    throw new EOFException("Offset " + offset + " is outside this buffer");
                }
                p = off + (int) rel;
            }

            @Override
            public boolean canSeek() {
                return true;
            }

            @Override
            public long length() {
                return baseOffset + len;
            }

            @Override
            public void close() {
            }
        }, baseOffset, 8 << 10);
    }

    /** A forward-only stream of known length. */
    public static MediaInput of(InputStream in, long startOffset, long length) {
        return new MediaInput(new Source() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public void seek(long offset) throws IOException {
                // MediaInput.seek calls this only when canSeek() is true, so forward moves on this
                // source go through skip() instead.
                throw new IOException("This stream can't seek");
            }

            @Override
            public boolean canSeek() {
                return false;
            }

            @Override
            public long length() {
                return length;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        }, startOffset, 64 << 10);
    }

    public static MediaInput of(MediaStream in) {
        return new MediaInput(new Source() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public void seek(long offset) {
                in.seek(offset);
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
                in.close();
            }
        }, in.position(), 64 << 10);
    }

    public boolean canSeek() {
        return src.canSeek();
    }

    public long length() {
        return src.length();
    }

    public long position() {
        return bufStart + pos;
    }

    /** Moves to an absolute byte offset — free when inside the buffered window. */
    public void seek(long offset) throws IOException {
        // The upper bound is inclusive. Landing at pos==lim makes the next read refill, and
        // refill() advances bufStart by lim, so the offset stays correct.
        if (offset >= bufStart && offset <= bufStart + lim) {
            pos = (int) (offset - bufStart);
            return;
        }
        long here = position();
        if (!src.canSeek()) {
            // A forward-only source can only move ahead by reading through.
            if (offset >= here) {
                skip(offset - here);
                return;
            }
            throw new IOException("Can't seek back in this stream (from " + here + " to " + offset + ")");
        }
        src.seek(offset);
        // The buffer restarts empty at the new offset.
        bufStart = offset;
        pos = 0;
        lim = 0;
    }

    private boolean refill() throws IOException {
        // Moves bufStart past the window just consumed before reading, so buf[0] keeps matching
        // its absolute offset. For example, bufStart 0 with lim 65536 becomes 65536.
        bufStart += lim;
        pos = 0;
        lim = 0;
        int n = src.read(buf, 0, buf.length);
        if (n <= 0) {
            return false;
        }
        lim = n;
        return true;
    }

    public int read() throws IOException {
        if (pos >= lim && !refill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= lim) {
            // Reads at least as large as the buffer go straight to the caller's array. bufStart
            // still advances by n so position() stays right while pos and lim stay 0.
            if (len >= buf.length) {
                // Bulk path: never copy large blocks through the small buffer.
                bufStart += lim;
                pos = 0;
                lim = 0;
                int n = src.read(b, off, len);
                if (n > 0) {
                    bufStart += n;
                }
                return n;
            }
            if (!refill()) {
                return -1;
            }
        }
        // Returns only what is buffered, so the count may be short. readFully() loops to fill the
        // whole range.
        int n = Math.min(len, lim - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException("Unexpected end of data at byte " + position());
            }
            off += n;
            len -= n;
        }
    }

    public byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        readFully(b, 0, len);
        return b;
    }

    /** Skips {@code n} bytes: in-buffer advance, source seek, or read-through. */
    public void skip(long n) throws IOException {
        if (n <= 0) {
            return;
        }
        // A skip that fits in the buffered bytes only moves pos.
        long inBuf = lim - pos;
        if (n <= inBuf) {
            pos += (int) n;
            return;
        }
        if (src.canSeek()) {
            // The target lies past the window, so seek() repositions the source.
            seek(position() + n);
            return;
        }
        // Drops the rest of the buffer, then refills and consumes min(n, lim) each round. For
        // example, n=100000 with a 65536 buffer and nothing buffered takes 65536 and then 34464,
        // leaving pos=34464.
        n -= inBuf;
        pos = lim;
        while (n > 0) {
            if (!refill()) {
                throw new EOFException("Unexpected end of data while skipping");
            }
            int k = (int) Math.min(n, lim);
            pos = k;
            n -= k;
        }
    }

    /** True while at least one more byte follows (refills the buffer if needed). */
    public boolean hasMore() throws IOException {
        // Refilling may block on I/O and advances bufStart, but position() is unchanged.
        return pos < lim || refill();
    }

    public int u8() throws IOException {
        int v = read();
        if (v < 0) {
            throw new EOFException("Unexpected end of data at byte " + position());
        }
        return v;
    }

    public int u16() throws IOException {
        // Java evaluates the left operand first, so the first byte read becomes the high byte.
        return (u8() << 8) | u8();
    }

    public int u24() throws IOException {
        return (u16() << 8) | u8();
    }

    public long u32() throws IOException {
        // The long cast keeps values with the top bit set positive: FFFF FFFF gives 4294967295,
        // not -1.
        return ((long) u16() << 16) | u16();
    }

    public long u64() throws IOException {
        // Values of 2^63 and above come out negative.
        return (u32() << 32) | u32();
    }

    @Override
    public void close() throws IOException {
        // Closes the underlying source. The in-memory source has nothing to release.
        src.close();
    }
}
