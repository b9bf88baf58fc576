/*
 * Reads a packet as a bit position over a byte slice, least significant bit first. reset lets one
 * reader move on to another packet and clears eop.
 */
package com.ixrolio.velocityprime.codec.vorbis;

/**
 * Reads bits from a Vorbis packet in LSB-first order.
 *
 * <p>Reads past the end of the packet set {@link #eop} and return zero bits.
 * Callers check {@code eop} where a truncated packet must stop decoding.
 */
final class VorbisBits {

  private byte[] b;
  private int start;
  private int end;
  private long pos;
  private long limit;
  /** Set once any read runs past the end of the packet. */
  boolean eop;

  VorbisBits(byte[] data, int off, int len) {
    reset(data, off, len);
  }

  void reset(byte[] data, int off, int len) {
    this.b = data;
    this.start = off;
    this.end = off + len;
    this.pos = 0;
    this.limit = (long) len * 8;
    this.eop = false;
  }

  /**
   * Loads five bytes (40 bits), so after dropping up to 7 already-read bits at least 33 remain for
   * a 32-bit read. Bytes past end count as zero. For example, byte 0xB4 at position 2 shifts to
   * 0x2D, and read(3) gives 5.
   */
  private long window() {
    int i = start + (int) (pos >>> 3);
    long w = 0;
    for (int k = 0; k < 5; k++) {
      int at = i + k;
      if (at < end) {
        w |= (long) (b[at] & 0xFF) << (8 * k);
      }
    }
    return w >>> (int) (pos & 7);
  }

  /** Reads {@code n} bits (0-32) as an unsigned value. */
  int read(int n) {
    if (n == 0) {
      return 0;
    }
    // long mask handles n == 32 (value is then the full unsigned 32-bit pattern).
    int v = (int) (window() & ((1L << n) - 1));
    pos += n;
    // Reading exactly to the last bit is allowed; only going beyond it sets eop.
    if (pos > limit) {
      eop = true;
    }
    return v;
  }

  /** Reads {@code n} bits (0-64) as an unsigned value. */
  long read64(int n) {
    if (n <= 32) {
      return read(n) & 0xFFFF_FFFFL;
    }
    long lo = read(32) & 0xFFFF_FFFFL;
    return lo | ((long) read(n - 32) << 32);
  }

  boolean bit() {
    return read(1) != 0;
  }

  /** Peeks the next {@code n} bits without consuming them. */
  int peek(int n) {
    // Does not advance the position or set eop.
    return (int) (window() & ((1L << n) - 1));
  }

  /** Skips {@code n} bits, setting {@link #eop} if that runs past the end. */
  void skip(int n) {
    pos += n;
    if (pos > limit) {
      eop = true;
    }
  }

  long position() {
    return pos;
  }
}
