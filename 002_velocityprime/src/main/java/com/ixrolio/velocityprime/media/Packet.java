package com.ixrolio.velocityprime.media;

import java.util.Arrays;

/** A demuxed media sample. */
public final class Packet {

    /** Index of the owning track in the demuxer's track list. */
    public int track;
    /** Presentation timestamp in track time-base ticks. */
    public long pts;
    /** Decode timestamp in track time-base ticks (== pts for non-B codecs). */
    public long dts;
    /** Duration in track time-base ticks. */
    public long duration;
    /** Discard duration in nanoseconds. */
    public long discardNs;
    /** True for keyframes -- a segment must start on one to be decodable. */
    public boolean key;
    /** Payload. The backing array may be larger than the payload,
     *  so readers must honor {@link #size} rather than {@code data.length}. */
    public byte[] data = new byte[4096];
    /** Number of valid payload bytes in {@link #data}. */
    public int size;

    /** Ensure capacity for {@code n} bytes and return the backing array. */
    public byte[] ensure(int n) {
        if (n > data.length) {
            // Grows to at least 1.5x the current capacity, e.g. 4096 to 6144 for n = 5000. Old
            // content is dropped, so callers must write the whole payload afterwards.
            data = new byte[Math.max(n, data.length + (data.length >> 1))];
        }
        return data;
    }

    /** Grow preserving existing content. */
    public byte[] grow(int n) {
        if (n > data.length) {
            // Same 1.5x growth as ensure, but existing bytes are kept, for appending to a partly
            // filled payload.
            data = Arrays.copyOf(data, Math.max(n, data.length + (data.length >> 1)));
        }
        return data;
    }

    /** Replace an oversized buffer (over 16 MiB) with a fresh small one. */
    public void trim() {
        // 16 << 20 is 16 MiB. Only the array is replaced, so size is left stale until the next
        // write.
        if (data.length > 16 << 20) {
            data = new byte[4096];
        }
    }

    public void copyFrom(Packet o) {
        track = o.track;
        pts = o.pts;
        dts = o.dts;
        duration = o.duration;
        key = o.key;
        discardNs = o.discardNs;
        // ensure may discard the old array, which is harmless here because all o.size bytes are
        // overwritten.
        System.arraycopy(o.data, 0, ensure(o.size), 0, o.size);
        size = o.size;
    }

    public Packet copy() {
        Packet p = new Packet();
        // Presized to the exact payload so copyFrom never reallocates. The minimum of 1 still
        // gives an empty packet its own array.
        p.data = new byte[Math.max(1, size)];
        p.copyFrom(this);
        return p;
    }

    @Override
    public String toString() {
        return "Packet[track=" + track + " pts=" + pts + " dts=" + dts + " dur=" + duration
            + (key ? " key" : "") + " size=" + size + "]";
    }

}
