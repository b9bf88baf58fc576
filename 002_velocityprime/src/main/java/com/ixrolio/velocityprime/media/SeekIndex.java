package com.ixrolio.velocityprime.media;

import java.util.Arrays;

/**
 * A fragment-level seek index for a fragmented stream: parallel arrays of
 * fragment start time (microseconds) and byte offset.
 */
public final class SeekIndex {

    private final long[] timesUs;
    private final long[] offsets;
    /** Byte offset one past the last fragment's data. */
    private final long end;
    private final long durationUs;

    public SeekIndex(long[] timesUs, long[] offsets, long endOffset, long durationUs) {
        if (timesUs.length != offsets.length) throw new IllegalArgumentException("length mismatch");
        this.timesUs = timesUs;
        this.offsets = offsets;
        this.end = endOffset;
        this.durationUs = durationUs;
    }

    public int size() { return timesUs.length; }
    public long timeUs(int i) { return timesUs[i]; }
    public long offset(int i) { return offsets[i]; }
    public long endOffset() { return end; }
    public long durationUs() { return durationUs; }

    /** Index of the fragment containing {@code seconds} (clamped to the first and last one, -1 if empty). */
    public int segmentAt(double seconds) {
        if (timesUs.length == 0) return -1;
        long us = (long) Math.floor(seconds * 1_000_000);
        int i = Arrays.binarySearch(timesUs, us);
        if (i >= 0) return i;
        // A miss gives -(insertion point) - 1, so -i - 2 is the fragment starting just before the
        // time. With times [0, 2000000, 4000000], 3 s gives i = -3 and then fragment 1. Times
        // before the first entry clamp to 0.
        return Math.max(0, -i - 2);
    }

    /**
     * Byte range covering fragments {@code [fromSeconds, toSeconds)} -- a zero or
     * negative {@code toSeconds} extends to the end of the stream.
     * @return {@code [start, end, firstSegment, lastSegment]}
     */
    public long[] range(double fromSeconds, double toSeconds) {
        int first = segmentAt(fromSeconds);
        int last = toSeconds <= 0 ? timesUs.length - 1 : Math.max(first,
            segmentAt(Math.max(fromSeconds, toSeconds - 1e-6)));
        // An empty index makes first -1, so callers need at least one fragment.
        return new long[] { offsets[first], endOf(last), first, last };
    }

    public long endOf(int segment) {
        // The last fragment runs to the end offset given at construction.
        return segment + 1 < offsets.length ? offsets[segment + 1] : end;
    }

}
