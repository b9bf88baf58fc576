package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.internal.LongList;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Writes Matroska or WebM in a single pass. Header values that are only known
 * at the end (segment size, duration, SeekHead) are reserved up front and
 * patched in place by {@link #finish()}.
 */
public final class MatroskaMuxer implements AutoCloseable {

    /* Bytes reserved for the SeekHead, which points at Info, Tracks, Cues
       and Tags. */
    private static final int SEEKHEAD_RESERVE = 160;
    /**
     * This is 8 MiB.
     */
    private static final long MAX_CLUSTER_BYTES = 8L << 20;

    private final FileChannel ch;
    private final List<Track> tracks;
    private final Metadata metadata;
    private final boolean webm;
    private final ByteSink cluster = new ByteSink(1 << 20);
    private final LongList cueTimes = new LongList();
    private final LongList cuePositions = new LongList();
    private final LongList cueTracks = new LongList();
    private final int videoTrack;

    private long position;
    private long segmentDataStart;
    private long seekHeadAt;
    private long durationAt;
    private long infoAt;
    private long tracksAt;

    /**
     * Long.MIN_VALUE means no cluster is open.
     */
    private long clusterTime = Long.MIN_VALUE;
    private boolean clusterHasKey;
    private long maxEndMs;
    private long shiftMs;
    private boolean finished;
    private final ByteSink scratch = new ByteSink(256);

    public MatroskaMuxer(Path out, List<Track> tracks, Metadata metadata, boolean webm)
            throws IOException {
        // The caller's list is copied, so later changes to it do not reach the muxer.
        this.tracks = List.copyOf(tracks);
        this.metadata = metadata == null ? Metadata.NONE : metadata;
        this.webm = webm;
        int v = -1;
        // videoTrack is the index of the first video track, or -1 when there is none. Clustering
        // and cues depend on it.
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).isVideo()) {
            v = i;
            break;
        }
        this.videoTrack = v;
        this.ch = FileChannel.open(out, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        writeHeader();
    }

    /** Shift every timestamp back by this much. */
    public void setTimeShift(double seconds) {
        // Rounded to whole milliseconds. A positive shift can push early timestamps below zero.
        shiftMs = Math.round(seconds * 1000.0);
    }

    /* EBML */
    private static void id(ByteSink s, int id) {
        // IDs already include their length marker bits, so only the byte count comes from the
        // value. 0x1A45DFA3 takes four bytes and 0xEC takes one.
        if (id >= 0x0100_0000) s.u32(id);
        else if (id >= 0x01_0000) s.u24(id);
        else if (id >= 0x0100) s.u16(id);
        else s.u8(id);
    }

    /** Variable integer size. */
    private static void size(ByteSink s, long v) {
        int len;
        for (len = 1; len < 8; len++) {
            // Picks the narrowest width whose payload holds v below the all ones value. For
            // example, 126 fits in one byte as 0xFE, while 127 moves to two bytes as 0x407F.
            if (v < (1L << (7 * len)) - 1) break;
        }
        /* An all ones value is reserved for "unknown size", so such a value
           moves on to the next width. */
        long marked = v | (1L << (7 * len));
        for (int i = len - 1; i >= 0; i--) s.u8((int) (marked >>> (8 * i)));
    }

    private static void uint(ByteSink s, int id, long v) {
        id(s, id);
        int len;
        // Uses the fewest bytes that hold v, at least one. 0 is one zero byte, and 1_000_000
        // (0x0F4240) takes three.
        for (len = 1; len < 8; len++) if (v >>> (8 * len) == 0) break;
        size(s, len);
        for (int i = len - 1; i >= 0; i--) s.u8((int) (v >>> (8 * i)));
    }

    private static void flt(ByteSink s, int id, double v) {
        id(s, id);
        size(s, 8);
        s.u64(Double.doubleToLongBits(v));
    }

    private static void str(ByteSink s, int id, String v) {
        bin(s, id, v.getBytes(StandardCharsets.UTF_8));
    }

    private static void bin(ByteSink s, int id, byte[] v) {
        id(s, id);
        size(s, v.length);
        s.bytes(v);
    }

    private static void master(ByteSink s, int id, ByteSink body) {
        id(s, id);
        size(s, body.size());
        s.bytes(body.array(), 0, body.size());
    }

    private void write(ByteSink s) throws IOException { write(s.array(), 0, s.size()); }
    private void write(byte[] b, int off, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        while (bb.hasRemaining()) ch.write(bb, position + (bb.position() - off));
        position += len;
    }

    /* Header */
    private void writeHeader() throws IOException {
        ByteSink h = new ByteSink(64);
        uint(h, 0x4286, 1);        // EBMLVersion
        uint(h, 0x42F7, 1);        // EBMLReadVersion
        uint(h, 0x42F2, 4);        // EBMLMaxIDLength
        uint(h, 0x42F3, 8);        // EBMLMaxSizeLength
        str(h, 0x4282, webm ? "webm" : "matroska");
        uint(h, 0x4287, 4);        // DocTypeVersion
        uint(h, 0x4285, 2);        // DocTypeReadVersion
        ByteSink s = new ByteSink(256);
        master(s, 0x1A45DFA3, h);

        /* Segment, written with an eight byte size of zero so finish can
           patch in the real length in place. */
        id(s, 0x18538067);
        // finish rewrites these eight bytes at segmentDataStart - 8.
        s.u8(1).zeros(7);
        write(s);
        segmentDataStart = position;

        /* A void where SeekHead will be, written as a void so it can be turned
           into a real pointer without the file moving. */
        seekHeadAt = position;
        ByteSink v = new ByteSink(SEEKHEAD_RESERVE);
        voidElement(v, SEEKHEAD_RESERVE);
        write(v);

        infoAt = position;
        ByteSink info = new ByteSink(128);
        uint(info, 0x2AD7B1, 1_000_000);   // TimecodeScale, milliseconds
        str(info, 0x4D80, "Velocity Prime");
        str(info, 0x5741, "Velocity Prime");
        if (this.metadata.title() != null) str(info, 0x7BA9, this.metadata.title());
        /* Duration wants the total play time, which is not known until the end,
           so an eight byte float is reserved here and filled in when finish
           runs. */
        int durOffsetInBody = info.size();
        flt(info, 0x4489, 0);
        ByteSink infoEl = new ByteSink(info.size() + 16);
        id(infoEl, 0x1549A966);
        size(infoEl, info.size());
        int headerLen = infoEl.size();
        infoEl.bytes(info.array(), 0, info.size());
        /* 3 is the two byte ID and the one byte size that precede the value. */
        durationAt = infoAt + headerLen + durOffsetInBody + 3;
        write(infoEl);

        tracksAt = position;
        ByteSink ts = new ByteSink(512);
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            ByteSink e = new ByteSink(256);
            // Track numbers are index + 1, matching the block headers written by write.
            uint(e, 0xD7, i + 1);                       // TrackNumber
            // A random nonzero UID is drawn per track on every run.
            uint(e, 0x73C5, ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE)); // UID
            uint(e, 0x83, t.isVideo() ? 1 : 2);
            uint(e, 0x9C, 0);                           // FlagLacing, off
            str(e, 0x86, codecId(t));
            byte[] priv = codecPrivate(t);
            if (priv != null && priv.length > 0) bin(e, 0x63A2, priv);
            if (t.language() != null && !t.language().equals("und"))
                str(e, 0x22B59C, t.language());
            if (t.codec() == Codec.OPUS) {
                /* CodecDelay, in nanoseconds, from a delay counted in 48 kHz
                   samples. */
                uint(e, 0x56AA, t.codecDelay() * 1_000_000_000L / 48000);
                /* SeekPreRoll, fixed at 80 milliseconds. */
                uint(e, 0x56BB, 80_000_000);
            }
            ByteSink m = new ByteSink(32);
            if (t.isVideo()) {
                uint(m, 0xB0, t.width());
                uint(m, 0xBA, t.height());
                master(e, 0xE0, m);
            } else {
                flt(m, 0xB5, t.sampleRate());
                uint(m, 0x9F, t.channels());
                master(e, 0xE1, m);
            }
            master(ts, 0xAE, e);
        }
        ByteSink tracksEl = new ByteSink(ts.size() + 16);
        master(tracksEl, 0x1654AE6B, ts);
        write(tracksEl);
    }

    /** Void elements are how the header gets rewritten later without shifting
     *  everything after it. */
    private static void voidElement(ByteSink s, int total) {
        s.u8(0xEC);
        // The size is eight bytes, a 0x01 marker then seven bytes of body length. With total 160
        // the body is 151 zero bytes, so total must be at least 9.
        int body = total - 9;
        s.u8(0x01);
        for (int i = 6; i >= 0; i--) s.u8((int) ((long) body >>> (8 * i)));
        s.zeros(body);
    }

    private String codecId(Track t) {
        Codec c = t.codec();
        if (c == Codec.H264) return "V_MPEG4/ISO/AVC";
        if (c == Codec.VP9) return "V_VP9";
        if (c == Codec.AV1) return "V_AV1";
        if (c == Codec.AAC) return "A_AAC";
        if (c == Codec.OPUS) return "A_OPUS";
        // Any other codec is accepted only when its tag contains an underscore, otherwise the
        // track is refused.
        if (t.codecTag() != null && t.codecTag().contains("_")) return t.codecTag();
        throw new IllegalArgumentException("Matroska can't hold " + t.codecTag() + " from this source");
    }

    private static byte[] codecPrivate(Track t) {
        /* VP9 carries no CodecPrivate. */
        if (t.codec() == Codec.VP9) return null;
        /* Without a usable Opus config, build a minimal OpusHead: version 1,
           channel count, pre-skip 312, 48 kHz, no gain, mapping family 0. */
        if (t.codec() == Codec.OPUS && (t.config() == null || t.config().length < 19)) {
            ByteSink s = new ByteSink(19);
            // The fields add up as 8 + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, with little endian
            // numbers.
            s.ascii("OpusHead").u8(1).u8(t.channels()).le16(312).le32(48000).le16(0).u8(0);
            return s.toByteArray();
        }
        return t.config();
    }

    /* Clusters, and the index that rides on them */
    public void write(int trackIndex, Packet p) throws IOException {
        if (finished) throw new IllegalStateException("finished");
        Track t = tracks.get(trackIndex);
        // For example, pts 90000 at timescale 90000 is 1000 ms, and a shift of 1.5 s makes it
        // -500.
        long ms = Math.round(p.pts * 1000.0 / t.timescale()) - shiftMs;
        long durMs = Math.round(p.duration * 1000.0 / t.timescale());
        maxEndMs = Math.max(maxEndMs, ms + durMs);

        boolean videoKey = trackIndex == videoTrack && p.key;
        boolean start = clusterTime == Long.MIN_VALUE;
        if (!start) {
            long span = ms - clusterTime;
            /* With video a new cluster starts on a keyframe at least two
               seconds in, so each cluster begins at a seek point. Without
               video it starts every five seconds. */
            boolean wantNew = videoTrack >= 0 ? (videoKey && span >= 2000) : span >= 5000;
            // Splitting past ±30 seconds keeps the next relative timestamp within what a Block can
            // hold. The size limit is checked before this packet is added, so a cluster can pass
            // it by one packet.
            if (wantNew || span > 30_000 || span < -30_000
                    || cluster.size() > MAX_CLUSTER_BYTES) {
                flushCluster();
                start = true;
            }
        }
        if (start) {
            clusterTime = ms;
            cluster.reset();
            // The Cluster Timestamp is unsigned, so a negative start is written as 0 and
            // clusterTime is set to match. Blocks then carry negative offsets from it.
            uint(cluster, 0xE7, Math.max(0, ms));
            if (ms < 0) clusterTime = 0;
            // Without video every cluster is a seek point. With video, only clusters opened by a
            // video keyframe get a cue.
            clusterHasKey = videoTrack < 0 || videoKey;
            if (clusterHasKey) {
                cueTimes.add(Math.max(0, ms));
                // Everything before this cluster is already on disk and the cluster is only
                // written by flushCluster, so position is where its element will start. Cues store
                // it relative to the segment data.
                cuePositions.add(position - segmentDataStart);
                // Cues name the video track when there is one, otherwise the track of the packet
                // that opened the cluster.
                cueTracks.add(videoTrack < 0 ? trackIndex + 1 : videoTrack + 1);
            }
        }

        // Block timestamps are signed 16 bit milliseconds relative to the cluster. The split at
        // ±30 seconds keeps real offsets well inside this clamp.
        long rel = Math.max(-32768, Math.min(32767, ms - clusterTime));
        if (p.discardNs != 0) {
            /* DiscardPadding needs a BlockGroup. The Block header is built
               first so the group's size can be written in front of it. */
            scratch.reset();
            id(scratch, 0xA1);
            size(scratch, 4 + p.size);
            int blockHeader = scratch.size();
            ByteSink tail = new ByteSink(16);
            id(tail, 0x75A2);      // DiscardPadding
            size(tail, 8);
            tail.u64(p.discardNs);
            id(cluster, 0xA0);     // BlockGroup
            // The group body is the Block ID and size, the four byte block header, the payload and
            // the DiscardPadding element.
            size(cluster, blockHeader + 4 + p.size + tail.size());
            cluster.bytes(scratch.array(), 0, blockHeader);
            cluster.u8(0x80 | (trackIndex + 1));
            cluster.u16((int) rel & 0xFFFF);
            // A Block has no keyframe flag, so its flags byte is zero.
            cluster.u8(0);
            cluster.bytes(p.data, 0, p.size);
            cluster.bytes(tail.array(), 0, tail.size());
            return;
        }
        id(cluster, 0xA3);
        size(cluster, 4 + p.size);
        // A one byte track number vint, the relative timestamp, then flags where 0x80 marks a
        // keyframe. The size above counts these four bytes.
        cluster.u8(0x80 | (trackIndex + 1));
        cluster.u16((int) rel & 0xFFFF);
        cluster.u8(p.key ? 0x80 : 0);
        cluster.bytes(p.data, 0, p.size);
    }

    private void flushCluster() throws IOException {
        // With no open cluster this does nothing. Resetting clusterTime makes the next packet open
        // a new cluster.
        if (clusterTime == Long.MIN_VALUE || cluster.size() == 0) return;
        scratch.reset();
        id(scratch, 0x1F43B675);
        size(scratch, cluster.size());
        write(scratch);
        write(cluster.array(), 0, cluster.size());
        cluster.reset();
        clusterTime = Long.MIN_VALUE;
    }

    /* Finish */
    public void finish() throws IOException {
        // Further calls return at once, and write throws once this is set.
        if (finished) return;
        finished = true;
        flushCluster();

        long cuesAt = position;
        ByteSink cues = new ByteSink(cueTimes.size() * 24 + 16);
        for (int i = 0; i < cueTimes.size(); i++) {
            ByteSink pos = new ByteSink(24);
            uint(pos, 0xF7, cueTracks.get(i));
            uint(pos, 0xF1, cuePositions.get(i));
            ByteSink point = new ByteSink(32);
            uint(point, 0xB3, cueTimes.get(i));
            master(point, 0xB7, pos);
            master(cues, 0xBB, point);
        }
        if (cues.size() > 0) {
            ByteSink el = new ByteSink(cues.size() + 16);
            master(el, 0x1C53BB6B, cues);
            write(el);
        } else cuesAt = -1;

        long tagsAt = -1;
        if (!metadata.isEmpty()) {
            tagsAt = position;
            /* One tag with a single target holding all the simple tags. */
            ByteSink tag = new ByteSink(256);
            ByteSink targets = new ByteSink(8);
            uint(targets, 0x68CA, 50);        // TargetTypeValue
            master(tag, 0x63C0, targets);
            simpleTag(tag, "TITLE", metadata.title());
            simpleTag(tag, "ARTIST", metadata.artist());
            simpleTag(tag, "DATE_RELEASED", metadata.date());
            simpleTag(tag, "COMMENT", metadata.comment());
            ByteSink tags = new ByteSink(tag.size() + 16);
            master(tags, 0x7373, tag);
            ByteSink el = new ByteSink(tags.size() + 16);
            master(el, 0x1254C367, tags);
            write(el);
        }

        /* Segment size, written in place at the eight byte width reserved
           for it. */
        long segSize = position - segmentDataStart;
        ByteSink b = new ByteSink(8);
        b.u8(1);
        for (int i = 6; i >= 0; i--) b.u8((int) (segSize >>> (8 * i)));
        // The Segment size sits in the eight bytes just before segmentDataStart: a 0x01 marker,
        // then seven bytes of length.
        patch(segmentDataStart - 8, b);

        b.reset();
        // TimecodeScale is one millisecond, so Duration is the latest packet end in milliseconds
        // stored as a double, e.g. 12345.0.
        b.u64(Double.doubleToLongBits(Math.max(0, maxEndMs)));
        patch(durationAt, b);

        ByteSink seeks = new ByteSink(128);
        seekEntry(seeks, 0x1549A966, infoAt - segmentDataStart);
        seekEntry(seeks, 0x1654AE6B, tracksAt - segmentDataStart);
        // Seek positions, like cue positions, are offsets from the start of the segment data.
        if (cuesAt >= 0) seekEntry(seeks, 0x1C53BB6B, cuesAt - segmentDataStart);
        if (tagsAt >= 0) seekEntry(seeks, 0x1254C367, tagsAt - segmentDataStart);
        ByteSink head = new ByteSink(SEEKHEAD_RESERVE);
        master(head, 0x114D9B74, seeks);
        // The void added after the SeekHead pads it back to exactly SEEKHEAD_RESERVE bytes, so
        // Info still begins at infoAt.
        int left = SEEKHEAD_RESERVE - head.size();
        /* A void needs at least nine bytes; with less room left the reserved
           void stays as it is. */
        if (left >= 9) {
            voidElement(head, left);
            patch(seekHeadAt, head);
        }

        // Data is forced to disk before the channel closes.
        ch.force(false);
        ch.close();
    }

    private static void simpleTag(ByteSink s, String name, String value) {
        if (value == null || value.isEmpty()) return;
        ByteSink t = new ByteSink(64);
        str(t, 0x45A3, name);
        str(t, 0x4487, value);
        master(s, 0x67C8, t);
    }

    private static void seekEntry(ByteSink s, int target, long pos) {
        ByteSink e = new ByteSink(24);
        ByteSink idb = new ByteSink(4);
        id(idb, target);
        bin(e, 0x53AB, idb.toByteArray());
        uint(e, 0x53AC, pos);
        master(s, 0x4DBB, e);
    }

    private void patch(long at, ByteSink b) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b.array(), 0, b.size());
        long p = at;
        while (bb.hasRemaining()) p += ch.write(bb, p);
    }

    @Override
    public void close() throws IOException {
        // Closing without finish leaves segment size and duration at zero, a void where the
        // SeekHead goes, and the open cluster unwritten.
        if (ch.isOpen()) ch.close();
    }
}
