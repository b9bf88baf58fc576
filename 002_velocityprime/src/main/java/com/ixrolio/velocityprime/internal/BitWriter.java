/*
 * Packs MSB-first bit fields by shifting them into a 64-bit accumulator and flushing each whole
 * byte to buf. Up to seven pending bits stay in acc until more bits or align() complete the byte,
 * so size() and array() cover only flushed bytes. reset() keeps the grown array for reuse.
 */
package com.ixrolio.velocityprime.internal;

import java.util.Arrays;

/** MSB-first bit writer that grows as needed; reset() reuses the buffer. */
public final class BitWriter {
    private byte[] buf;
    private int bytes;
    private long acc;
    private int accBits;

    public BitWriter(int capacity) {
        buf = new byte[Math.max(16, capacity)];
    }

    public void reset() {
        bytes = 0;
        acc = 0;
        accBits = 0;
    }

    public void bits(long v, int n) {
        if (n == 0) {
            return;
        }
        // Only the low n bits of v are kept. This is how signed() writes two's complement:
        // signed(-1,3) writes 111.
        acc = (acc << n) | (v & ((1L << n) - 1));
        accBits += n;
        while (accBits >= 8) {
            accBits -= 8;
            put((int) (acc >>> accBits));
        }
        // Clears the flushed bits so acc holds only the accBits pending bits before the next
        // shift.
        acc &= (1L << accBits) - 1;
    }

    public void bit(boolean b) {
        bits(b ? 1 : 0, 1);
    }

    public void unary(int n) {
        while (n >= 32) {
            bits(0, 32);
            n -= 32;
        }
        // Writes n zeros and then a 1, so unary(2) writes 001. Long runs of zeros go out in 32-bit
        // chunks so each bits() call stays small.
        bits(1, n + 1);
    }

    public void signed(int v, int n) {
        bits(v, n);
    }

    private void put(int b) {
        if (bytes == buf.length) {
            buf = Arrays.copyOf(buf, buf.length * 2);
        }
        buf[bytes++] = (byte) b;
    }

    public void align() {
        if (accBits > 0) {
            bits(0, 8 - accBits);
        }
    }

    public boolean aligned() {
        return accBits == 0;
    }

    public int size() {
        return bytes;
    }

    public long bitCount() {
        return (long) bytes * 8 + accBits;
    }

    /**
     * Only the first size() bytes are valid, and a later write may move the data to a new, larger
     * array.
     */
    public byte[] array() {
        return buf;
    }
}
