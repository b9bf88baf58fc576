/*
 * Turns a segment index box body into a SeekIndex. Each reference gets its start time in
 * microseconds and its file offset, which counts from the box end plus first_offset. The offset
 * then advances by the referenced size, and the time by the subsegment duration. The final values
 * become the end offset and the total time.
 */
package com.ixrolio.velocityprime.demux.mp4;

import com.ixrolio.velocityprime.media.ByteReader;
import com.ixrolio.velocityprime.media.SeekIndex;

public final class Sidx {
    private Sidx() {
    }

    public static SeekIndex parse(byte[] body, long boxEnd) {
        ByteReader r = new ByteReader(body);
        int version = r.u8();
        r.skip(3);
        r.u32();
        long timescale = r.u32();
        long earliest = version == 0 ? r.u32() : r.u64();
        long first = version == 0 ? r.u32() : r.u64();
        r.u16();
        int n = r.u16();
        long[] times = new long[n];
        long[] offs = new long[n];
        long off = boxEnd + first;
        long t = earliest;
        for (int i = 0; i < n; i++) {
            long ref = r.u32();
            long dur = r.u32();
            r.u32();
            times[i] = micros(t, timescale);
            offs[i] = off;
            // The top bit is the reference type, so only the low 31 bits give the size.
            off += ref & 0x7FFFFFFFL;
            t += dur;
        }
        return new SeekIndex(times, offs, off, micros(t, timescale));
    }

    /** Ticks to microseconds, split so that a wall-clock time in a fine timescale can't overflow. */
    private static long micros(long t, long timescale) {
        return (t / timescale) * 1_000_000L + (t % timescale) * 1_000_000L / timescale;
    }
}
