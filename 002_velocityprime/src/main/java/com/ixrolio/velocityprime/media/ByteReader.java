/*
 * Reads big-endian integers, four-character codes and raw byte runs from the slice [off, off+len)
 * of an array, advancing the public cursor p. Callers may also set p directly. need() checks every
 * read first and throws IllegalArgumentException with p unchanged when too few bytes remain.
 */
package com.ixrolio.velocityprime.media;

import java.nio.charset.StandardCharsets;

/** Big-endian binary reader over a fully-buffered box/atom payload. */
public final class ByteReader {
    public final byte[] b;
    public int p;
    public final int end;

    public ByteReader(byte[] b) {
        this(b, 0, b.length);
    }

    public ByteReader(byte[] b, int off, int len) {
        this.b = b;
        this.p = off;
        this.end = off + len;
    }

    public int remaining() {
        return end - p;
    }

    private void need(int n) {
        if (p + n > end) {
            throw new IllegalArgumentException("Truncated data: need " + n + " bytes at " + p + ", have " + (end - p));
        }
    }

    public int u8() {
        need(1);
        return b[p++] & 0xFF;
    }

    public int u16() {
        need(2);
        int v = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
        p += 2;
        return v;
    }

    public int u24() {
        need(3);
        int v = ((b[p] & 0xFF) << 16) | ((b[p + 1] & 0xFF) << 8) | (b[p + 2] & 0xFF);
        p += 3;
        return v;
    }

    public long u32() {
        need(4);
        // Casting the first byte to long keeps values of 0x80000000 and above positive. For
        // example, FF 00 00 00 gives 4278190080.
        long v = ((long) (b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
        p += 4;
        return v;
    }

    public int s32() {
        // Reinterprets the same four bytes as signed, so FF FF FF FF gives -1.
        return (int) u32();
    }

    public long u64() {
        // Values of 2^63 and above come out negative.
        return (u32() << 32) | u32();
    }

    public String fourcc() {
        need(4);
        // ISO-8859-1 maps each byte to exactly one char, so the result is always four characters.
        String s = new String(b, p, 4, StandardCharsets.ISO_8859_1);
        p += 4;
        return s;
    }

    public void skip(int n) {
        need(n);
        p += n;
    }

    public byte[] bytes(int n) {
        need(n);
        byte[] out = new byte[n];
        System.arraycopy(b, p, out, 0, n);
        p += n;
        return out;
    }
}
