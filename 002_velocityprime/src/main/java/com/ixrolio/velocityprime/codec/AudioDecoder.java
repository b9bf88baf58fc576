package com.ixrolio.velocityprime.codec;

/**
 * Turns one encoded audio stream into PCM. Stateful, one instance per track,
 * packet by packet.
 */
public interface AudioDecoder extends AutoCloseable {

    /** Sample rate of the PCM this decoder produces, in Hz. */
    int sampleRate();

    /** Channel count of the PCM this decoder produces. */
    int channels();

    /** Largest number of samples per channel a single packet can produce. */
    int maxFrames();

    /**
     * Decode one packet into interleaved float PCM.
     *
     * @param data packet bytes
     * @param off  offset of the packet within {@code data}
     * @param len  packet length
     * @param pcm  output interleaved samples
     * @return frames produced — samples per channel
     */
    int decode(byte[] data, int off, int len, float[] pcm);

    /**
     * Emit any frames still held internally after the encoded packets run out.
     * Returns zero by default.
     */
    default int drain(float[] pcm) { return 0; }

    /** Forget codec state so the next packet decodes from a clean slate. */
    void reset();

    /**
     * Decoders that hold nothing but heap arrays keep this no-op; the override drops "throws
     * Exception", so callers need not catch a checked exception.
     */
    @Override
    default void close() {}
}
