/*
 * Turns ISO-BMFF input into Packets. The constructor scans top-level boxes and parses moov into
 * Mp4Track objects. For progressive files it merges every track's samples into shared parallel
 * arrays ordered by file offset. For fragmented files it stops at the first moof, and nextFragment
 * later overwrites the same arrays with one fragment's samples at a time. read walks those arrays
 * through count and cursor, seeking into the input for each sample, and seekToSegment either moves
 * the cursor or restarts the box scan.
 */
package com.ixrolio.velocityprime.demux.mp4;

import com.ixrolio.velocityprime.media.ByteReader;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Demuxer for ISO-BMFF (MP4 / M4V) files — both progressive (all tables in
 * {@code moov}) and fragmented ({@code sidx} + {@code moof}/{@code mdat}).
 *
 * <p>Only the small {@code moov} and {@code moof} boxes are held in memory. The
 * coded data of {@code mdat} is read sample by sample through the
 * {@link MediaInput} given to the constructor. For progressive files the
 * per-sample tables are turned into a file-order sample index and then released.
 */
public final class Mp4Demuxer implements Demuxer {
    /**
     * Limit on a box body loaded by body(); it also keeps the int cast there within range.
     */
    private static final long MAX_BOX_IN_MEMORY = 256L << 20;

    private final MediaInput in;
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Lets fragment headers and trex defaults find the Mp4Track for a track id.
     */
    private final Map<Integer, Mp4Track> byId = new HashMap<>();
    /**
     * Comes from the first sidx seen, or is built from key samples of a progressive file.
     */
    private SeekIndex index;
    private boolean fragmented;

    /** Next top-level box to read when looking for a fragment. */
    private long nextBox = -1;
    /**
     * A top-level header that has already been read but not yet handled; nextFragment uses it
     * before reading any new header.
     */
    private long[] pendingHeader;

    // Sample index in file-offset order: parallel arrays, replayed linearly.
    private int[] sTrack = new int[0];
    private long[] sOff = new long[0];
    private int[] sSize = new int[0];
    private long[] sDts = new long[0];
    private int[] sCto = new int[0];
    private int[] sDur = new int[0];
    private boolean[] sKey = new boolean[0];
    /**
     * count is the number of valid entries, which may be fewer than the array length; cursor is
     * the next entry read() returns.
     */
    private int count;
    private int cursor;

    public Mp4Demuxer(MediaInput in) throws IOException {
        this.in = in;
        // All parsing happens here, so an input that is not MP4 fails at construction.
        open();
    }

    @Override
    public List<Track> tracks() {
        return tracks;
    }

    @Override
    public SeekIndex index() {
        return index;
    }

    public boolean fragmented() {
        return fragmented;
    }

    // ---- top-level scan and moov parse ----

    /**
     * Reads and returns the header of the top-level box at the current position
     * as {start, size, type, header length}, or {@code null} at end of input.
     * On return the input position is the start of the box body.
     */
    private long[] readHeader() throws IOException {
        // The start is taken before the end-of-input check so the returned offset is the header
        // position.
        long start = in.position();
        if (!in.hasMore()) return null;
        long size = in.u32();
        int type = (int) in.u32();
        int hdr = 8;
        if (size == 1) {
            size = in.u64();
            hdr = 16;
        } else if (size == 0) {
            // With a known length the box runs to the end of input; with an unknown length it
            // becomes open-ended, and nextFragment treats that as the end of the stream.
            long len = in.length();
            size = len > 0 ? len - start : Long.MAX_VALUE - start;
        }
        // A size below the header length could not move the scan forward.
        if (size < hdr) throw new IOException("Broken MP4 box at byte " + start);
        return new long[]{start, size, type, hdr};
    }

    /** Reads the body of the box whose header was just returned by {@link #readHeader}. */
    private byte[] body(long[] h) throws IOException {
        // Body length is size minus header length, for example 992 bytes for a 1000-byte box with
        // an 8-byte header; it is read from the current position.
        long n = h[1] - h[3];
        if (n > MAX_BOX_IN_MEMORY) throw new IOException("MP4 box too big: " + n + " bytes");
        return in.readBytes((int) n);
    }

    /** Scans top-level boxes until the first {@code moof}, leaving it to be read. */
    private void open() throws IOException {
        boolean haveMoov = false;
        // Moov is normally at the front of the file, but non-faststart MP4s put
        // it after mdat. That requires seeking back, so remember where mdat was.
        long mdatAt = -1;
        // moov, sidx and moof are handled; every other box, including mdat, is skipped by seeking
        // past it.
        while (true) {
            long[] h = readHeader();
            if (h == null) {
                if (!haveMoov) throw new IOException("Not an MP4 file (no moov box)");
                return;
            }
            int type = (int) h[2];
            if (type == Box.MOOV) {
                // h[0] + h[3] is the absolute offset of the moov body.
                parseMoov(body(h), h[0] + h[3]);
                haveMoov = true;
                // Whether the file is fragmented is known only after parseMoov has seen or missed
                // mvex.
                if (!fragmented) {
                    buildProgressive();
                    if (mdatAt >= 0 && !in.canSeek()) {
                        throw new IOException("This MP4 has its index at the end and the input can't seek");
                    }
                    return;
                }
            } else if (type == Box.SIDX) {
                byte[] b = body(h);
                // Only the first sidx is kept; h[0] + h[1] is the end of the sidx box, the point
                // its reference offsets count from.
                if (index == null) index = Sidx.parse(b, h[0] + h[1]);
            } else if (type == Box.MOOF) {
                if (!haveMoov) throw new IOException("MP4 fragment before the movie header");
                // The moof header is kept so nextFragment reads its body on the first read().
                pendingHeader = h;
                return;
            } else {
                if (type == Box.MDAT && !haveMoov) {
                    if (!in.canSeek()) throw new IOException("This MP4 has its index at the end and the input can't seek");
                    mdatAt = h[0];
                }
                in.seek(h[0] + h[1]); // mdat payload (and anything unknown)
            }
        }
    }

    /**
     * Two passes: trex defaults and the movie timescale are gathered first so each track can use
     * them as it is built.
     */
    private void parseMoov(byte[] moov, long base) {
        // Presence of mvex makes this a fragmented file; its trex boxes are
        // needed to interpret the fragments.
        Map<Integer, long[]> trex = new HashMap<>();
        long movieTimescale = 0;
        for (Box.Child c : Box.children(moov, 0, moov.length)) {
            if (c.type() == Box.MVHD) {
                ByteReader r = new ByteReader(moov, c.bodyStart(), c.bodyLength());
                int v = r.u8();
                // After the version byte come 3 flag bytes and the creation and modification
                // times, 8 bytes each in version 1 and 4 in version 0, giving 19 or 11 bytes
                // before the timescale.
                r.skip(v == 1 ? 19 : 11);
                movieTimescale = r.u32();
            }
            if (c.type() == Box.MVEX) {
                fragmented = true;
                for (Box.Child t : Box.children(moov, c.bodyStart(), c.bodyLength())) {
                    if (t.type() != Box.TREX) continue;
                    // Skips the 4-byte version and flags; after the track id, the sample
                    // description index is read and dropped, then duration, size and flags
                    // defaults are kept.
                    ByteReader r = new ByteReader(moov, t.bodyStart() + 4, t.bodyLength() - 4);
                    int id = r.s32();
                    r.u32();
                    trex.put(id, new long[]{r.u32(), r.u32(), r.u32()});
                }
            }
        }
        for (Box.Child c : Box.children(moov, 0, moov.length)) {
            if (c.type() != Box.TRAK) continue;
            Mp4Track t = Mp4Track.parse(moov, c, movieTimescale);
            // Tracks for which Mp4Track.parse returns null appear in neither byId nor tracks.
            if (t == null) continue;
            long[] d = trex.get(t.id);
            if (d != null) {
                t.defDuration = d[0];
                t.defSize = d[1];
                t.defFlags = d[2];
            }
            byId.put(t.id, t);
            tracks.add(t.track);
        }
    }

    /**
     * Converts the progressive moov tables of all tracks into one file-order
     * sample sequence (the tracks are interleaved in the file), then releases
     * the tables.
     */
    private void buildProgressive() {
        // HashMap order decides which track wins when two samples share an offset, because the
        // strict comparison below keeps the earlier one.
        List<Mp4Track> ts = new ArrayList<>(byId.values());
        int total = 0;
        for (Mp4Track t : ts) total += t.sampleCount();
        allocate(total);
        int[] cur = new int[ts.size()];
        for (int n = 0; n < total; n++) {
            // Tiny k-way merge by file offset, so that read() goes through the
            // file sequentially.
            int best = -1;
            long bestOff = Long.MAX_VALUE;
            // A linear pass over the tracks for each sample, so the cost is total samples times
            // track count.
            for (int k = 0; k < ts.size(); k++) {
                Mp4Track t = ts.get(k);
                if (cur[k] < t.sampleCount() && t.offsets[cur[k]] < bestOff) {
                    bestOff = t.offsets[cur[k]];
                    best = k;
                }
            }
            // best is always set here, because total counts exactly the samples still left across
            // the tracks.
            Mp4Track t = ts.get(best);
            int i = cur[best]++;
            sTrack[n] = t.id;
            sOff[n] = t.offsets[i];
            sSize[n] = t.sizes[i];
            sDts[n] = t.dts[i] + t.shift;
            sCto[n] = t.cto == null ? 0 : t.cto[i];
            sDur[n] = t.durations[i];
            // The sync table holds 1-based sample numbers in ascending order, so sample index 0 is
            // a key only if it contains 1; with no table every sample is a key.
            sKey[n] = t.sync == null || Arrays.binarySearch(t.sync, i + 1) >= 0;
        }
        count = total;
        cursor = 0;

        // Seek index: from the last video track, else the first track, if it
        // has any samples.
        Mp4Track video = null;
        // The loop overwrites, so the last video track in map order is chosen.
        for (Mp4Track t : ts) if (t.track.isVideo()) video = t;
        Mp4Track ref = video != null ? video : (ts.isEmpty() ? null : ts.get(0));
        if (ref != null && ref.sampleCount() > 0) index = ref.keyIndex();

        // Tables are released only after keyIndex has used them.
        for (Mp4Track t : ts) t.releaseTables();
    }

    /**
     * Grows all seven arrays together to at least double their size, keeping their contents; they
     * never shrink.
     */
    private void allocate(int n) {
        if (sOff.length >= n) return;
        int c = Math.max(n, sOff.length * 2);
        sTrack = Arrays.copyOf(sTrack, c);
        sOff = Arrays.copyOf(sOff, c);
        sSize = Arrays.copyOf(sSize, c);
        sDts = Arrays.copyOf(sDts, c);
        sCto = Arrays.copyOf(sCto, c);
        sDur = Arrays.copyOf(sDur, c);
        sKey = Arrays.copyOf(sKey, c);
    }

    // ---- reading ----

    @Override
    public boolean read(Packet p) throws IOException {
        while (true) {
            if (cursor < count) {
                int i = cursor++;
                long off = sOff[i];
                // On input that cannot seek, a sample behind the current position is dropped and
                // the next entry is tried.
                if (off < in.position() && !in.canSeek()) {
                    continue; // already passed on an input that can't seek back; skip it
                }
                in.seek(off);
                // The packet supplies a buffer of at least the sample size, and exactly sSize
                // bytes are read into it.
                byte[] d = p.ensure(sSize[i]);
                in.readFully(d, 0, sSize[i]);
                p.size = sSize[i];
                p.track = sTrack[i];
                p.dts = sDts[i];
                // Presentation time is decode time plus the composition offset.
                p.pts = sDts[i] + sCto[i];
                p.duration = sDur[i];
                p.key = sKey[i];
                p.discardNs = 0;
                return true;
            }
            // Progressive files end here; fragmented files load the next fragment and loop,
            // because nextFragment returns true only with count above zero.
            if (!fragmented || !nextFragment()) return false;
        }
    }

    /**
     * Loads the sample runs of the next fragment; false at the end of input.
     */
    private boolean nextFragment() throws IOException {
        // Cleared first so that reaching the end of input leaves no stale samples.
        count = 0;
        cursor = 0;
        while (true) {
            long[] h = pendingHeader;
            pendingHeader = null;
            if (h == null) {
                // Nothing buffered: continue from the next top-level box after
                // the one we just handled.
                if (nextBox >= 0 && nextBox != in.position()) in.seek(nextBox);
                h = readHeader();
                if (h == null) return false;
            }
            nextBox = h[0] + h[1];
            int type = (int) h[2];
            if (type == Box.MOOF) {
                byte[] moof = body(h);
                // Fills the sample arrays and resets count and cursor for this fragment.
                parseMoof(moof, h[0], h[3]);
                // If mdat follows, the next search starts after it; any other
                // box is kept for the next call.
                long[] next = readHeader();
                if (next != null) {
                    if ((int) next[2] == Box.MDAT) nextBox = next[0] + next[1];
                    else pendingHeader = next;
                }
                // A moof that yields no samples does not end the search; the loop goes on to the
                // next box.
                if (count > 0) return true;
            } else if (type == Box.SIDX && index == null) {
                index = Sidx.parse(body(h), h[0] + h[1]);
            } else if (h[1] > (1L << 61) - 1) {
                return false; // open-ended final box: end of stream
            }
            // anything else: skipped by seeking to nextBox
        }
    }

    /**
     * For each traf, tfhd selects the track and defaults and tfdt the start time, then every trun
     * is appended to the sample arrays from index 0, overwriting the previous fragment's entries.
     */
    private void parseMoof(byte[] moof, long moofStart, long hdr) {
        int n = 0;
        long inputLength = in.length(); // 0 or less if unknown
        for (Box.Child traf : Box.children(moof, 0, moof.length)) {
            if (traf.type() != Box.TRAF) continue;
            Mp4Track t = null;
            long base = moofStart;
            long defDur = 0;
            long defSize = 0;
            long defFlags = 0;
            // -1 means no tfdt was seen, so timing continues from the track's nextDts.
            long decodeTime = -1;
            List<Box.Child> kids = Box.children(moof, traf.bodyStart(), traf.bodyLength());
            for (Box.Child k : kids) {
                if (k.type() != Box.TFHD) {
                    if (k.type() == Box.TFDT) {
                        ByteReader r = new ByteReader(moof, k.bodyStart(), k.bodyLength());
                        int v = r.u8();
                        r.skip(3);
                        // Version 1 stores a 64-bit decode time, version 0 a 32-bit one.
                        decodeTime = v == 1 ? r.u64() : r.u32();
                    }
                    continue;
                }
                ByteReader r = new ByteReader(moof, k.bodyStart(), k.bodyLength());
                int flags = r.s32() & 0xffffff;
                int id = r.s32();
                t = byId.get(id);
                // An unknown track id stops the tfhd scan with t null, so the whole traf is
                // skipped.
                if (t == null) break;
                defDur = t.defDuration;
                defSize = t.defSize;
                defFlags = t.defFlags;
                // Without an explicit base data offset, offsets are relative to the moof start.
                if ((flags & 0x000001) != 0) base = r.u64();
                // The sample description index is read only to reach the fields after it.
                if ((flags & 0x000002) != 0) r.u32();
                if ((flags & 0x000008) != 0) defDur = r.u32();
                if ((flags & 0x000010) != 0) defSize = r.u32();
                if ((flags & 0x000020) != 0) defFlags = r.u32();
            }
            if (t == null) continue;
            long time = decodeTime >= 0 ? decodeTime : t.nextDts;
            // A trun without its own data offset continues where the previous trun's data ended.
            long dataPos = base;
            for (Box.Child k : kids) {
                if (k.type() != Box.TRUN) continue;
                ByteReader r = new ByteReader(moof, k.bodyStart(), k.bodyLength());
                int vf = r.s32();
                int version = vf >>> 24;
                int flags = vf & 0xffffff;
                int samples = r.s32();
                // Every sample must fit in the trun body with the per-sample fields it declares.
                int perSample = 4 * Integer.bitCount(flags & 0x000f00);
                int header = 8 + ((flags & 0x000001) != 0 ? 4 : 0) + ((flags & 0x000004) != 0 ? 4 : 0);
                // A count of 2^31 or more reads as negative through s32; that, or a total that
                // would overflow n, skips the trun.
                if (samples < 0 || samples > Integer.MAX_VALUE - n) continue;
                // For example, 100 samples at 12 bytes each need at least 1200 body bytes after
                // the header.
                if (perSample > 0 && (long) samples * perSample > (long) k.bodyLength() - header) continue;
                if ((flags & 0x000001) != 0) dataPos = base + r.s32();
                // With no per-sample fields the body cannot bound the count, so samples at the
                // default size, at least 1 byte each, must fit in the input after dataPos when its
                // length is known.
                if (perSample == 0 && inputLength > 0 && (long) samples * Math.max(defSize, 1) > inputLength - dataPos) continue;
                // -1 marks that no first-sample flags were given; a u32 value is never negative.
                long firstFlags = (flags & 0x000004) != 0 ? r.u32() : -1;
                allocate(n + samples);
                for (int s = 0; s < samples; s++) {
                    long dur = (flags & 0x000100) != 0 ? r.u32() : defDur;
                    long size = (flags & 0x000200) != 0 ? r.u32() : defSize;
                    // The first-sample flags replace the default only for sample 0, and only when
                    // there are no per-sample flags.
                    long sf = (flags & 0x000400) != 0 ? r.u32() : (s == 0 && firstFlags >= 0 ? firstFlags : defFlags);
                    int cto = 0;
                    if ((flags & 0x000800) != 0) {
                        // Version 0 offsets are unsigned and capped at Integer.MAX_VALUE; version
                        // 1 offsets are signed.
                        cto = version == 0 ? (int) Math.min(Integer.MAX_VALUE, r.u32()) : r.s32();
                    }
                    sTrack[n] = t.id;
                    sOff[n] = dataPos;
                    sSize[n] = (int) size;
                    sDts[n] = time + t.shift;
                    sCto[n] = cto;
                    sDur[n] = (int) dur;
                    // Bit 0x00010000 is the non-sync flag; audio samples are always marked as key.
                    sKey[n] = t.track.isAudio() || (sf & 0x00010000) == 0;
                    dataPos += size;
                    time += dur;
                    n++;
                }
            }
            // A later fragment without tfdt continues from here.
            t.nextDts = time;
        }
        // Runs from different trafs can interleave in the file, so entries are put back into file
        // order.
        sortByOffset(n);
        count = n;
        cursor = 0;
    }

    /**
     * Orders samples by file offset. Samples inside one traf are already in
     * ascending offset order, so the array is nearly sorted and an insertion
     * sort is cheap.
     */
    private void sortByOffset(int n) {
        for (int i = 1; i < n; i++) {
            // Entries already at or above their predecessor stay put, and equal offsets keep their
            // order.
            if (sOff[i] >= sOff[i - 1]) continue;
            long o = sOff[i];
            int tr = sTrack[i];
            int sz = sSize[i];
            long d = sDts[i];
            int c = sCto[i];
            int du = sDur[i];
            boolean k = sKey[i];
            int j = i - 1;
            while (j >= 0 && sOff[j] > o) {
                sOff[j + 1] = sOff[j];
                sTrack[j + 1] = sTrack[j];
                sSize[j + 1] = sSize[j];
                sDts[j + 1] = sDts[j];
                sCto[j + 1] = sCto[j];
                sDur[j + 1] = sDur[j];
                sKey[j + 1] = sKey[j];
                j--;
            }
            sOff[j + 1] = o;
            sTrack[j + 1] = tr;
            sSize[j + 1] = sz;
            sDts[j + 1] = d;
            sCto[j + 1] = c;
            sDur[j + 1] = du;
            sKey[j + 1] = k;
        }
    }

    @Override
    public void seekToSegment(long byteOffset) throws IOException {
        // Progressive: the cursor moves to the first sample at or after the offset.
        if (!fragmented) {
            int i = 0;
            while (i < count && sOff[i] < byteOffset) i++;
            cursor = i;
            return;
        }
        // Fragmented: restart the top-level box scan at the given offset.
        count = 0;
        cursor = 0;
        pendingHeader = null;
        nextBox = byteOffset;
        in.seek(byteOffset);
    }

    @Override
    public void close() throws IOException {
        // Closing the demuxer also closes the input it was given.
        in.close();
    }
}
