package com.ixrolio.velocityprime.codec.flac;

/**
 * A small MSB-first bit reader used only by the FLAC frame decoder. Unlike the
 * shared {@code BitReader} it is fed a frame at a time and never throws on
 * over-read — an exhausted reader simply yields zeros and sets {@link #overrun},
 * checked once at the end of each subchannel so a malformed frame fails cleanly.
 */
final class FlacBits {

    private byte[] b;
    private int start;
    private int end;
    private int p;
    private long cache;
    private int left;

    boolean overrun;

    void reset(byte[] data, int offset, int length) {
        this.b = data;
        this.start = offset;
        this.p = offset;
        this.end = offset + length;
        this.cache = 0;
        this.left = 0;
        this.overrun = false;
    }

    private void refill() {
        // Adds whole bytes until more than 56 bits are cached, so any read of up to 32 bits is
        // satisfied after one refill.
        while (left <= 56) {
            if (p < end) {
                cache |= (long) (b[p++] & 0xFF) << (56 - left);
            } else {
                // Beyond the frame: feed zeros and flag a malformed frame once we
                // have over-read a full refill's worth past the end.
                if (p >= end + 8) {
                    overrun = true;
                }
                p++; // count over-read but don't dereference b
            }
            left += 8;
        }
    }

    /** Reads {@code n} unsigned bits MSB-first, n in [0,32]. */
    int read(int n) {
        if (n == 0) {
            return 0;
        }
        if (left < n) {
            refill();
        }
        // For n = 32 the int may be negative; callers mask it with 0xFFFFFFFFL.
        int v = (int) (cache >>> (64 - n));
        cache <<= n;
        left -= n;
        return v;
    }

    /** Reads {@code n} signed bits two's-complement. */
    long signed(int n) {
        if (n == 0) {
            return 0;
        }
        // Read in two parts when n > 32 since read() returns at most 32 bits.
        if (n <= 32) {
            long v = read(n) & 0xFFFFFFFFL;
            // Sign-extends from bit n-1. Example: n=3, raw 0b110 (6) becomes -2.
            return (v << (64 - n)) >> (64 - n);
        }
        // Reads the high n-32 bits first, to preserve MSB-first order.
        long hi = read(n - 32) & 0xFFFFFFFFL;
        long lo = read(32) & 0xFFFFFFFFL;
        long v = (hi << 32) | lo;
        return (v << (64 - n)) >> (64 - n);
    }

    boolean bit() {
        return read(1) != 0;
    }

    /** Counts leading 0-bits terminated by a 1 (the unary part of Rice codes). */
    int unary() {
        int count = 0;
        while (true) {
            // A zero cache with left > 0 means every cached bit is 0, so all of them count toward
            // the run.
            if (left == 0 || cache == 0) {
                count += left;
                cache = 0;
                left = 0;
                refill();
                // Stops on over-read so a zero-filled tail cannot loop forever. The caller sees
                // overrun after the subframe.
                if (overrun) {
                    return count;
                }
                continue;
            }
            int zeros = Long.numberOfLeadingZeros(cache);
            // The terminating 1 lies within the valid bits; it is consumed along with the zeros.
            if (zeros < left) {
                cache <<= zeros;
                cache <<= 1;
                left -= zeros + 1;
                return count + zeros;
            } else {
                count += left;
                cache = 0;
                left = 0;
            }
        }
    }

    /** Bit position consumed since {@link #reset}. */
    long position() {
        // p also counts over-read bytes, so this can exceed the frame length after an overrun.
        return ((long) (p - start)) * 8 - left;
    }

    /** Discards padding up to the next byte boundary. */
    void align() {
        // Refills add whole bytes, so left mod 8 is the number of unread bits in the current byte.
        int drop = left & 7;
        cache <<= drop;
        left -= drop;
    }
}
