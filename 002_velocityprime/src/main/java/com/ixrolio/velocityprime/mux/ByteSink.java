package com.ixrolio.velocityprime.mux;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable big/little-endian output buffer with box-size back-patching.
 *
 * <p>Not thread-safe. {@link #array()} exposes the buffer without a copy;
 * {@link #toByteArray()} returns an exact-size copy.
 */
public final class ByteSink {

    private byte[] b;
    private int n;
    /** Stack of box-start offsets for {@link #box} / {@link #end}. */
    private int[] stack = new int[16];
    private int depth;

    public ByteSink() { this(256); }

    /**
     * The capacity is never below 16 bytes.
     */
    public ByteSink(int capacity) { b = new byte[Math.max(16, capacity)]; }

    private void need(int k) {
        // The buffer grows to either double its size or the exact need, whichever is larger. For
        // example, with 256 bytes, n at 200 and 300 more bytes to write, it grows to 512.
        if (n + k > b.length) b = Arrays.copyOf(b, Math.max(n + k, b.length * 2));
    }

    /** Bytes written so far. */
    public int size() { return n; }

    /** The underlying buffer — valid up to {@link #size()}. No copy. */
    public byte[] array() { return b; }

    /** An exact-size copy of the written bytes. */
    public byte[] toByteArray() { return Arrays.copyOf(b, n); }

    /**
     * Capacity is kept, and any boxes still open are dropped.
     */
    public void reset() { n = 0; depth = 0; }

    public ByteSink u8(int v) { need(1); b[n++] = (byte) v; return this; }

    public ByteSink u16(int v) {
        need(2); b[n++] = (byte) (v >> 8); b[n++] = (byte) v; return this;
    }

    public ByteSink u24(int v) {
        need(3); b[n++] = (byte) (v >> 16); b[n++] = (byte) (v >> 8);
        b[n++] = (byte) v; return this;
    }

    public ByteSink u32(long v) {
        need(4);
        b[n++] = (byte) (v >> 24); b[n++] = (byte) (v >> 16);
        b[n++] = (byte) (v >> 8); b[n++] = (byte) v;
        return this;
    }

    /**
     * The high word is written first (big-endian).
     */
    public ByteSink u64(long v) { return u32(v >>> 32).u32(v); }

    public ByteSink le16(int v) {
        need(2); b[n++] = (byte) v; b[n++] = (byte) (v >> 8); return this;
    }

    public ByteSink le32(long v) {
        need(4);
        b[n++] = (byte) v; b[n++] = (byte) (v >> 8);
        b[n++] = (byte) (v >> 16); b[n++] = (byte) (v >> 24);
        return this;
    }

    /**
     * The low word is written first (little-endian).
     */
    public ByteSink le64(long v) { return le32(v).le32(v >>> 32); }

    public ByteSink bytes(byte[] src) { return bytes(src, 0, src.length); }

    public ByteSink bytes(byte[] src, int off, int len) {
        need(len); System.arraycopy(src, off, b, n, len); n += len; return this;
    }

    /** Text, one byte per char. */
    public ByteSink ascii(String s) {
        // Each char becomes exactly one byte; chars outside Latin-1 are replaced by '?'.
        return bytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** {@code k} zero bytes. */
    public ByteSink zeros(int k) {
        need(k); n += k;
        // After reset() the array still holds old bytes, so it must be filled with zeros
        // explicitly.
        java.util.Arrays.fill(b, n - k, n, (byte) 0);
        return this;
    }

    /** Opens an ISOBMFF box: remembers its start, writes a placeholder size and the
     *  four-char {@code type}. Children are written after it; {@link #end} back-fills
     *  the size. Boxes can be nested. */
    public ByteSink box(String type) {
        // The offset stack doubles when full, so nesting depth is not limited to 16.
        if (depth == stack.length) stack = Arrays.copyOf(stack, depth * 2);
        stack[depth++] = n;
        // The zero size is a placeholder that end() overwrites.
        u32(0).ascii(type);
        return this;
    }

    /** A full box: {@link #box} plus the version byte and 24-bit flags. */
    public ByteSink full(String type, int version, int flags) {
        return box(type).u8(version).u24(flags);
    }

    /** Closes the most recently opened {@link #box}, back-filling its size. */
    public ByteSink end() {
        // Every end() must match an earlier box(); calling it with no open box throws
        // ArrayIndexOutOfBoundsException.
        int start = stack[--depth];
        // The size includes the 8-byte header, so an empty box comes out as 8.
        int size = n - start;
        b[start] = (byte) (size >> 24);
        b[start + 1] = (byte) (size >> 16);
        b[start + 2] = (byte) (size >> 8);
        b[start + 3] = (byte) size;
        return this;
    }

    /** Back-patches a big-endian 32-bit value at absolute offset {@code at}. */
    public void put32(int at, long v) {
        // Offsets at through at + 3 must already lie inside the buffer; this never grows it or
        // moves size().
        b[at] = (byte) (v >> 24); b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8); b[at + 3] = (byte) v;
    }
}
