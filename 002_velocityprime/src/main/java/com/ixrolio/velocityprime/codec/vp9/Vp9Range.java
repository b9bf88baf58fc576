package com.ixrolio.velocityprime.codec.vp9;

/**
 * VP9 boolean (range) decoder. {@code bits} counts the bits shifted out
 * since the last refill; once it reaches zero two more bytes are pulled in.
 */
final class Vp9Range {

    private byte[] buf;
    private int pos, end;
    private int high, bits, code;
    private int endReached;

    void init(byte[] b, int off, int len) {
        if (len < 1) throw new IllegalArgumentException("VP9: empty partition");
        buf = b; pos = off; end = off + len;
        // The code starts with 24 bits loaded, so 16 more bits can be shifted out before a refill.
        high = 0xFF; bits = -16;
        endReached = 0;
        // Bytes past the partition end read as zero.
        code = (byte_(pos) << 16) | (byte_(pos + 1) << 8) | byte_(pos + 2);
        pos += 3;
    }

    private int byte_(int i) { return i < end ? buf[i] & 0xFF : 0; }

    boolean isEnd() {
        // The end is reported only after more than ten checks made with the data exhausted.
        if (end <= pos && bits >= 0) endReached++;
        return endReached > 10;
    }

    private int renorm() {
        // The shift brings high back into 128..255, e.g. 0x20 shifts by 2.
        int shift = Integer.numberOfLeadingZeros(high) - 24;
        high <<= shift;
        int c = code << shift;
        bits += shift;
        if (bits >= 0 && pos < end) {
            c |= ((byte_(pos) << 8) | byte_(pos + 1)) << bits;
            pos += 2;
            bits -= 16;
        }
        return c;
    }

    int prob(int p) {
        int c = renorm();
        // The split is scaled by p out of 256, e.g. high 255 and p 128 give 128.
        int low = 1 + (((high - 1) * p) >> 8);
        int ls = low << 16;
        // The split is compared against the top of the 24-bit code window.
        if (c >= ls) { high -= low; code = c - ls; return 1; }
        high = low; code = c; return 0;
    }

    int bit() { return prob(128); }

    int uint(int n) {
        int v = 0;
        while (n-- > 0) v = (v << 1) | bit();
        return v;
    }

    /**
     * Reads one tree branch per {@code tree[i]=[left,right]} step, where an
     * entry {@code t} that is non-positive is leaf {@code -t}. Returns the
     * leaf value (>=0).
     */
    int tree(int[][] tree, int[] probs, int off) {
        int i = 0;
        while (true) {
            i = tree[i][prob(probs[off + i])];
            if (i <= 0) return -i;
        }
    }
}
