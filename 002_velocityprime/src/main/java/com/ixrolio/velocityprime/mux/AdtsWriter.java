package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.codec.aac.AacConfig;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes raw AAC frames as an ADTS stream.
 *
 * <p>The 7-byte header encodes the profile/rate/channels taken from the
 * AudioSpecificConfig.
 */
public final class AdtsWriter implements AutoCloseable {

    private final OutputStream out;
    /**
     * One header buffer is reused for every frame.
     */
    private final byte[] header = new byte[7];
    private final int profile;   // ADTS profile = objectType - 1
    private final int rateIndex;
    private final int channels;

    public AdtsWriter(OutputStream out, byte[] audioSpecificConfig) {
        this.out = out;
        var c = AacConfig.parse(audioSpecificConfig);
        // The ADTS profile field is 2 bits, so it is clamped to 0..3. AAC LC (object type 2)
        // becomes 1.
        this.profile = Math.max(0, Math.min(3, c.objectType() - 1));
        // Index 15 means the config gives an explicit rate. ADTS can only carry an index, so the
        // index is looked up, and a negative result means no table entry exists.
        int idx = c.rateIndex() == 15 ? AacConfig.indexOf(c.sampleRate()) : c.rateIndex();
        if (idx < 0) throw new IllegalArgumentException(
                "ADTS can't carry a " + c.sampleRate() + " Hz stream");
        this.rateIndex = idx;
        this.channels = c.channelConfig();
    }

    /** Writes one raw AAC frame, prefixed by its ADTS header. */
    public void write(byte[] frame, int off, int len) throws IOException {
        int total = len + 7;
        // The 13-bit length field counts the 7-byte header too, so the header plus the frame must
        // fit in 8191.
        if (total > 8191) throw new IOException("AAC frame too big for ADTS");
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;                                // MPEG-4, CRC absent
        // The high bit of the channel config goes here and its low two bits go into byte 3.
        header[2] = (byte) ((profile << 6) | (rateIndex << 2) | ((channels >> 2) & 1));
        // The length is split 2/8/3 bits across bytes 3 to 5. For total 1031, byte 3 gets 0, byte
        // 4 gets 128, and byte 5 gets 0xFF.
        header[3] = (byte) (((channels & 3) << 6) | (total >> 11));
        header[4] = (byte) ((total >> 3) & 0xFF);
        header[5] = (byte) (((total & 7) << 5) | 0x1F);         // buffer fullness (max)
        header[6] = (byte) 0xFC;
        out.write(header);
        out.write(frame, off, len);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
