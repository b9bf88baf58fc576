/*
 * Converts a buffer of PCM bytes into float samples, using the PcmFormat parsed from the codec
 * config bytes. The constructor derives the size of one frame. Each decode call converts as many
 * whole frames as fit, up to MAX_FRAMES, and keeps the input sample order. G.711 bytes go through
 * two tables that are filled once at class load.
 */
package com.ixrolio.velocityprime.codec.pcm;

import com.ixrolio.velocityprime.codec.AudioDecoder;

/**
 * Decodes raw integer, float and G.711 PCM payloads into float samples.
 *
 * <p>Integer samples are scaled by their full-scale value, so they fall in
 * [-1.0, +1.0). Float samples are passed through unchanged.
 */
public final class PcmDecoder implements AudioDecoder {

  /** Maximum number of frames decoded per call. */
  public static final int MAX_FRAMES = 8192;

  // G.711 A-law and u-law decoding tables, indexed by the encoded byte.

  private static final float[] ALAW  = new float[256];
  private static final float[] MULAW = new float[256];

  static {
    // Each entry is the decoded value of byte i, scaled by 1/32768 so it shares the 16-bit integer
    // range.
    for (int i = 0; i < 256; i++) {
      // A-law
      int a = i ^ 0x55;
      int seg = (a & 0x70) >> 4;
      int t = (a & 0x0F) << 4;
      t = seg == 0 ? t + 8 : seg == 1 ? t + 264 : (t + 264) << (seg - 1);
      ALAW[i] = ((a & 0x80) != 0 ? t : -t) / 32768f;
      // u-law
      int u = ~i & 0xFF;
      int m = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
      MULAW[i] = (((u & 0x80) != 0) ? (0x84 - m) : (m - 0x84)) / 32768f;
    }
  }

  private final PcmFormat format;
  private final int rate;
  private final int channels;
  private final int frameBytes;

  public PcmDecoder(byte[] config, int sampleRate, int channels) {
    this.format = PcmFormat.fromConfig(config);
    this.rate = sampleRate;
    this.channels = channels;
    // One sample per channel: 16-bit stereo gives 2 * 2 = 4 bytes.
    this.frameBytes = format.bytesPerSample() * channels;
  }

  @Override public int sampleRate() { return rate; }
  @Override public int channels() { return channels; }
  @Override public int maxFrames() { return MAX_FRAMES; }

  @Override
  public int decode(byte[] d, int off, int len, float[] out) {
    // A trailing partial frame is ignored: len 10 with 4-byte frames gives 2 frames and n = 4,
    // leaving 2 bytes unread.
    int frames = Math.min(len / frameBytes, MAX_FRAMES);
    int n = frames * channels;
    boolean be = format.bigEndian();
    int p = off;
    switch (format.encoding()) {
      case INT -> {
        switch (format.bits()) {
          case 8 -> {
            if (format.signed8()) {
              for (int i = 0; i < n; i++) out[i] = d[p++] / 128f;
            } else {
              // Unsigned bytes are centred first: 0xFF gives (255 - 128) / 128 = 0.9921875.
              for (int i = 0; i < n; i++) out[i] = ((d[p++] & 0xFF) - 128) / 128f;
            }
          }
          case 16 -> {
            for (int i = 0; i < n; i++, p += 2) {
              // Only the high byte keeps its sign. Little-endian bytes 0x00, 0x80 give (-128 << 8)
              // | 0 = -32768, which scales to -1.0.
              int v = be ? (d[p] << 8) | (d[p + 1] & 0xFF) : (d[p + 1] << 8) | (d[p] & 0xFF);
              out[i] = v / 32768f;
            }
          }
          case 24 -> {
            for (int i = 0; i < n; i++, p += 3) {
              int v = be
                  ? (d[p] << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF)
                  : (d[p + 2] << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p] & 0xFF);
              out[i] = v / 8388608f;
            }
          }
          default -> {
            // PcmFormat admits only 32 bits here. Dividing in double scales the full value before
            // it is narrowed to float.
            for (int i = 0; i < n; i++, p += 4) out[i] = (float) (int32(d, p, be) / 2147483648.0);
          }
        }
      }
      case FLOAT -> {
        if (format.bits() == 32) {
          for (int i = 0; i < n; i++, p += 4) out[i] = Float.intBitsToFloat(int32(d, p, be));
        } else {
          for (int i = 0; i < n; i++, p += 8) {
            // The low half is masked so its sign bit does not spread into the high word.
            long v = be
                ? ((long) int32(d, p, true) << 32) | (int32(d, p + 4, true) & 0xFFFFFFFFL)
                : ((long) int32(d, p + 4, false) << 32) | (int32(d, p, false) & 0xFFFFFFFFL);
            out[i] = (float) java.lang.Double.longBitsToDouble(v);
          }
        }
      }
      case ALAW -> {
        for (int i = 0; i < n; i++) out[i] = ALAW[d[p++] & 0xFF];
      }
      case MULAW -> {
        for (int i = 0; i < n; i++) out[i] = MULAW[d[p++] & 0xFF];
      }
    }
    // Returns frames, not samples; frames * channels floats were written.
    return frames;
  }

  /**
   * Only the top byte is left unmasked, so its sign becomes the sign of the result.
   */
  private static int int32(byte[] d, int p, boolean be) {
    return be
        ? (d[p] << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF)
        : (d[p + 3] << 24) | ((d[p + 2] & 0xFF) << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p] & 0xFF);
  }

  /**
   * No state persists between decode calls.
   */
  @Override
  public void reset() { }
}
