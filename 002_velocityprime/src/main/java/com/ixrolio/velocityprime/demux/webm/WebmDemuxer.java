/*
 * Demultiplexes a Matroska/WebM byte stream into per-track packets. The constructor runs open(),
 * which checks the EBML header, finds the Segment, and loads Info, Tracks, SeekHead and Cues until
 * the first Cluster header. That header is held in the pending fields so read() can start from it
 * without seeking. read() then walks Cluster children one element at a time. Each SimpleBlock or
 * BlockGroup is copied into the shared block buffer and split into laces, which are queued and
 * handed out one per call. seekToSegment() clears that queue and the pending header, so the next
 * read() starts at the given byte offset.
 */
package com.ixrolio.velocityprime.demux.webm;

import com.ixrolio.velocityprime.codec.aac.AacConfig;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebM / Matroska demuxer. Streams clusters on demand; tracks and the timecode scale
 * come from the header; the SeekHead + Cues give a real index for random cuts. Uses the
 * per-track default_duration for packet durations when block durations are absent, and
 * parses Xiph, EBML and fixed-size lacing.
 */
public final class WebmDemuxer implements Demuxer {

    /**
     * Receives one child element: its id and the span d[off, off+len) holding its payload.
     */
    private interface Visitor { void visit(int id, byte[] d, int off, int len); }

    /** Sanity bound for an element or block loaded whole. */
    private static final int MAX_ELEMENT = 256 << 20;

    /**
     * The input is read strictly forward except in open(), which seeks to late Cues and back when
     * canSeek() allows it, and in seekToSegment().
     */
    private final MediaInput in;
    /**
     * Holds only video and audio tracks; blocks for any other track number are dropped in
     * parseBlock.
     */
    private final List<Track> tracks = new ArrayList<>();
    /** Per-track default frame duration in nanoseconds. */
    private final Map<Integer, Long> defaultDurationNs = new HashMap<>();

    /**
     * Set from Info; parseInfo clamps it to at least 1, so the divisions in timescale() and
     * parseBlock are never by zero.
     */
    private long timecodeScale = 1_000_000L;   // ns per tick
    private double durationTicks = -1; // Info Duration in ticks; -1 = absent
    /**
     * All three are absolute byte offsets in the input; segmentEnd stays -1 when the Segment has
     * unknown size, and reading then runs until the input ends.
     */
    private long segmentStart = -1, segmentEnd = -1, cuesPosition = -1;
    private SeekIndex index;

    /**
     * Timecode of the current cluster in ticks; each block's signed relative timecode is added to
     * it.
     */
    private long clusterTime;
    /**
     * Byte offset of the first Cluster header, or -1 if the segment header walk hit the end of
     * input first.
     */
    private long firstCluster = -1;

    // The first Cluster's header, read while walking the segment header, carried into
    // the read loop rather than lost.
    private int pendingId = -1;
    /**
     * Size and start offset of the stored Cluster header; both are only meaningful while pendingId
     * is 0 or more.
     */
    private long pendingSize, pendingStart;

    // frame lacing state
    private byte[] block = new byte[64 << 10];
    /**
     * Offsets into block and lengths of each lace in the current block; ensureLaces regrows both
     * together.
     */
    private int[] laceOff = new int[16], laceLen = new int[16];
    /**
     * laces is the queued frame count, laceNext the next one to emit; laceNext == laces means the
     * queue is empty.
     */
    private int laces, laceNext, laceTrack;
    private long lacePts, laceDur;
    private boolean laceKey;
    /** DiscardPadding (ns) on the current block's last lace; 0 = none. */
    private long laceDiscard;

    public WebmDemuxer(MediaInput in) throws IOException {
        this.in = in;
        open();
    }

    @Override public List<Track> tracks() { return tracks; }
    @Override public SeekIndex index() { return index; }

    /** Stream timebase: ticks per second of timecode values. */
    public long timescale() { return Math.max(1, 1_000_000_000L / timecodeScale); }

    private void open() throws IOException {
        // The file must begin with the EBML header element; its contents are skipped unread.
        int id = Ebml.readId(in);
        if (id != 440786851) throw new IOException("Not a Matroska/WebM file"); // EBML header
        in.skip(Ebml.readSize(in));
        long segmentSize;
        // Skips any top-level elements before the Segment; an unknown-size element there cannot be
        // skipped, so it is rejected.
        for (;;) {
            long start = in.position();
            id = Ebml.readId(in);
            if (id < 0) throw new IOException("WebM file has no segment");
            long size = Ebml.readSize(in);
            if (id == 408125543) { segmentSize = size; break; } // Segment
            if (size == -1) throw new IOException("Unknown-size element 0x"
                    + Integer.toHexString(id) + " at " + start);
            in.skip(size);
        }
        // The segment's payload start is the base for SeekHead and Cues positions.
        segmentStart = in.position();
        segmentEnd = segmentSize == -1 ? -1 : segmentStart + segmentSize;

        // Header children are loaded whole and parsed in file order, so Cues parsed here see the
        // tracks only if Tracks came first.
        while (true) {
            long start = in.position();
            id = Ebml.readId(in);
            if (id < 0) break;
            long size = Ebml.readSize(in);
            // The Cluster's id and size are already consumed, so they are stored for read()
            // instead of seeking back.
            if (id == 524531317) { firstCluster = start; pendingId = id; // Cluster
                pendingSize = size; pendingStart = start; break; }
            if (size == -1) throw new IOException("Unknown-size element 0x"
                    + Integer.toHexString(id) + " in segment header");
            switch (id) {
                case 357149030 -> parseInfo(element(size));      // Info
                case 374648427 -> parseTracks(element(size));    // Tracks
                case 290298740 -> parseSeekHead(element(size));  // SeekHead
                case 475249515 -> parseCues(element(size));      // Cues
                default -> in.skip(size);
            }
        }
        if (tracks.isEmpty()) throw new IOException("WebM file has no tracks");
        // Cues located after the first cluster are fetched only if no index was built yet and the
        // input can seek; the position is restored afterwards so read() continues just past the
        // stored Cluster header.
        if (index == null && cuesPosition > firstCluster && firstCluster >= 0 && in.canSeek()) {
            // No Cues before the first cluster: fetch them from the SeekHead position, then return.
            long back = in.position();
            try {
                in.seek(cuesPosition);
                if (Ebml.readId(in) == 475249515) {
                    long size = Ebml.readSize(in);
                    if (size != -1) parseCues(element(size));
                }
            } catch (IOException e) {
                // A failed read of late Cues leaves the demuxer without an index rather than
                // failing the open.
                index = null;
            }
            in.seek(back);
        }
        // Apply the declared segment Duration to every track.
        long scale = timescale();
        // Duration is in segment ticks, so it matches the timebase set just below; e.g. Duration
        // 12345.0 becomes 12345.
        if (durationTicks > 0)
            for (int i = 0; i < tracks.size(); i++)
                tracks.set(i, tracks.get(i).withDuration((long) durationTicks));
        // Give every track the stream timebase derived from timecodeScale.
        if (scale != 1000) {
            for (int i = 0; i < tracks.size(); i++) {
                Track t = tracks.get(i);
                // Copy every other field unchanged.
                tracks.set(i, new Track(t.id(), t.codec(), t.codecTag(), scale, t.durationTicks(),
                        t.width(), t.height(), t.sampleRate(), t.channels(),
                        t.config(), t.mp4Entry(), t.codecDelay(), t.language()));
            }
        }
    }

    /**
     * Loads an element's payload whole; sizes above MAX_ELEMENT (256 MiB) are refused before the
     * int cast.
     */
    private byte[] element(long size) throws IOException {
        if (size > MAX_ELEMENT) throw new IOException("WebM element too big: " + size);
        return in.readBytes((int) size);
    }

    /** Walks a whole element span, calling back per child and recovering from unknown sizes. */
    private static void each(byte[] b, int off, int len, Visitor r) {
        // The id length is the position of the first set bit in the first byte: 0x80–0xFF gives 1
        // and 0x40–0x7F gives 2; a zero byte gives 9 and ends the walk.
        int end = off + len;
        for (int p = off; p < end;) {
            int first = b[p] & 0xff, idLen = Integer.numberOfLeadingZeros(first) - 23;
            // Requires at least one size byte after the id inside the span; a truncated trailer is
            // ignored.
            if (idLen < 1 || idLen > 4 || p + idLen >= end) return;
            int id = (int) Ebml.uint(b, p, idLen);
            p += idLen;
            long[] s = Ebml.vint(b, p);
            p += (int) s[1];
            // A size whose bits are all ones marks unknown size, e.g. 127 for a one-byte size;
            // such a size, or one overrunning the span, is clamped to the rest of the span.
            long size = s[0], allOnes = (1L << (7L * s[1])) - 1;
            if (size == allOnes || p + size > end) size = end - p;
            r.visit(id, b, p, (int) size);
            p += size;
        }
    }

    // --- header parsing ---

    private void parseInfo(byte[] b) {
        // A one-slot array, because the lambda cannot assign a local; durationTicks stays -1 when
        // Info has no Duration.
        final double[] dur = {-1};
        each(b, 0, b.length, (id, d, off, len) -> {
            if (id == 2807729) timecodeScale = Math.max(1, Ebml.uint(d, off, len)); // TimecodeScale
            else if (id == 17545) dur[0] = Ebml.flt(d, off, len);                   // Duration
        });
        durationTicks = dur[0];
    }

    private void parseSeekHead(byte[] b) {
        // Only Seek entries that point at Cues are used; other SeekHead targets are ignored.
        each(b, 0, b.length, (id, d, off, len) -> {
            if (id != 19899) return; // Seek
            final long[] target = {0, -1};
            each(d, off, len, (i2, d2, o2, l2) -> {
                if (i2 == 21419) target[0] = Ebml.uint(d2, o2, l2);      // SeekID
                else if (i2 == 21420) target[1] = Ebml.uint(d2, o2, l2); // SeekPosition
            });
            // SeekPosition is relative to the segment payload, so it is rebased to an absolute
            // offset.
            if (target[0] == 475249515L && target[1] >= 0) cuesPosition = segmentStart + target[1];
        });
    }

    private void parseTracks(byte[] b) {
        each(b, 0, b.length, (id, d, off, len) -> {
            if (id != 174) return; // TrackEntry
            // Slots: number, type, CodecID, CodecPrivate, DefaultDuration ns, CodecDelay ns,
            // width, height, sample rate, channels, language.
            Object[] f = {0, 0, "", new byte[0], 0L,
                    0L, 0, 0, 0.0, 0, "und"};  // lang default: no language child = "und"
            each(d, off, len, (k, e, o, l) -> {
                switch (k) {
                    case 215 -> f[0] = (int) Ebml.uint(e, o, l);                                    // TrackNumber
                    case 131 -> f[1] = (int) Ebml.uint(e, o, l);                                    // TrackType
                    case 134 -> f[2] = new String(e, o, l, StandardCharsets.US_ASCII).trim();       // CodecID
                    case 25506 -> f[3] = Arrays.copyOfRange(e, o, o + l);                           // CodecPrivate
                    case 2352003 -> f[4] = Ebml.uint(e, o, l);                                      // DefaultDuration
                    case 22186 -> f[5] = Ebml.uint(e, o, l);                                        // CodecDelay
                    case 2274716 -> f[10] = new String(e, o, l, StandardCharsets.US_ASCII).trim();  // Language
                    // The two Video children fill slots 6 and 7, later passed as width and height.
                    case 224 -> each(e, o, l, (vk, ve, vo, vl) -> {                                 // Video
                        if (vk == 176) f[6] = (int) Ebml.uint(ve, vo, vl);
                        else if (vk == 186) f[7] = (int) Ebml.uint(ve, vo, vl);
                    });
                    // The Audio float child becomes the sample rate and the integer child the
                    // channel count.
                    case 225 -> each(e, o, l, (ak, ae, ao, al) -> {                                 // Audio
                        if (ak == 181) f[8] = Ebml.flt(ae, ao, al);
                        else if (ak == 159) f[9] = (int) Ebml.uint(ae, ao, al);
                    });
                    default -> { }
                }
            });
            int number = (int) f[0], type = (int) f[1];
            // Type 1 is video and type 2 is audio; the track is dropped before any state is
            // recorded.
            if (type != 1 && type != 2) return; // video or audio only
            String codecId = (String) f[2];
            byte[] priv = (byte[]) f[3];
            Codec codec = codecOf(codecId);
            // Sampling frequency is stored as a float and rounded, e.g. 44100.0 gives 44100.
            int rate = (int) Math.round(((Double) f[8]).doubleValue());
            int channels = (int) f[9];
            int delay = 0;
            if (codec == Codec.OPUS) {
                // Pre-skip comes from bytes 10–11 of the Opus header, little-endian; without a
                // full header, CodecDelay in ns is converted to 48 kHz samples, e.g. 6_500_000 ns
                // gives 312.
                delay = priv.length >= 12 ? (priv[10] & 0xff) | (priv[11] & 0xff) << 8
                        : (int) ((long) f[5] * 48000 / 1_000_000_000L);
                if (rate == 0) rate = 48000; // Opus output is 48 kHz
            } else if (codec == Codec.AAC && priv.length >= 2) {
                // AAC tracks missing rate or channels take them from the AudioSpecificConfig in
                // CodecPrivate.
                int[] rc = AacConfig.rateAndChannels(priv);
                if (rate == 0) rate = rc[0];
                if (channels == 0) channels = rc[1];
            }
            // An audio track that states no channel count is treated as mono.
            if (type == 2 && channels == 0) channels = 1;
            // Only positive DefaultDuration values are kept; parseBlock falls back to them when a
            // block carries no duration.
            if ((long) f[4] > 0) defaultDurationNs.put(number, (long) f[4]);
            // Unmapped CodecIDs keep their raw string as codecTag and get a generic codec by track
            // type.
            tracks.add(new Track(number, codec != null ? codec
                    : (type == 1 ? Codec.OTHER_VIDEO : Codec.OTHER_AUDIO),
                    codecId, 1000, -1,
                    type == 1 ? (int) f[6] : 0, type == 1 ? (int) f[7] : 0,
                    type == 2 ? rate : 0, type == 2 ? channels : 0,
                    priv, null, delay, (String) f[10]));
        });
    }

    /**
     * Returns Opus pre-skip in 48 kHz samples as set in parseTracks; other codecs need no trim.
     */
    @Override public long startTrim(Track t) {
        return t.codec() == Codec.OPUS ? (long) t.codecDelay() : 0L; }

    /**
     * Maps a Matroska CodecID string to a Codec; unknown ids give null, which parseTracks replaces
     * with a generic codec.
     */
    static Codec codecOf(String id) {
        return switch (id) {
            case "V_AV1" -> Codec.AV1;
            case "V_VP9" -> Codec.VP9;
            case "V_MPEG4/ISO/AVC" -> Codec.H264;
            case "A_OPUS" -> Codec.OPUS;
            case "A_AAC", "A_AAC/MPEG4/LC", "A_AAC/MPEG2/LC" -> Codec.AAC;
            case "A_VORBIS" -> Codec.VORBIS;
            case "A_FLAC" -> Codec.FLAC;
            case "A_MPEG/L3" -> Codec.MP3;
            default -> null;
        };
    }

    private void parseCues(byte[] b) {
        // Row 0 holds cue times in microseconds and row 1 absolute cluster offsets, grown by
        // doubling from 64 entries.
        long[][] acc = new long[2][64];
        int[] n = {0};
        Integer refTrack = null;
        // Cues are filtered to the first video track; with no video track every cue track is
        // accepted.
        for (Track t : tracks) if (t.isVideo()) { refTrack = t.id(); break; }
        final Integer want = refTrack;
        each(b, 0, b.length, (id, d, off, len) -> {
            if (id != 187) return; // CuePoint
            long[] cue = {-1, -1, -1};
            each(d, off, len, (k, e, o, l) -> {
                if (k == 179) cue[0] = Ebml.uint(e, o, l); // CueTime
                else if (k == 183 && cue[2] < 0) {         // CueTrackPositions
                    long[] tp = {-1, -1};
                    each(e, o, l, (pk, pe, po, pl) -> {
                        if (pk == 247) tp[0] = Ebml.uint(pe, po, pl);      // CueTrack
                        else if (pk == 241) tp[1] = Ebml.uint(pe, po, pl); // CueClusterPosition
                    });
                    if (want == null || tp[0] == want || tp[0] < 0) { cue[1] = tp[0]; cue[2] = tp[1]; }
                }
            });
            // A cue point with no time or no matching cluster position adds no entry.
            if (cue[0] < 0 || cue[2] < 0) return;
            // Ticks become microseconds, e.g. 2500 ticks at scale 1_000_000 gives 2_500_000 µs.
            long us = cue[0] * timecodeScale / 1000, pos = segmentStart + cue[2];
            // Entries must rise strictly in offset and never fall in time; out-of-order or
            // duplicate cluster points are dropped.
            if (n[0] > 0 && (acc[1][n[0] - 1] >= pos || acc[0][n[0] - 1] > us)) return;
            if (n[0] == acc[0].length) { acc[0] = Arrays.copyOf(acc[0], n[0] * 2);
                acc[1] = Arrays.copyOf(acc[1], n[0] * 2); }
            acc[0][n[0]] = us;
            acc[1][n[0]] = pos;
            n[0]++;
        });
        if (n[0] == 0) return;
        // Segment duration in microseconds, or -1 when Info gave none.
        long durUs = durationTicks > 0 ? (long) (durationTicks * timecodeScale / 1000) : -1;
        // When the Cues follow the clusters, the last index range ends at the Cues, not at the segment end.
        long end = segmentEnd;
        // The last index range ends at the Cues when they lie past the last indexed cluster;
        // otherwise it ends at segmentEnd.
        if (cuesPosition > 0 && cuesPosition > acc[1][n[0] - 1]) end = cuesPosition;
        index = new SeekIndex(Arrays.copyOf(acc[0], n[0]), Arrays.copyOf(acc[1], n[0]), end, durUs);
    }

    // --- packet reading ---

    @Override
    public boolean read(Packet p) throws IOException {
        // Loops over container elements until one produces a packet or the input or segment ends.
        for (;;) {
            // Emit queued frames first (lacing splits one block into several packets)
            if (laceNext < laces) {
                int i = laceNext++;
                byte[] d = p.ensure(laceLen[i]);
                System.arraycopy(block, laceOff[i], d, 0, laceLen[i]);
                p.size = laceLen[i];
                p.track = laceTrack;
                // Laces share the block timestamp, each offset by one lace duration, e.g. lacePts
                // 1000, laceDur 20, lace 2 gives 1040.
                p.pts = lacePts + laceDur * i;
                p.dts = p.pts;
                p.duration = laceDur;
                p.key = laceKey;
                p.discardNs = i == laces - 1 ? laceDiscard : 0; // padding trims the last frame
                return true;
            }
            // The queue is drained, so it is cleared before the next block refills it.
            laces = 0;
            laceNext = 0;
            int id;
            long size;
            long start;
            // The first call resumes from the Cluster header open() consumed; the pending slot is
            // used only once.
            if (pendingId >= 0) {
                id = pendingId;
                size = pendingSize;
                start = pendingStart;
                pendingId = -1;
            } else {
                start = in.position();
                // With a known segment size, reading stops at its end instead of parsing what
                // follows.
                if (segmentEnd > 0 && start >= segmentEnd) return false;
                id = Ebml.readId(in);
                if (id < 0) return false;
                size = Ebml.readSize(in);
            }
            switch (id) {
                // A Cluster is entered, not skipped: its children are read as the next elements,
                // which also works for unknown-size clusters.
                case 524531317 -> clusterTime = 0;                                        // Cluster
                // The cluster Timecode comes before its blocks and sets the base for their
                // relative timecodes.
                case 231 -> clusterTime = Ebml.uint(element(size), 0, (int) size);         // Timecode
                case 163 -> readBlock(size, true, -1, false);                              // SimpleBlock
                case 160 -> readGroup(size);                                               // BlockGroup
                // A further Segment, such as a chained one, resets the bounds used by the end
                // check.
                case 408125543 -> {                                                        // Segment
                    segmentStart = in.position();
                    segmentEnd = size == -1 ? -1 : segmentStart + size;
                }
                case 440786851 -> in.skip(size);                                           // EBML header
                default -> {
                    // Any other element is skipped whole, so its size must be known.
                    if (size == -1) throw new IOException("Unknown-size element 0x"
                            + Integer.toHexString(id) + " at " + start);
                    in.skip(size);
                }
            }
        }
    }

    private void readGroup(long size) throws IOException {
        // The whole group is loaded so BlockDuration, ReferenceBlock and DiscardPadding can be
        // read regardless of their order around the Block.
        byte[] g = element(size);
        final int[] blk = {-1, 0};
        final long[] dur = {-1};
        final boolean[] ref = {false};
        final long[] discard = {0};
        each(g, 0, g.length, (id, d, off, len) -> {
            // Only the Block's span inside g is recorded; its bytes are copied out once the group
            // has been scanned.
            if (id == 161) { blk[0] = off; blk[1] = len; }          // Block
            else if (id == 155) dur[0] = Ebml.uint(d, off, len);    // BlockDuration
            else if (id == 251) ref[0] = true;                      // ReferenceBlock
            else if (id == 30114 && len > 0) { // DiscardPadding: ns, signed, container default 0
                long v = Ebml.uint(d, off, len);
                // Sign-extends a short value, e.g. 2 bytes 0xFFF6 gives -10.
                if (len < 8) v = v << (64 - 8 * len) >> (64 - 8 * len);
                discard[0] = v;
            }
        });
        // A group without a Block yields nothing, and read() moves on to the next element.
        if (blk[0] < 0) return;
        if (block.length < blk[1]) block = new byte[blk[1] + (blk[1] >> 1)];
        System.arraycopy(g, blk[0], block, 0, blk[1]);
        // A block in a group is a key frame only when it has no ReferenceBlock.
        parseBlock(blk[1], false, dur[0], !ref[0]);
        laceDiscard = discard[0]; // after parseBlock's queue reset set it to 0
    }

    private void readBlock(long size, boolean simple, long duration, boolean key) throws IOException {
        if (size > MAX_ELEMENT) throw new IOException("WebM block too big: " + size);
        // The shared buffer grows to 1.5 times the needed size to limit reallocations for slightly
        // larger blocks.
        if (block.length < size) block = new byte[(int) size + ((int) size >> 1)];
        in.readFully(block, 0, (int) size);
        parseBlock((int) size, simple, duration, key);
    }

    private void parseBlock(int n, boolean simple, long duration, boolean groupKey) throws IOException {
        // A block starts with its track number as a variable-length integer, then a signed 16-bit
        // relative timecode and a flags byte.
        long[] tn = blockVint(0, n);
        int p = (int) tn[1], track = (int) tn[0];
        if (p + 3 > n) throw new IOException("Broken block header");
        short rel = (short) ((block[p] << 8) | (block[p + 1] & 0xff));
        int flags = block[p + 2] & 0xff;
        p += 3;
        // Only SimpleBlock carries its own key flag in bit 0x80; a BlockGroup's key state is
        // passed in.
        boolean key = simple ? (flags & 0x80) != 0 : groupKey;
        // Flag bits 1–2 select lacing: 0 none, 1 Xiph, 3 EBML, 2 fixed size.
        int lacing = (flags >> 1) & 3;

        long dd = defaultDurationNs.getOrDefault(track, 0L);
        // Default duration in ticks, at least 1, e.g. 20_000_000 ns at scale 1_000_000 gives 20.
        long ddTicks = dd > 0 ? Math.max(1, dd / timecodeScale) : 0;

        int count = 1;
        if (lacing != 0) {
            if (p >= n) throw new IOException("Broken block lacing");
            // The lace count byte stores count minus one, so one byte allows up to 256 frames.
            count = (block[p++] & 0xff) + 1;
        }
        ensureLaces(count);

        if (lacing == 0) {
            laceOff[0] = p;
            laceLen[0] = n - p;
        } else if (lacing == 1) { // Xiph
            int total = 0;
            for (int i = 0; i < count - 1; i++) {
                int s = 0, x;
                // Each Xiph size is a run of 255 bytes plus a final smaller byte, e.g. 255, 255,
                // 10 gives 520.
                do {
                    if (p >= n) throw new IOException("Broken block lacing");
                    x = block[p++] & 0xff;
                    s += x;
                } while (x == 255);
                laceLen[i] = s;
                total += s;
            }
            // The last lace has no stored size and takes whatever the earlier ones leave.
            laceLen[count - 1] = n - p - total;
        } else if (lacing == 3) { // EBML
            long[] first = blockVint(p, n);
            p += (int) first[1];
            long prev = first[0], total = prev;
            laceLen[0] = (int) prev;
            for (int i = 1; i < count - 1; i++) {
                long[] v = blockVint(p, n);
                p += (int) v[1];
                // Later EBML lace sizes are signed differences biased by 2^(7·len−1)−1, e.g. a
                // one-byte value 60 with bias 63 means 3 bytes shorter than the previous lace.
                long bias = (1L << (7 * v[1] - 1)) - 1;
                prev += v[0] - bias;
                laceLen[i] = (int) prev;
                total += prev;
            }
            laceLen[count - 1] = (int) (n - p - total);
        } else { // fixed
            // Fixed lacing splits the payload evenly, e.g. 300 bytes in 3 laces gives 100 each.
            int each = (n - p) / count;
            for (int i = 0; i < count; i++) laceLen[i] = each;
        }
        if (lacing != 0) {
            int o = p;
            for (int i = 0; i < count; i++) {
                // Every lace must start and end inside the block; negative lengths from bad sizes
                // are caught here.
                if (laceLen[i] < 0 || laceLen[i] > n - o) throw new IOException("Broken block lacing");
                laceOff[i] = o;
                o += laceLen[i];
            }
        }

        Track t = trackById(track);
        // Blocks of dropped track types leave the queue empty, so read() keeps looking.
        if (t == null) return; // not a track we keep
        boolean audio = t.isAudio();
        laces = count;
        laceNext = 0;
        laceTrack = track;
        lacePts = clusterTime + rel;
        // An explicit duration is shared across the laces, e.g. 60 over 3 laces gives 20 each;
        // otherwise each lace gets the track's default duration, or 0.
        laceDur = duration >= 0 ? (count > 1 ? duration / count : duration) : ddTicks;
        // Audio frames are always treated as key frames.
        laceKey = key || audio;
        laceDiscard = 0; // a block's field; readGroup fills it right after we return
    }

    /** Reads a variable-length integer at p that must lie wholly within the first n block bytes. */
    private long[] blockVint(int p, int n) throws IOException {
        // Same bit-position length rule as in each(), checked against the block's byte count.
        int len = p < n ? Integer.numberOfLeadingZeros(block[p] & 0xff) - 23 : 0;
        if (len < 1 || len > 8 || p + len > n) throw new IOException("Broken block");
        return Ebml.vint(block, p);
    }

    private Track trackById(int id) {
        for (Track t : tracks) if (t.id() == id) return t;
        return null;
    }

    private void ensureLaces(int n) {
        // Old contents need not be kept because parseBlock refills every entry it uses.
        if (laceOff.length < n) { laceOff = new int[n]; laceLen = new int[n]; }
    }

    /**
     * Drops any queued laces and the stored Cluster header so the next read() parses from
     * byteOffset, which should be an element boundary such as a cluster offset from the index.
     */
    @Override public void seekToSegment(long byteOffset) throws IOException {
        laces = 0;
        laceNext = 0;
        pendingId = -1;
        in.seek(byteOffset);
    }

    /**
     * Closes the input that was given to the constructor.
     */
    @Override
    public void close() throws IOException {
        in.close();
    }
}
