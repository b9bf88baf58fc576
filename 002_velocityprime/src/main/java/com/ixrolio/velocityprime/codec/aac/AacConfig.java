package com.ixrolio.velocityprime.codec.aac;

/**
 * The leading fields of an AudioSpecificConfig: the audio object type, the
 * sample rate, the channel configuration and the frame length.
 */
public record AacConfig(int objectType, int rateIndex, int sampleRate, int channelConfig, int frameLength) {

    /**
     * Indexed by the 4-bit sampling-frequency index. Indices 13 and 14 have no entry, so parse
     * leaves sampleRate at 0 for them.
     */
    public static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Parses the leading bits of an AudioSpecificConfig blob. */
    public static AacConfig parse(byte[] asc) {
        if (asc == null || asc.length < 2) {
            throw new IllegalArgumentException("AudioSpecificConfig too short");
        }
        // Read up to 64 bits MSB-first, left-aligned, so escaped fields fit.
        long bits = 0;
        // Only the first 8 bytes are used, and bytes past the end stay zero. The longest path is
        // 5+6+4+24+4+1 = 44 bits, so it fits in one long.
        for (int i = 0; i < Math.min(8, asc.length); i++) {
            bits |= (long) (asc[i] & 0xFF) << (56 - 8 * i);
        }

        int pos = 0;
        int aot = (int) (bits >>> (64 - 5 - pos)) & 0x1F;
        pos += 5;
        // Escape value: the real object type is 32 plus the next 6 bits.
        if (aot == 31) {
            aot = 32 + ((int) (bits >>> (64 - 6 - pos)) & 0x3F);
            pos += 6;
        }
        int rateIndex = (int) (bits >>> (64 - 4 - pos)) & 0xF;
        pos += 4;
        int sampleRate = 0;
        // Index 0xF means an explicit 24-bit rate follows instead of a table index.
        if (rateIndex == 0xF) {
            sampleRate = (int) (bits >>> (64 - 24 - pos)) & 0xFFFFFF;
            pos += 24;
        } else if (rateIndex < RATES.length) {
            sampleRate = RATES[rateIndex];
        }
        int channelConfig = (int) (bits >>> (64 - 4 - pos)) & 0xF;
        pos += 4;

        // GASpecificConfig follows for the GA object types.
        int frameLength = 1024;
        // Only these object types carry a GASpecificConfig, whose first bit is frameLengthFlag
        // (set gives 960, clear gives 1024).
        if (aot == 1 || aot == 2 || aot == 3 || aot == 4 || aot == 6 || aot == 7) {
            if (((bits >>> (64 - 1 - pos)) & 1) != 0) { // frameLengthFlag
                frameLength = 960;
            }
        }
        return new AacConfig(aot, rateIndex, sampleRate, channelConfig, frameLength);
    }

    /**
     * Convenience: (sampleRate, channels) straight from an AudioSpecificConfig,
     * or zeros when it cannot be parsed. Channel-config 7 maps to 8 channels.
     */
    public static int[] rateAndChannels(byte[] asc) {
        try {
            AacConfig c = parse(asc);
            // Channel config 7 means 8 channels; other values pass through unchanged.
            int ch = c.channelConfig() == 7 ? 8 : c.channelConfig();
            return new int[]{c.sampleRate(), ch};
        } catch (IllegalArgumentException e) {
            return new int[]{0, 0};
        }
    }

    /** Index into the standard rate table for a given sample-rate, or -1. */
    public static int indexOf(int sampleRate) {
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == sampleRate) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a 2-byte AAC-LC AudioSpecificConfig for a known sample rate and
     * channel config.
     */
    public static byte[] lc(int sampleRate, int channelConfig) {
        int idx = indexOf(sampleRate);
        if (idx < 0) {
            throw new IllegalArgumentException("No AAC index for " + sampleRate + " Hz");
        }
        // Layout is 5-bit type, 4-bit index, 4-bit channels and three zero bits, so parse reads
        // frameLength 1024. Example: 44100 Hz (idx 4) stereo gives 0x1000|0x200|0x10 = 0x1210,
        // bytes 0x12 0x10. channelConfig is expected in 0..15.
        int word = (2 << 11) | (idx << 7) | (channelConfig << 3); // objectType=2 (LC)
        return new byte[]{(byte) (word >> 8), (byte) word};
    }
}
