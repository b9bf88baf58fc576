/*
 * Reads MSB-first bit fields and Exp-Golomb codes from a byte range, keeping pos and limit as
 * absolute bit offsets into the array. Bytes at or past end read as zero instead of throwing, so
 * callers check overrun() or remaining() after parsing. moreRbspData() finds the final stop bit to
 * tell payload bits from trailing padding.
 */
package com.ixrolio.velocityprime.internal;

public final class BitReader {
    private byte[] b;
    private int start, end;
    private long pos, limit;

    public BitReader() {
    }

    public BitReader(byte[] data, int off, int len) {
        reset(data, off, len);
    }

    public void reset(byte[] data, int off, int len) {
        this.b = data;
        this.start = off;
        this.end = off + len;
        // Offsets are in bits from the start of the array, not from off.
        this.pos = (long) off * 8;
        this.limit = (long) end * 8;
    }

    public long position() {
        return pos - ((long) start * 8);
    }

    public long remaining() {
        return limit - pos;
    }

    public boolean overrun() {
        return pos > limit;
    }

    private int byteAt(int i) {
        return i < end ? b[i] & 0xFF : 0;
    }

    public int read(int n) {
        if (n == 0) {
            return 0;
        }
        // Loads five bytes into a 40-bit window so that any n up to 32 fits at any bit offset sh
        // from 0 to 7.
        int idx = (int) (pos >>> 3), sh = (int) (pos & 7);
        long w = ((long) byteAt(idx) << 32) | ((long) byteAt(idx + 1) << 24) | ((long) byteAt(idx + 2) << 16)
                | ((long) byteAt(idx + 3) << 8) | byteAt(idx + 4);
        pos += n;
        // Example: pos=3, n=5 gives sh=3 and a shift of 40-3-5=32, which leaves bits 3..7 of the
        // first byte.
        return (int) ((w >>> (40 - sh - n)) & ((1L << n) - 1));
    }

    public int peek(int n) {
        long p = pos;
        int v = read(n);
        pos = p;
        return v;
    }

    public boolean bit() {
        int idx = (int) (pos >>> 3);
        int v = (byteAt(idx) >>> (7 - (int) (pos & 7))) & 1;
        pos++;
        return v != 0;
    }

    public void skip(long n) {
        pos += n;
    }

    public void align() {
        pos = (pos + 7) & ~7L;
    }

    public boolean aligned() {
        return (pos & 7) == 0;
    }

    public int ue() {
        int zeros = 0;
        while (!bit()) {
            // A prefix longer than 31 zeros, or one that runs past limit, yields 0 rather than a
            // value that cannot fit.
            if (++zeros > 31 || pos > limit) {
                return 0;
            }
        }
        if (zeros == 0) {
            return 0;
        }
        // Example: bits 00101 give zeros=2 and read(2)=1, so the result is (1<<2)-1+1=4.
        return (int) ((1L << zeros) - 1 + ((read(zeros)) & 0xFFFFFFFFL));
    }

    public int se() {
        int k = ue();
        // Maps 1,2,3,4 to 1,-1,2,-2.
        return (k & 1) != 0 ? (k + 1) >> 1 : -(k >> 1);
    }

    public boolean moreRbspData() {
        if (pos >= limit) {
            return false;
        }
        int last = end - 1;
        while (last >= start && b[last] == 0) {
            last--;
        }
        if (last < start) {
            return false;
        }
        int trailing = Integer.numberOfTrailingZeros(b[last] & 0xFF);
        // The lowest set bit of the last non-zero byte is the stop bit. For example, a last byte
        // of 0x80 puts stop at last*8.
        long stop = (long) last * 8 + (7 - trailing);
        return pos < stop;
    }

    public byte[] data() {
        return b;
    }

    public int byteOffset() {
        return (int) (pos >>> 3);
    }
}
