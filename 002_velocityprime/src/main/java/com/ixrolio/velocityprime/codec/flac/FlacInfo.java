package com.ixrolio.velocityprime.codec.flac;

/**
 * The parsed FLAC STREAMINFO metadata block.
 *
 * @param minBlock   minimum block size (samples)
 * @param maxBlock   maximum block size (samples)
 * @param minFrame   minimum frame byte size (0 if unknown)
 * @param maxFrame   maximum frame byte size (0 if unknown)
 * @param sampleRate sample rate in Hz
 * @param channels   channel count
 * @param bits       bits per sample (16/20/24/...)
 * @param totalSamples total samples per channel (0 if unknown)
 */
public record FlacInfo(int minBlock, int maxBlock, int minFrame, int maxFrame,
                       int sampleRate, int channels, int bits, long totalSamples) {

    /**
     * Parses a STREAMINFO block. Accepts the raw 34-byte block, a block preceded
     * by its 4-byte metadata block header, or a block found after the
     * {@code fLaC} marker and its block header.
     */
    public static FlacInfo parse(byte[] c) {
        if (c == null) {
            return null;
        }
        int at = -1;
        // A bare STREAMINFO body is exactly 34 bytes.
        if (c.length == 34) {
            at = 0;
        } else if (c.length >= 38 && (c[0] & 0x7F) == 0
                && ((c[1] & 0xFF) << 16 | (c[2] & 0xFF) << 8 | (c[3] & 0xFF)) == 34) {
            // Block type 0 (the last-block flag is masked off) with a 24-bit length of 34.
            at = 4;
        } else {
            // Scan for the FLAC marker followed by STREAMINFO header.
            for (int i = 0; i + 42 <= c.length; i++) {
                // After the 4-byte marker comes a 4-byte block header, so the body starts 8 bytes
                // on. The scan needs 4+4+34 = 42 bytes.
                if (c[i] == 'f' && c[i + 1] == 'L' && c[i + 2] == 'a' && c[i + 3] == 'C'
                        && (c[i + 4] & 0x7F) == 0) {
                    at = i + 8;
                    break;
                }
            }
        }
        if (at < 0 || at + 34 > c.length) {
            return null;
        }
        return parseBlock(c, at);
    }

    public static FlacInfo parseBlock(byte[] c, int at) {
        int minBlock = u16(c, at);
        int maxBlock = u16(c, at + 2);
        int minFrame = u24(c, at + 4);
        int maxFrame = u24(c, at + 7);
        long x = 0;
        for (int i = 0; i < 8; i++) {
            x = (x << 8) | (c[at + 10 + i] & 0xFF);
        }
        // Packed 64 bits: 20-bit rate, 3-bit channels-1, 5-bit bits-1, 36-bit total samples.
        int rate = (int) (x >>> 44);
        // Stored minus one, so a field value of 1 means 2 channels.
        int channels = (int) ((x >>> 41) & 7) + 1;
        int bits = (int) ((x >>> 36) & 0x1F) + 1;
        long total = x & 0xFFFFFFFFFL; // 36 bits
        return new FlacInfo(minBlock, maxBlock, minFrame, maxFrame, rate, channels, bits, total);
    }

    private static int u16(byte[] c, int i) {
        return (c[i] & 0xFF) << 8 | (c[i + 1] & 0xFF);
    }

    private static int u24(byte[] c, int i) {
        return (c[i] & 0xFF) << 16 | (c[i + 1] & 0xFF) << 8 | (c[i + 2] & 0xFF);
    }
}
