package com.ixrolio.velocityprime.codec;

/**
 * Turns one video track's encoded packets into YUV frames. One instance per track;
 * stateful.
 */
public interface VideoDecoder extends AutoCloseable {

    /**
     * Decode one access unit; call {@code sink} once per completed frame.
     *
     * @param data packet bytes
     * @param off  offset of the packet within {@code data}
     * @param len  packet length
     * @param pts  packet timestamp
     * @param sink receives each decoded frame
     */
    void decode(byte[] data, int off, int len, long pts, VideoFrameSink sink);

    /** Emit any frames still held for reordering after the last packet. */
    void flush(VideoFrameSink sink);

    /** Forget reference pictures and reorder state — the next packet is self-contained. */
    void reset();

    /**
     * Ask for droppable (non-reference) pictures to be skipped. A performance hint;
     * no-op by default.
     */
    default void skipNonReference(boolean enabled) {}

    /**
     * Redeclared without "throws Exception", so callers can close a decoder without handling a
     * checked exception.
     */
    @Override
    void close();
}
