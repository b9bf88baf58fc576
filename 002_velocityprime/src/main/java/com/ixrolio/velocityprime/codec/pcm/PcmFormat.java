/*
 * Holds a PCM stream's encoding, sample size, byte order and 8-bit signedness. It rejects sizes
 * the decoder cannot handle and round-trips through four config bytes.
 */
package com.ixrolio.velocityprime.codec.pcm;

/**
 * Describes a PCM stream's sample encoding, sample size and byte order.
 */
public record PcmFormat(PcmFormat.Encoding encoding, int bits,
    boolean bigEndian, boolean signed8) {

  /**
   * The PCM encoding.
   */
  public enum Encoding {
    /**
     * fromConfig and toConfig use the ordinal, so reordering these constants changes what stored
     * config bytes mean.
     */
    INT, FLOAT, ALAW, MULAW
  }

  public PcmFormat {
    if (encoding == Encoding.INT && bits != 8 && bits != 16 && bits != 24 && bits != 32) {
      throw new IllegalArgumentException("Unsupported PCM sample size: " + bits + " bits");
    }
    if (encoding == Encoding.FLOAT && bits != 32 && bits != 64) {
      throw new IllegalArgumentException("Unsupported float PCM size: " + bits + " bits");
    }
    if ((encoding == Encoding.ALAW || encoding == Encoding.MULAW) && bits != 8) {
      throw new IllegalArgumentException("G.711 samples are 8 bits, not " + bits);
    }
  }

  /**
   * For example, 24 bits gives 3.
   */
  public int bytesPerSample() { return bits / 8; }

  /** Encodes this format as the four config bytes read by {@link #fromConfig}. */
  public byte[] toConfig() {
    return new byte[] {
        (byte) encoding.ordinal(), (byte) bits,
        (byte) (bigEndian ? 1 : 0), (byte) (signed8 ? 1 : 0) };
  }

  /**
   * Bytes beyond the fourth are ignored. Bits is read unsigned, and the compact constructor still
   * validates it.
   */
  public static PcmFormat fromConfig(byte[] c) {
    if (c == null || c.length < 4) {
      throw new IllegalArgumentException("Missing PCM format");
    }
    return new PcmFormat(Encoding.values()[c[0]], c[1] & 0xFF, c[2] != 0, c[3] != 0);
  }
}
