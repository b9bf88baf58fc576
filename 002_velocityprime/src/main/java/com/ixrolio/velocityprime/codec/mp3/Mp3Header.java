package com.ixrolio.velocityprime.codec.mp3;

/**
 * One MPEG audio frame header (MPEG-1, MPEG-2 LSF and MPEG-2.5, layers I to III).
 */
public final class Mp3Header {

    /** Bitrates in kbit/s by [MPEG-1 ? 0 : 1][layer - 1][index]; index 0 (free format) and 15 are invalid. */
    private static final int[][][] BITRATES = {
            {{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
            {{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};

    private final int version; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
    private final int layer;
    private final int bitrate;
    private final int sampleRate;
    private final int channels;
    private final int frameBytes;

    private Mp3Header(int version, int layer, int bitrate, int sampleRate, int channels, int frameBytes) {
        this.version = version;
        this.layer = layer;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameBytes = frameBytes;
    }

    /**
     * The header at {@code off}, or null when the bytes there are no valid header: too short, no
     * sync, a reserved version, layer or rate, or a free-format or bad bitrate.
     */
    public static Mp3Header parse(byte[] b, int off) {
        if (off < 0 || off + 4 > b.length) return null;
        int h = (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
        if (h >>> 21 != 2047) return null;
        int version = h >>> 19 & 3, layerBits = h >>> 17 & 3, brIdx = h >>> 12 & 15, srIdx = h >>> 10 & 3;
        if (version == 1 || layerBits == 0 || brIdx == 0 || brIdx == 15 || srIdx == 3) return null;
        int layer = 4 - layerBits;
        boolean lsf = version != 3;
        int bitrate = BITRATES[lsf ? 1 : 0][layer - 1][brIdx] * 1000;
        int rate = Mp3Decoder.RATES[version == 3 ? 0 : version == 2 ? 1 : 2][srIdx];
        int padding = h >>> 9 & 1;
        int bytes = layer == 1 ? (12 * bitrate / rate + padding) * 4
                : (layer == 3 && lsf ? 72 : 144) * bitrate / rate + padding;
        return new Mp3Header(version, layer, bitrate, rate, (h >>> 6 & 3) == 3 ? 1 : 2, bytes);
    }

    public int frameBytes() {
        return frameBytes;
    }

    public int samplesPerFrame() {
        return layer == 1 ? 384 : layer == 3 && lsf() ? 576 : 1152;
    }

    /** Sample rate in Hz. */
    public int sampleRate() {
        return sampleRate;
    }

    /** Bitrate in bit/s. */
    public int bitrate() {
        return bitrate;
    }

    public int channels() {
        return channels;
    }

    public int layer() {
        return layer;
    }

    /** MPEG-2 or MPEG-2.5 (low sampling frequencies). */
    public boolean lsf() {
        return version != 3;
    }

    /** Same version, layer and sample rate; bitrate, padding, CRC and mode extension may differ. */
    public boolean compatible(Mp3Header o) {
        return o != null && version == o.version && layer == o.layer && sampleRate == o.sampleRate;
    }
}
