/*
 * Builds an MP4 file in two passes. Each write() appends one packet's bytes to a scratch file next
 * to the output, and records the sample's size, decode time, composition offset, duration, sync
 * flag and chunk placement in per-track lists. finish() closes the scratch file and writes ftyp,
 * then a moov box built from those lists, then an mdat header, and then copies the scratch bytes
 * after it. Chunk offsets are stored relative to the scratch file and shifted by the bytes written
 * ahead of the media. Calls go write()* then finish(), and close() deletes the scratch file.
 */
package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.codec.aac.AacConfig;
import com.ixrolio.velocityprime.internal.IntList;
import com.ixrolio.velocityprime.internal.LongList;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming MP4 muxer. Packet bodies are written straight to a scratch file
 * while the sample index (sizes, times, chunks) is kept in memory.
 * finish() writes ftyp and moov to the output and copies the body after them.
 */
public final class Mp4Muxer implements AutoCloseable {

    /**
     * Movie-level times (mvhd, tkhd, edit lists) are in milliseconds; media times stay in each
     * track's own timescale.
     */
    private static final int MOVIE_TIMESCALE = 1000;

    /**
     * Per-track sample index. The lists are parallel by sample number, except that chunkOffsets
     * and chunkCounts have one entry per chunk.
     */
    private static final class TrackOut {
        final Track track;
        final IntList sizes = new IntList(1024);
        final LongList dts = new LongList(1024);
        final IntList cto = new IntList(1024);     // pts - dts
        final IntList durations = new IntList(1024);
        final IntList sync = new IntList(64);      // 1-based
        final LongList chunkOffsets = new LongList(256);
        final IntList chunkCounts = new IntList(256);
        /**
         * Long.MIN_VALUE marks "no sample yet"; write() tests for it before clamping dts.
         */
        long firstDts = Long.MIN_VALUE;
        long lastDts = Long.MIN_VALUE;
        boolean hasCto;
        boolean allSync = true;
        TrackOut(Track t) { track = t; }

        /**
         * Decode span from the first dts to the end of the last sample, in track timescale. For
         * example, dts 0 and 1024, with a last duration of 1024, gives 2048.
         */
        long duration() {
            int n = sizes.size();
            if (n == 0) return 0;
            return dts.get(n - 1) + durations.get(n - 1) - dts.get(0);
        }

        /** Span from the first dts to the latest pts + duration of any sample; with B-frames it
         *  passes duration() by the reorder delay. */
        long presented() {
            // Starts at 0, so negative composition offsets can't make the result negative.
            long end = 0;
            for (int i = 0; i < sizes.size(); i++) {
                end = Math.max(end, dts.get(i) + cto.get(i) + durations.get(i) - dts.get(0));
            }
            return end;
        }
    }

    private final Path out;
    private final Path body;
    private final FileChannel ch;
    private final List<TrackOut> tracks = new ArrayList<>();
    private final Metadata metadata;
    private final String brand;
    /**
     * Bytes written to the scratch file so far; it is also the scratch offset of the next packet.
     */
    private long position;
    /**
     * Default 0 puts the presentation start at media time 0 on every track's timeline.
     */
    private double presentationStart;
    /**
     * Index of the track that wrote the previous packet, or -1 before any write; it decides
     * whether the next packet extends the current chunk.
     */
    private int lastTrack = -1;
    private boolean finished;
    /**
     * Scratch buffer for the 8- or 16-byte mdat header.
     */
    private final ByteBuffer one = ByteBuffer.allocate(16);

    public Mp4Muxer(Path out, List<Track> tracks, Metadata metadata, String brand)
            throws IOException {
        this.out = out;
        // The scratch file sits beside the output with an added ".mdat" suffix, so both are on the
        // same filesystem.
        this.body = out.resolveSibling(out.getFileName() + ".mdat");
        this.metadata = metadata == null ? Metadata.NONE : metadata;
        this.brand = brand == null ? "isom" : brand;
        for (Track t : tracks) this.tracks.add(new TrackOut(t));
        this.ch = FileChannel.open(body, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Presentation start, in seconds, on the tracks' timelines. */
    public void setPresentationStart(double seconds) {
        this.presentationStart = seconds;
    }

    public void write(int trackIndex, Packet p) throws IOException {
        if (finished) throw new IllegalStateException("finished");
        TrackOut t = tracks.get(trackIndex);

        long dts = p.dts;
        // Keeps dts strictly increasing, which stts durations need. For example, if lastDts is 100
        // and the packet's dts is 100 or less, it becomes 101.
        if (t.lastDts != Long.MIN_VALUE && dts <= t.lastDts) dts = t.lastDts + 1;
        if (t.firstDts == Long.MIN_VALUE) t.firstDts = dts;
        // The previous sample's duration becomes its delta to this dts.
        int n = t.sizes.size();
        if (n > 0) {
            long prev = t.dts.get(n - 1);
            // A duration is final only once the next dts is known. At least 1 is kept, so a zero
            // delta can't produce an empty stts run.
            t.durations.set(n - 1, (int) Math.max(1, dts - prev));
        }
        t.lastDts = dts;
        t.sizes.add(p.size);
        t.dts.add(dts);
        // Composition offset is pts minus the possibly clamped dts; it goes negative when pts is
        // below dts.
        int cto = (int) (p.pts - dts);
        if (cto != 0) t.hasCto = true;
        t.cto.add(cto);
        // The packet's own duration is used when positive, otherwise the previous sample's
        // duration, otherwise 1. A later write overwrites it with the real delta.
        t.durations.add((int) Math.max(1, p.duration > 0 ? p.duration
                : (n > 0 ? t.durations.get(n - 1) : 1)));
        // Sync samples are numbered from 1 as stss expects; one non-key packet clears allSync.
        if (p.key) t.sync.add(n + 1); else t.allSync = false;

        // New chunk only when another stream wrote in between, or this one's
        // chunk already holds 512 samples.
        if (trackIndex == lastTrack && !t.chunkCounts.isEmpty()
                && t.chunkCounts.last() < 512) {
            t.chunkCounts.set(t.chunkCounts.size() - 1,
                    t.chunkCounts.last() + 1);
        } else {
            // For example, if track 0 writes 3 packets, track 1 writes 1, and track 0 writes 2
            // more, track 0 has chunks of 3 and 2 at their scratch offsets.
            t.chunkOffsets.add(position);
            t.chunkCounts.add(1);
            lastTrack = trackIndex;
        }

        ByteBuffer b = ByteBuffer.wrap(p.data, 0, p.size);
        while (b.hasRemaining()) ch.write(b);
        position += p.size;
    }

    public void finish() throws IOException {
        if (finished) return;
        finished = true;
        // The scratch file is forced and closed before it is reopened for reading below.
        ch.force(false);
        ch.close();

        // The chunk offsets depend on the moov size: build it once to learn
        // the size, then again with the real offsets.
        byte[] ftyp = ftyp();
        // Above 32 bits, mdat needs the 16-byte form with size field 1 and a 64-bit size.
        long mdatHeader = position + 8 > 0xFFFFFFFFL ? 16 : 8;
        // co64 is chosen before moov exists, so 64 MiB is added as headroom for moov. Fixing the
        // offset width here keeps moov's size independent of shift, which lets the probe pass
        // measure the final size.
        boolean co64 = ftyp.length + position + mdatHeader + 64L * (1 << 20)
                > 0xFFFFFFFFL;
        byte[] probe = moov(0, co64);
        // shift is the number of bytes placed before the scratch data in the output: ftyp, moov,
        // and the mdat header.
        long shift = ftyp.length + probe.length + mdatHeader;
        byte[] moov = moov(shift, co64);

        try (FileChannel o = FileChannel.open(out, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                FileChannel in = FileChannel.open(body, StandardOpenOption.READ)) {
            writeAll(o, ByteBuffer.wrap(ftyp));
            writeAll(o, ByteBuffer.wrap(moov));
            one.clear();
            if (mdatHeader == 16) {
                one.putInt(1).put("mdat".getBytes(StandardCharsets.ISO_8859_1))
                        .putLong(position + 16);
            } else {
                one.putInt((int) (position + 8))
                        .put("mdat".getBytes(StandardCharsets.ISO_8859_1));
            }
            one.flip();
            writeAll(o, one);
            // transferTo may copy fewer bytes than asked for, so the copy loops. A zero or
            // negative count stops it instead of spinning.
            for (long done = 0; done < position; ) {
                long k = in.transferTo(done, position - done, o);
                if (k <= 0) throw new IOException("Couldn't copy media data");
                done += k;
            }
            o.force(false);
        }
        Files.deleteIfExists(body);
    }

    private static void writeAll(FileChannel c, ByteBuffer b) throws IOException {
        while (b.hasRemaining()) c.write(b);
    }

    /**
     * ftyp is the major brand and minor version, then compatible brands. "avc1" is added once if
     * any track is H.264, and "qt  " lists only itself.
     */
    private byte[] ftyp() {
        ByteSink s = new ByteSink(64);
        s.box("ftyp").ascii(brand).u32(brand.equals("qt  ") ? 0x200 : 0x200);
        if (!brand.equals("qt  ")) {
            s.ascii("isom").ascii("iso2").ascii("mp41");
            for (TrackOut t : tracks) {
                if (t.track.codec() == Codec.H264) { s.ascii("avc1"); break; }
            }
            if (brand.equals("M4A ")) s.ascii("M4A ");
        } else s.ascii("qt  ");
        return s.end().toByteArray();
    }

    /** Offset of the presentation start into the track's media, in the
     *  track's timescale; negative when the track starts after it. */
    private long mediaStart(TrackOut t) {
        if (t.sizes.isEmpty()) return 0;
        return Math.round(presentationStart * t.track.timescale()) - t.firstDts;
    }

    /**
     * Track length in milliseconds as the edit list plays it. When m > 0, the media before m is
     * cut from the presented span. When m < 0, the empty lead of -m is added instead; for example,
     * m = -45000 at 90000 adds 500 ms.
     */
    private long movieDuration(TrackOut t) {
        long m = mediaStart(t);
        long d = t.presented() - Math.max(0, m);
        long ms = Math.max(0, d) * MOVIE_TIMESCALE / t.track.timescale();
        if (m < 0) ms += -m * MOVIE_TIMESCALE / t.track.timescale();
        return ms;
    }

    private byte[] moov(long shift, boolean co64) {
        ByteSink s = new ByteSink(64 * 1024);
        long maxDur = 0;
        // The movie duration is the longest track's edited duration.
        for (TrackOut t : tracks) maxDur = Math.max(maxDur, movieDuration(t));

        s.box("moov");
        // mvhd version 1: zero creation and modification times, then rate 1.0 and volume 1.0 in
        // fixed point, then reserved bytes.
        s.full("mvhd", 1, 0).u64(0).u64(0).u32(MOVIE_TIMESCALE).u64(maxDur)
                .u32(0x00010000).u16(0x0100).zeros(10);
        matrix(s);
        // Pre-defined zeros, then next_track_ID; trak ids run from 1 to tracks.size().
        s.zeros(24).u32(tracks.size() + 1).end();

        int id = 1;
        for (TrackOut t : tracks) trak(s, t, id++, shift, co64);
        if (!metadata.isEmpty()) udta(s);
        return s.end().toByteArray();
    }

    /**
     * Identity transformation matrix in 16.16 and 2.30 fixed point.
     */
    private static void matrix(ByteSink s) {
        s.u32(0x00010000).u32(0).u32(0).u32(0)
                .u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
    }

    private void trak(ByteSink s, TrackOut t, int id, long shift, boolean co64) {
        Track tr = t.track;
        boolean video = tr.isVideo();
        long mediaDur = t.duration();
        s.box("trak");
        // tkhd flags 3 mark the track as enabled and in the movie. Audio gets alternate group 1
        // and volume 1.0; video gets 0 and 0.
        s.full("tkhd", 1, 3).u64(0).u64(0).u32(id).u32(0).u64(movieDuration(t))
                .zeros(8).u16(0).u16(video ? 0 : 1).u16(video ? 0 : 0x0100)
                .u16(0);
        matrix(s);
        // Width and height are in 16.16 fixed point; audio writes zero.
        s.u32(video ? (long) tr.width() << 16 : 0L).u32(video ? (long) tr.height() << 16 : 0L).end();

        long m = mediaStart(t);
        // No edts when the presentation start matches the first dts.
        if (m != 0) {
            s.box("edts");
            if (m > 0) {
                // One edit that starts playback m units into the media, at rate 1.0.
                s.full("elst", 1, 0).u32(1)
                        .u64(movieDuration(t)).u64(m).u16(1).u16(0).end();
            } else {
                // Track starts after the presentation start: lead with an
                // empty edit, then play the whole track.
                long empty = -m * MOVIE_TIMESCALE / t.track.timescale();
                s.full("elst", 1, 0).u32(2)
                        .u64(empty).u64(-1).u16(1).u16(0)
                        .u64(t.duration() * MOVIE_TIMESCALE / t.track.timescale())
                        .u64(0).u16(1).u16(0).end();
            }
            s.end();
        }

        s.box("mdia");
        s.full("mdhd", 1, 0).u64(0).u64(0).u32(tr.timescale()).u64(mediaDur)
                .u16(language(tr.language())).u16(0).end();
        s.full("hdlr", 0, 0).u32(0).ascii(video ? "vide" : "soun").zeros(12)
                .ascii(video ? "VideoHandler" : "SoundHandler").u8(0).end();

        s.box("minf");
        if (video) s.full("vmhd", 0, 1).zeros(8).end();
        else s.full("smhd", 0, 0).zeros(4).end();
        // A single self-contained data reference (flag 1), so samples are read from this same
        // file.
        s.box("dinf").full("dref", 0, 0).u32(1).full("url ", 0, 1).end().end().end();

        s.box("stbl");
        s.full("stsd", 0, 0).u32(1);
        sampleEntry(s, tr);
        s.end();

        // stts: run-length by identical duration.
        s.full("stts", 0, 0);
        // The entry count is reserved here and patched by put32 once the runs are counted.
        int at = s.size(); s.u32(0);
        int runs = 0;
        for (int i = 0, n = t.durations.size(); i < n; ) {
            int v = t.durations.get(i), j = i;
            while (j < n && t.durations.get(j) == v) j++;
            // For example, durations 1024, 1024, 1024, 512 give runs (3, 1024) and (1, 512).
            s.u32(j - i).u32(v);
            runs++; i = j;
        }
        s.put32(at, runs);
        s.end();

        // ctts version 1: true composition offsets, may be negative (B-frames).
        if (t.hasCto) {
            s.full("ctts", 1, 0);
            at = s.size(); s.u32(0);
            runs = 0;
            for (int i = 0, n = t.cto.size(); i < n; ) {
                int v = t.cto.get(i), j = i;
                while (j < n && t.cto.get(j) == v) j++;
                s.u32(j - i).u32(v);
                runs++; i = j;
            }
            s.put32(at, runs);
            s.end();
        }

        // stsc: runs of equal chunk shape.
        s.full("stsc", 0, 0);
        at = s.size(); s.u32(0);
        int entries = 0, prev = -1;
        for (int c = 0; c < t.chunkCounts.size(); c++) {
            int k = t.chunkCounts.get(c);
            // An entry is written only when the samples-per-chunk value changes, always with
            // sample description 1. For example, counts 512, 512, 100 give entries (1, 512) and
            // (3, 100).
            if (k != prev) { s.u32(c + 1).u32(k).u32(1); entries++; prev = k; }
        }
        s.put32(at, entries);
        s.end();

        // Sample size 0 means sizes are per sample, listed in sample order.
        s.full("stsz", 0, 0).u32(0).u32(t.sizes.size());
        for (int i = 0; i < t.sizes.size(); i++) s.u32(t.sizes.get(i));
        s.end();

        if (co64) {
            s.full("co64", 0, 0).u32(t.chunkOffsets.size());
            for (int i = 0; i < t.chunkOffsets.size(); i++)
                s.u64(t.chunkOffsets.get(i) + shift);
        } else {
            s.full("stco", 0, 0).u32(t.chunkOffsets.size());
            for (int i = 0; i < t.chunkOffsets.size(); i++)
                s.u32(t.chunkOffsets.get(i) + shift);
        }
        s.end();

        // Written only for video that has non-key samples; without stss every sample counts as
        // sync.
        if (video && !t.allSync) {
            s.full("stss", 0, 0).u32(t.sync.size());
            for (int i = 0; i < t.sync.size(); i++) s.u32(t.sync.get(i));
            s.end();
        }

        s.end().end().end().end();
    }

    /**
     * Packs an ISO 639-2 code as three 5-bit letters, each letter minus 0x60. For example, "eng"
     * becomes (5<<10)|(14<<5)|7 = 0x15C7. Null, wrong-length, "und" and non-letter input get
     * 0x55C4.
     */
    private static int language(String lang) {
        if (lang == null || lang.length() != 3 || lang.equals("und")) return 0x55C4;
        int v = 0;
        for (int i = 0; i < 3; i++) {
            int c = Character.toLowerCase(lang.charAt(i)) - 0x60;
            if (c < 1 || c > 26) return 0x55C4;
            v = (v << 5) | c;
        }
        return v;
    }

    private static void sampleEntry(ByteSink s, Track t) {
        byte[] raw = t.mp4Entry();
        // A ready-made entry is copied as-is only if it is longer than a bare 8-byte box header.
        if (raw != null && raw.length > 8) { s.bytes(raw); return; }
        Codec c = t.codec();
        if (t.isVideo()) {
            String tag = c == Codec.H264 ? "avc1" : c == Codec.VP9 ? "vp09"
                    : c == Codec.AV1 ? "av01" : "mp4v";
            // Visual sample entry: data reference 1, 72 dpi, one frame per sample, empty
            // compressor name, depth 24, and pre_defined -1.
            s.box(tag).zeros(6).u16(1).zeros(16).u16(t.width()).u16(t.height())
                    .u32(0x00480000).u32(0x00480000).u32(0).u16(1).zeros(32)
                    .u16(0x0018).u16(0xFFFF);
            byte[] cfg = t.config() != null ? t.config() : new byte[0];
            // H.264 and AV1 copy the track config as the body of the configuration box; VP9 builds
            // vpcC with fixed fields and only the profile read from the config.
            if (c == Codec.H264) s.box("avcC").bytes(cfg).end();
            else if (c == Codec.VP9) s.full("vpcC", 1, 0).u8(vp9Profile(cfg))
                    .u8(10).u8(0x82).u8(1).u8(1).u8(1).u16(0).end();
            else if (c == Codec.AV1) s.box("av1C").bytes(cfg).end();
            s.end();
        } else if (c == Codec.OPUS) {
            // dOps carries the OpusHead fields, rewritten big-endian.
            byte[] head = t.config();
            // The sample rate field is 16.16 fixed point and always 48000 for Opus.
            s.box("Opus").zeros(6).u16(1).zeros(8).u16(t.channels()).u16(16)
                    .zeros(4).u32(48000L << 16);
            s.box("dOps").u8(0).u8(t.channels());
            if (head != null && head.length >= 19) {
                // OpusHead stores pre-skip at bytes 10-11, input rate at bytes 12-15, and gain at
                // bytes 16-17, all little-endian, then the mapping family at byte 18. These are
                // re-emitted big-endian here.
                s.u16(((head[10] & 0xff) | ((head[11] & 0xff) << 8)));
                s.u32((head[12] & 0xffL) | ((head[13] & 0xffL) << 8)
                        | ((head[14] & 0xffL) << 16) | ((head[15] & 0xffL) << 24));
                s.u16(((head[16] & 0xff) | ((head[17] & 0xff) << 8)));
                s.u8(head[18]);
                // The channel mapping table follows only when the mapping family is non-zero.
                if (head[18] != 0 && head.length > 19)
                    s.bytes(head, 19, head.length - 19);
            } else s.u16(312).u32(48000).u16(0).u8(0);
            s.end().end();
        } else {
            byte[] asc = t.config() != null && t.config().length >= 2
                    ? t.config() : AacConfig.lc(t.sampleRate(), t.channels());
            // The rate must fit the 16-bit integer part of the 16.16 field; otherwise 48000 is
            // used.
            int rate = t.sampleRate() > 0 && t.sampleRate() < 65536 ? t.sampleRate() : 48000;
            s.box("mp4a").zeros(6).u16(1).zeros(8).u16(t.channels()).u16(16)
                    .zeros(4).u32((long) rate << 16);
            // esds with the AudioSpecificConfig.
            s.full("esds", 0, 0);
            // Descriptor lengths are computed inside out. DecoderSpecificInfo is 2 + config bytes;
            // DecoderConfig is 13 fixed bytes plus that; ES_Descriptor is 3 bytes plus the
            // DecoderConfig with its 2-byte header plus the 3-byte SLConfig. A 2-byte config gives
            // 4, 17 and 25. Each length is a single byte.
            int dsi = 2 + asc.length, dcd = 13 + dsi, es = 5 + dcd + 3;
            s.u8(3).u8(es).u16(1).u8(0);
            s.u8(4).u8(dcd).u8(0x40).u8(0x15).u24(0).u32(0).u32(0);
            s.u8(5).u8(asc.length).bytes(asc);
            s.u8(6).u8(1).u8(2);
            s.end().end();
        }
    }

    /**
     * Walks one-byte id and one-byte length records and returns the low two bits of the first byte
     * of record 1. It returns 0 if the config is missing or has no such record.
     */
    private static int vp9Profile(byte[] cfg) {
        if (cfg == null) return 0;
        for (int p = 0; p + 2 < cfg.length;) {
            int id = cfg[p] & 0xFF, len = cfg[p + 1] & 0xFF;
            if (id == 1 && len >= 1) return cfg[p + 2] & 3;
            p += 2 + len;
        }
        return 0;
    }

    private void udta(ByteSink s) {
        s.box("udta").full("meta", 0, 0);
        // Metadata handler "mdir"/"appl", which the ilst item list below relies on.
        s.full("hdlr", 0, 0).u32(0).ascii("mdir").ascii("appl").zeros(9).end();
        s.box("ilst");
        tag(s, "©nam", metadata.title());
        tag(s, "©ART", metadata.artist());
        tag(s, "©day", metadata.date());
        tag(s, "©cmt", metadata.comment());
        tag(s, "©too", "Velocity Prime");
        s.end().end().end();
    }

    private static void tag(ByteSink s, String name, String value) {
        // Empty or null values are skipped, so no item is written for them.
        if (value == null || value.isEmpty()) return;
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        // Each item wraps a "data" box with type 1 (UTF-8 text) and locale 0.
        s.box(name).box("data").u32(1).u32(0).bytes(v).end().end();
    }

    @Override
    public void close() throws IOException {
        // Safe to call after finish(): the channel is already closed, and the scratch file is
        // already gone.
        if (ch.isOpen()) ch.close();
        Files.deleteIfExists(body);
    }
}
