package com.ixrolio.velocityprime.media;

import java.io.IOException;
import java.util.List;

/**
 * Container reader. {@link #read} fills one packet; returns false at end.
 */
public interface Demuxer extends AutoCloseable {
    List<Track> tracks();

    /**
     * Overwrites out on each call. Once this returns false, out holds no new packet.
     */
    boolean read(Packet out) throws IOException;

    /** The container's seek table, or null. */
    default SeekIndex index() {
        return null;
    }

    /**
     * Seeks to a segment starting at the given byte offset. Throws
     * IOException if this container can't do that.
     */
    default void seekToSegment(long byteOffset) throws IOException {
        // Callers that want segment seeking must handle this exception when the container can't do
        // it.
        throw new IOException("This demuxer can't seek");
    }

    /**
     * Seeks to the given time in seconds. Returns false when this container
     * can't seek there.
     */
    default boolean seekTo(double seconds) throws IOException {
        return false;
    }

    /** Amount to trim from the start of the track, or 0. */
    default long startTrim(Track t) {
        // The default trims nothing for any track.
        return 0;
    }

    @Override
    void close() throws IOException;

}
