/*
 * Range decoder for Opus frame payloads. init primes the coder from the front of a window and sets
 * the raw-bit reader at its back. Symbol methods (cdf, log, uint, uintStep, uintTri, laplace) each
 * compute a scale from range, locate the symbol's cumulative interval from value, and narrow the
 * coder with update, which refills bytes through normalize. tell and tellFrac report bits consumed
 * from both ends, including raw bits, so callers can check the remaining room.
 */
package com.ixrolio.velocityprime.codec.opus;

/**
 * Multi-symbol range decoder over a byte buffer (range-coded symbols are read MSB-to-LSB from the
 * front, while raw bits are read LSB-to-MSB from the back).
 */
final class OpusRange {
    private byte[] buf;
    private int start, end; /** Byte window of the range-coded half. */
    private long bitPos; /** Bit position from the start of the window. */
    /**
     * range is at least 2^23 after normalize. value is the offset into it, kept to 31 bits.
     */
    long range;
    long value;
    long totalBits; /** Bits consumed, for tell(). */

    /** Raw bits come from the back of the same buffer. */
    private int rawPos;
    long rawBytes;
    private long rawCache;
    private int rawCacheLen;

    /** floor(log2(v)) + 1, i.e. bits needed to represent v (0 -> 0). */
    static int ilog(long v) {
        // For example, ilog(999) = 10, ilog(1) = 1 and ilog(0) = 0.
        return v <= 0 ? 0 : 64 - Long.numberOfLeadingZeros(v);
    }

    /**
     * v must be positive, and range always is here.
     */
    private static int log2(long v) {
        return 63 - Long.numberOfLeadingZeros(v);
    }

    /** Reads [n] bits MSB first from the front of the window (zero padded past [end]). */
    private int bits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            long p = bitPos++;
            int idx = start + (int) (p >>> 3);
            int bit = idx < end ? (buf[idx] >>> (7 - (int) (p & 7))) & 1 : 0;
            v = (v << 1) | bit;
        }
        return v;
    }

    void init(byte[] d, int off, int len) {
        this.buf = d;
        this.start = off;
        this.end = off + len;
        this.bitPos = 0;
        this.range = 128;
        // The first 7 bits seed value against a 128-wide range. totalBits starts at 9, so tell
        // reports 1 bit before any symbol is read.
        this.value = 127 - bits(7);
        this.totalBits = 9;
        normalize();
        /** Raw bits start at the far end of the payload. */
        rawInit(off + len, len);
    }

    void rawInit(int rightEnd, long bytes) {
        this.rawPos = rightEnd;
        this.rawBytes = bytes;
        this.rawCache = 0;
        this.rawCacheLen = 0;
    }

    private void normalize() {
        while (range <= 0x800000L) {
            /** Bit-inverted next range byte (reading past the window yields 0xFF). */
            value = ((value << 8) | (bits(8) ^ 0xFF)) & 0x7FFFFFFFL;
            range <<= 8;
            totalBits += 8;
        }
    }

    /** Narrows the coder to the interval [low, high) of a [total] cdf. */
    private void update(long scale, long low, long high, long total) {
        value -= scale * (total - high);
        // The lowest symbol takes all the range left above the higher symbols, so the rounding
        // remainder of range / total goes to it.
        range = low != 0 ? scale * (high - low) : range - scale * (total - high);
        normalize();
    }

    int tell() {
        // Bits used, rounded up: bytes read minus the whole bits still unresolved in range.
        return (int) (totalBits - log2(range) - 1);
    }

    /**
     * Same count in eighth bits. Squaring the top 16 bits of range three times extracts three
     * fractional bits of its log2.
     */
    int tellFrac() {
        long total = totalBits << 3;
        int rcbuffer = log2(range) + 1;
        long r = range >>> (rcbuffer - 16);
        for (int i = 0; i < 3; i++) {
            r = (r * r) >>> 15;
            int bit = (int) (r >>> 16);
            rcbuffer = (rcbuffer << 1) | bit;
            r >>>= bit;
        }
        return (int) (total - rcbuffer);
    }

    /** Decodes a symbol from a [cdf] where {@code cdf[0]} is the total and {@code cdf[k + 1]} the
     *  cumulative frequency through symbol k. */
    int cdf(int[] cdf) {
        return cdf(cdf, 0);
    }

    /**
     * Inverts value into a count that grows with lower symbols. For example, with t = {4, 1, 3, 4}
     * and a count of 2, the loop skips 1 and stops at 3, giving k = 1 over [1, 3).
     */
    int cdf(int[] t, int at) {
        long total = t[at];
        long scale = range / total;
        long symbol = value / scale + 1;
        symbol = total - Math.min(symbol, total);
        int k = 0;
        while (t[at + 1 + k] <= symbol) {
            k++;
        }
        long high = t[at + 1 + k];
        long low = k > 0 ? t[at + k] : 0;
        update(scale, low, high, total);
        return k;
    }

    /** Decodes a binary value that is {@code 1} with probability {@code 1 / (1 << bits)}. */
    int log(int bits) {
        // Symbol 0 takes the upper range - scale. Symbol 1 keeps the bottom scale. With bits = 1,
        // each is half.
        long scale = range >>> bits;
        int k;
        if (value >= scale) {
            value -= scale;
            range -= scale;
            k = 0;
        } else {
            range = scale;
            k = 1;
        }
        normalize();
        return k;
    }

    /** Raw bits, LSB first, read backwards from the end of the payload. */
    int raw(int count) {
        // Bytes are taken from the back, each placed above the cached bits. Once rawBytes is
        // exhausted, no more bytes are read.
        while (rawBytes > 0 && rawCacheLen < count) {
            rawCache |= (long) (buf[--rawPos] & 0xFF) << rawCacheLen;
            rawCacheLen += 8;
            rawBytes--;
        }
        int v = (int) (rawCache & ((1L << count) - 1));
        rawCache >>>= count;
        rawCacheLen -= count;
        totalBits += count;
        return v;
    }

    /** Uniform integer in [0, size). */
    long uint(long size) {
        // Up to 256 values are range coded directly. Larger sizes range code the top 8 bits and
        // read the rest raw. For example, size 1000 has bits = 10 and total = (999 >> 2) + 1 =
        // 250, so k is extended with raw(2) and capped at 999.
        int bits = ilog(size - 1);
        long total = bits > 8 ? ((size - 1) >>> (bits - 8)) + 1 : size;
        long scale = range / total;
        long k = value / scale + 1;
        k = total - Math.min(k, total);
        update(scale, k, k + 1, total);
        if (bits > 8) {
            k = (k << (bits - 8)) | (raw(bits - 8) & 0xFFFFFFFFL);
            /** A range-coded return larger than [size-1] cannot happen on valid streams. */
            k = Math.min(k, size - 1);
        }
        return k;
    }

    /** Decodes a value in [0, 2 * k0] where values up to [k0] are three times as likely as the rest. */
    int uintStep(int k0) {
        // Values up to k0 weigh 3 and the rest 1. For example, k0 = 2 gives total 11: counts 0-8
        // give k = count / 3, and counts 9 and 10 give k = 3 and k = 4.
        long total = (k0 + 1) * 3L + k0;
        long scale = range / total;
        long symbol = value / scale + 1;
        symbol = total - Math.min(symbol, total);
        long k;
        if (symbol < (k0 + 1) * 3L) {
            k = symbol / 3;
        } else {
            k = symbol - (k0 + 1) * 2L;
        }
        long fl = k <= k0 ? 3 * k : (k - 1 - k0) + 3L * (k0 + 1);
        long fh = k <= k0 ? 3L * (k + 1) : (k - k0) + 3L * (k0 + 1);
        update(scale, fl, fh, total);
        return (int) k;
    }

    /** Triangularly-distributed value in [0, qn]. */
    int uintTri(int qn) {
        // Weights rise by one up to the middle, then fall. For example, qn = 4 gives weights 1, 2,
        // 3, 2, 1 with total 9, and a count of 4 lands in the upper half as k = 2 over [3, 6).
        long base = (qn >> 1) + 1;
        long total = base * base;
        long scale = range / total;
        long center = value / scale + 1;
        center = total - Math.min(center, total);
        long k, fs, fl;
        if (center < (total >> 1)) {
            k = (isqrt(8 * center + 1) - 1) >> 1;
            fs = k + 1;
            fl = k * (k + 1) >> 1;
        } else {
            long t = 2L * (qn + 1) - isqrt(8 * (total - center - 1) + 1);
            k = t >> 1;
            fs = qn + 1 - k;
            fl = total - ((qn + 1 - k) * (qn + 2 - k) >> 1);
        }
        update(scale, fl, fl + fs, total);
        return (int) k;
    }

    private static long isqrt(long v) {
        // Corrects the floating square root to the exact floor, which the triangular-number
        // inversion needs.
        long r = (long) Math.sqrt(v);
        while (r * r > v) r--;
        while ((r + 1) * (r + 1) <= v) r++;
        return r;
    }

    /** Laplace-distributed value near zero. */
    int laplace(int symbol, int decay) {
        int val = 0;
        // symbol is the frequency of 0 out of 32768. A value past it gets magnitude at least 1,
        // and the following magnitudes shrink geometrically by decay. Once the per-value frequency
        // falls to 1, the rest of the magnitude is computed directly. Each magnitude then splits
        // into a lower interval for the negative value and an upper one for the positive.
        long scale = range >>> 15;
        long center = value / scale + 1;
        center = 32768 - Math.min(center, 32768);
        long fl = 0;
        long sym = symbol;
        if (center >= sym) {
            val++;
            fl = sym;
            sym = 1 + ((32736 - sym) * (16384 - decay) >> 15);
            while (sym > 1 && center >= fl + 2 * sym) {
                val++;
                sym *= 2;
                fl += sym;
                sym = ((sym - 2) * decay >> 15) + 1;
            }
            if (sym <= 1) {
                long distance = (center - fl) >> 1;
                val += (int) distance;
                fl += 2 * distance;
            }
            if (center < fl + sym) {
                val = -val;
            } else {
                fl += sym;
            }
        }
        update(scale, fl, Math.min(fl + sym, 32768), 32768);
        return val;
    }
}
