package com.ixrolio.velocityprime.demux.ogg;

import com.ixrolio.velocityprime.codec.flac.FlacInfo;
import com.ixrolio.velocityprime.codec.vorbis.VorbisSetup;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads an Ogg physical stream and demuxes its first Vorbis, Opus or FLAC logical bitstream.
 *
 * <p>The stream is picked by the first packet of a beginning-of-stream page; its header packets
 * (3 for Vorbis, 2 for Opus, 1 plus the announced count for FLAC) are collected before data
 * starts. Pages of other logical streams are skipped. The duration comes from the last granule,
 * found near the end of the file when the input can seek.
 */
public final class OggDemuxer implements Demuxer {
    private enum Kind { VORBIS, OPUS, FLAC }

    private final MediaInput in;
    private final Track track;
    private final Kind kind;
    private final int serial;
    private final long dataStart;
    private final VorbisSetup vorbis;
    private final int preSkip;
    private final int timescale;

    private static final class Page {
        long offset;
        int flags;
        long granule;
        int serial;
        int[] lacing;
        byte[] body;
        long next;
    }

    /** A finished packet plus the decoder samples to drop from its end. */
    private record Ready(byte[] data, long pts, long duration, long discard) {}

    private final ArrayDeque<Ready> ready = new ArrayDeque<>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    // Complete packets held until a page carrying a granule position gives the time they end at.
    private final List<byte[]> pending = new ArrayList<>();
    private final List<Long> pendingDur = new ArrayList<>();
    private boolean dropPartial;
    private long pos;
    private long lastGranule = Long.MIN_VALUE;
    private int prevFlag = -1;
    private boolean ended;

    public OggDemuxer(MediaInput in) throws IOException {
        this.in = in;
        long start = in.position();
        pos = start;

        int chosen = 0;
        boolean picked = false;
        OggDemuxer.Kind k = null;
        List<byte[]> headers = new ArrayList<>();
        int needed = 0;
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        long afterHeaders = -1;
        // The search gives up after 512 pages if no usable stream and headers are found.
        for (int pages = 0; pages < 512 && afterHeaders < 0; pages++) {
            Page pg = page(pos, false);
            if (pg == null) break;
            pos = pg.next;
            if (!picked) {
                // Only a beginning-of-stream page can open a logical stream.
                if ((pg.flags & 0x02) == 0) continue;
                byte[] first = firstPacket(pg);
                OggDemuxer.Kind found = identify(first);
                if (found == null) continue;
                chosen = pg.serial;
                picked = true;
                k = found;
                // For FLAC, bytes 7..8 of the first packet hold the big-endian count of the header
                // packets that follow. identify() requires 51 bytes, so both bytes exist.
                needed = found == OggDemuxer.Kind.VORBIS ? 3 : found == OggDemuxer.Kind.OPUS ? 2 :
                        1 + ((first[7] & 0xFF) << 8 | (first[8] & 0xFF));
            }
            if (pg.serial != chosen) continue;
            int at = 0;
            for (int len : pg.lacing) {
                acc.write(pg.body, at, len);
                at += len;
                // A lacing value below 255 ends a packet, while 255 means it continues. acc is
                // kept across pages, so a header split over pages is joined.
                if (len < 255) { headers.add(acc.toByteArray()); acc.reset(); }
            }
            // Data reading starts on the page after the one that completes the last header.
            if (headers.size() >= needed) afterHeaders = pg.next;
        }
        if (!picked || afterHeaders < 0) {
            throw new IOException("No Vorbis, Opus or FLAC stream in this Ogg file");
        }
        this.kind = k;
        this.serial = chosen;
        this.dataStart = afterHeaders;

        byte[] config;
        int rate, channels, skip = 0;
        if (k == OggDemuxer.Kind.VORBIS) {
            config = VorbisSetup.joinXiph(headers.subList(0, 3));
            this.vorbis = VorbisSetup.fromConfig(config);
            rate = vorbis.sampleRate();
            channels = vorbis.channels();
        } else if (k == OggDemuxer.Kind.OPUS) {
            this.vorbis = null;
            config = headers.get(0);
            // OpusHead holds the channel count in byte 9 and a little-endian 16-bit pre-skip in
            // bytes 10..11. Opus granules always count at 48 kHz.
            channels = config[9] & 0xFF;
            skip = (config[10] & 0xFF) | ((config[11] & 0xFF) << 8);
            rate = 48000;
        } else {
            this.vorbis = null;
            // byte 0 is the 0x7F packet type, bytes 1..4 "FLAC", bytes 5..8 version and header
            // count: what follows is the native "fLaC" stream header with its metadata blocks
            byte[] h = headers.get(0);
            config = Arrays.copyOfRange(h, 9, h.length);
            com.ixrolio.velocityprime.codec.flac.FlacInfo fi =
                    com.ixrolio.velocityprime.codec.flac.FlacInfo.parse(config);
            if (fi == null) throw new IOException("Ogg FLAC stream has no STREAMINFO");
            rate = fi.sampleRate();
            channels = fi.channels();
        }
        this.preSkip = skip;
        this.timescale = rate;
        long last = lastGranule(in.length());
        // The duration is in samples at the track rate, without the pre-skip.
        long duration = last > 0 ? last - skip : -1;
        com.ixrolio.velocityprime.model.Codec codec = k == OggDemuxer.Kind.VORBIS ? com.ixrolio.velocityprime.model.Codec.VORBIS :
                k == OggDemuxer.Kind.OPUS ? com.ixrolio.velocityprime.model.Codec.OPUS : com.ixrolio.velocityprime.model.Codec.FLAC;
        this.track = new Track(serial, codec, k.name().toLowerCase(java.util.Locale.ROOT),
                rate, duration, 0, 0, rate, channels, config, null, skip, "und");
        pos = dataStart;
    }

    /** Identify a stream by its first packet, the only bytes that decide which decoder it needs. */
    private static OggDemuxer.Kind identify(byte[] p) {
        if (p == null) return null;
        if (p.length >= 7 && p[0] == 1 && p[1] == 'v' && p[2] == 'o' && p[3] == 'r'
                && p[4] == 'b' && p[5] == 'i' && p[6] == 's') return OggDemuxer.Kind.VORBIS;
        if (p.length >= 19 && p[0] == 'O' && p[1] == 'p' && p[2] == 'u' && p[3] == 's'
                && p[4] == 'H' && p[5] == 'e' && p[6] == 'a' && p[7] == 'd') return OggDemuxer.Kind.OPUS;
        if (p.length >= 51 && (p[0] & 0xFF) == 0x7F && p[1] == 'F' && p[2] == 'L'
                && p[3] == 'A' && p[4] == 'C') return OggDemuxer.Kind.FLAC;
        return null;
    }

    private static byte[] firstPacket(Page pg) {
        int len = 0;
        // A first packet that runs past this page is cut off at the page body.
        for (int l : pg.lacing) { len += l; if (l < 255) break; }
        return Arrays.copyOf(pg.body, Math.min(len, pg.body.length));
    }

    /** Parse the page at {@code at}, scanning forward to resynchronise if asked. */
    private Page page(long at, boolean scan) throws IOException {
        byte[] hdr = new byte[27];
        // When scanning, up to 1 MiB of start offsets are tried; otherwise only the exact offset
        // is.
        long limit = scan ? at + (1 << 20) : at + 1;
        for (long p = at; p < limit; p++) {
            in.seek(p);
            if (read(hdr, 27) < 27) return null;
            if (hdr[0] != 'O' || hdr[1] != 'g' || hdr[2] != 'g' || hdr[3] != 'S' || hdr[4] != 0) continue;
            int segs = hdr[26] & 0xFF;
            byte[] table = new byte[segs];
            if (read(table, segs) < segs) return null;
            int bodyLen = 0;
            int[] lacing = new int[segs];
            for (int i = 0; i < segs; i++) { lacing[i] = table[i] & 0xFF; bodyLen += lacing[i]; }
            byte[] body = new byte[bodyLen];
            // The capture pattern can occur inside packet data, so a checksum failure while
            // scanning moves on by one byte.
            if (read(body, bodyLen) != bodyLen || !crcOk(hdr, table, body)) { if (scan) continue; return null; }
            Page pg = new Page();
            pg.offset = p;
            pg.flags = hdr[5] & 0xFF;
            long g = 0;
            // The granule is a little-endian 64-bit value in bytes 6..13; all bits set reads as
            // -1.
            for (int i = 7; i >= 0; i--) g = (g << 8) | (hdr[6 + i] & 0xFF);
            pg.granule = g;
            pg.serial = (hdr[14] & 0xFF) | ((hdr[15] & 0xFF) << 8)
                    | ((hdr[16] & 0xFF) << 16) | ((hdr[17] & 0xFF) << 24);
            pg.lacing = lacing;
            pg.body = body;
            pg.next = p + 27 + segs + bodyLen;
            return pg;
        }
        return null;
    }

    /** Verify a page's checksum: the CRC field itself counted as zeros, as the format defines. */
    private static boolean crcOk(byte[] hdr, byte[] table, byte[] body) {
        int want = (hdr[22] & 0xFF) | ((hdr[23] & 0xFF) << 8)
                | ((hdr[24] & 0xFF) << 16) | ((hdr[25] & 0xFF) << 24);
        int c = 0;
        for (int i = 0; i < 27; i++) {
            byte b = (i >= 22 && i < 26) ? 0 : hdr[i];
            c = (c << 8) ^ CRC[((c >>> 24) ^ b) & 0xFF];
        }
        for (byte b : table) c = (c << 8) ^ CRC[((c >>> 24) ^ b) & 0xFF];
        for (byte b : body) c = (c << 8) ^ CRC[((c >>> 24) ^ b) & 0xFF];
        return c == want;
    }

    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            }
            CRC[i] = r;
        }
    }

    /** Read n bytes, or fewer at the end of the input; returns the count read. */
    private int read(byte[] b, int n) throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) break;
            got += r;
        }
        return got;
    }

    /** The last page's granule, found by scanning ever larger stretches before the end of the file. */
    private long lastGranule(long length) throws IOException {
        if (length <= 0 || !in.canSeek()) return -1;
        // The window grows 64 KiB, 256 KiB, 1 MiB and so on. The max makes files shorter than 64
        // KiB still get one pass.
        for (long back = 65536; back <= Math.max(65536, length); back *= 4) {
            long p = Math.max(dataStart, length - back);
            long best = -1;
            for (Page pg = page(p, true); pg != null; pg = page(pg.next, false)) {
                // A granule of -1 marks a page on which no packet ends.
                if (pg.serial == serial && pg.granule != -1) best = pg.granule;
            }
            // Once the window reaches the data start, no larger window can find more, so -1 is
            // returned if nothing was found.
            if (best >= 0 || p == dataStart) return best;
        }
        return -1;
    }

    @Override public List<Track> tracks() { return List.of(track); }

    @Override
    public boolean read(Packet p) throws IOException {
        while (ready.isEmpty()) {
            if (ended) return false;
            Page pg = page(pos, true);
            if (pg == null) { ended = true; return false; }
            pos = pg.next;
            if (pg.serial != serial) continue;
            consume(pg);
            // After an end-of-stream page, no further pages are read.
            if ((pg.flags & 0x04) != 0) ended = true;
        }
        Ready r = ready.poll();
        byte[] d = p.ensure(r.data.length);
        System.arraycopy(r.data, 0, d, 0, r.data.length);
        p.size = r.data.length;
        p.track = serial;
        p.pts = r.pts;
        p.dts = r.pts;
        p.duration = r.duration;
        p.key = true;
        // Converts discarded samples to nanoseconds at the track rate: 460 samples at 48000 Hz
        // give 9583333 ns.
        p.discardNs = r.discard > 0 ? r.discard * 1_000_000_000L / timescale : 0;
        return true;
    }

    /** Assemble complete packets and wait for the page granule before timing them. */
    private void consume(Page pg) {
        int at = 0;
        boolean continued = (pg.flags & 0x01) != 0;
        // A packet resumed on this page was being dropped during the seek; finish dropping it, so
        // its fragment never becomes a packet of its own.
        boolean dropping = dropPartial && continued;
        dropPartial = false;
        // A page that does not continue a packet abandons any unfinished one.
        if (!continued) partial.reset();
        for (int len : pg.lacing) {
            if (!dropping) partial.write(pg.body, at, len);
            at += len;
            if (len < 255) {
                if (!dropping) {
                    byte[] d = partial.toByteArray();
                    pending.add(d);
                    pendingDur.add(duration(d));
                }
                partial.reset();
                dropping = false;
            }
        }
        if (dropping) dropPartial = true;
        // Packets wait while no granule is known for where they end.
        if (pending.isEmpty() || pg.granule == -1) return;
        // The granule ends the last packet completing on this page; walk backwards from it.
        long total = 0;
        for (long d : pendingDur) total += d;
        boolean eos = (pg.flags & 0x04) != 0;
        // The first timed page after opening or a seek has no earlier end time, so its packets are
        // timed backwards from its granule. Later pages continue from the previous granule, so
        // rounding in the per-packet durations never accumulates. On an end-of-stream page the
        // shortfall is padding at the end, so the start is never placed before zero.
        long t = lastGranule == Long.MIN_VALUE
                ? (eos ? Math.max(0, pg.granule - total) : pg.granule - total) : lastGranule;
        for (int i = 0; i < pending.size(); i++) {
            long dur = pendingDur.get(i);
            // On the last page the encoder padded the frame out with decoder-discarded samples.
            long discard = 0;
            if (eos && i == pending.size() - 1) {
                // Example: t 47000, dur 960, final granule 47500 gives over 460, so the last 460
                // samples are discarded.
                long over = t + dur - pg.granule;
                if (over > 0) discard = Math.min(over, dur);
            }
            // Timestamps are shifted by the pre-skip so the first audible sample sits at zero;
            // with a pre-skip of 312, a packet starting at granule 0 gets pts -312.
            ready.add(new Ready(pending.get(i), t - preSkip, dur, discard));
            t += dur;
        }
        pending.clear();
        pendingDur.clear();
        lastGranule = pg.granule;
    }

    private long duration(byte[] d) {
        if (d.length == 0) return 0;
        switch (kind) {
            case VORBIS -> {
                int flag = vorbis.blockFlag(d, 0, d.length);
                if (flag < 0) return 0;
                // A Vorbis packet's sample count depends on both its own block flag and the
                // previous one; prevFlag is -1 before the first packet.
                long n = vorbis.samples(prevFlag, flag);
                prevFlag = flag;
                return n;
            }
            case OPUS -> { return opusSamples(d); }
            default -> { return flacBlock(d); }
        }
    }

    /**
     * Samples at 48 kHz in one Opus packet, from its TOC byte: the frame length times the frame count.
     */
    public static int opusSamples(byte[] d) {
        if (d.length == 0) return 0;
        int toc = d[0] & 0xFF;
        int config = toc >>> 3;
        int frame;
        // TOC configs 0..11 use 10, 20, 40 or 60 ms frames, 12..15 use 10 or 20 ms, and 16..31 use
        // 2.5 to 20 ms; at 48 kHz, 10 ms is 480 samples.
        if (config < 12) frame = new int[] { 480, 960, 1920, 2880 }[config & 3];
        else if (config < 16) frame = (config & 1) == 0 ? 480 : 960;
        else frame = new int[] { 120, 240, 480, 960 }[config & 3];
        int code = toc & 3;
        // Code 0 is one frame and codes 1 and 2 are two frames. Code 3 takes the count from the
        // low 6 bits of the second byte; without that byte the packet counts as 0.
        int frames = code == 0 ? 1 : code < 3 ? 2 : (d.length > 1 ? d[1] & 0x3F : 0);
        return frames * frame;
    }

    /**
     * Samples in a FLAC frame, from the block-size code in the high nibble of the frame header's
     * third byte. Codes 6 and 7 read the size from after the coded frame number; anything that is
     * not a frame header, and the reserved code 0, give 0.
     */
    private static int flacBlock(byte[] d) {
        if (d.length < 6 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFE) != 0xF8) return 0;
        int code = (d[2] & 0xFF) >>> 4;
        int first = d[4] & 0xFF;
        // The frame number at byte 4 is coded with a UTF-8 style length, so its lead byte tells
        // how many extra bytes follow; 0xC3, for example, adds 1, putting p at 6.
        int more = first < 0x80 ? 0 : first < 0xE0 ? 1 : first < 0xF0 ? 2
                : first < 0xF8 ? 3 : first < 0xFC ? 4 : first < 0xFE ? 5 : 6;
        int p = 5 + more;
        return switch (code) {
            case 0 -> 0;
            case 1 -> 192;
            case 6 -> p < d.length ? (d[p] & 0xFF) + 1 : 0;
            case 7 -> p + 1 < d.length ? ((d[p] & 0xFF) << 8 | (d[p + 1] & 0xFF)) + 1 : 0;
            // Codes 2..5 give 576 to 4608 samples, and codes 8..15 give 256 to 32768; code 12, for
            // example, gives 4096.
            default -> code >= 2 && code <= 5 ? 576 << (code - 2) : 256 << (code - 8);
        };
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek() || in.length() <= 0) return false;
        // Ogg has no random-access index, so the seek bisects on granules. The per-codec margin,
        // in samples, starts decoding somewhat before the target.
        long margin = kind == OggDemuxer.Kind.VORBIS ? 8192 : kind == OggDemuxer.Kind.OPUS ? 9600 : 65536;
        // Example: 10 s at 48000 Hz with pre-skip 312 and margin 9600 gives a target granule of
        // 470712.
        long target = (long) (seconds * timescale) + preSkip - margin;
        long lo = dataStart;
        long hi = in.length();
        while (hi - lo > 16384) {
            long mid = (lo + hi) >>> 1;
            Page pg = page(mid, true);
            while (pg != null && (pg.serial != serial || pg.granule == -1)) pg = page(pg.next, false);
            // lo moves to the page actually found rather than to mid, so a later pass never starts
            // inside the page already known to end at or before the target.
            if (pg == null || pg.granule > target) hi = mid;
            else lo = pg.offset;
        }
        // Now walk pages from lo to the last one at or before the target.
        long startAt = dataStart;
        Page pg = lo > dataStart ? page(lo, true) : null;
        while (pg != null) {
            if (pg.serial == serial && pg.granule != -1) {
                if (pg.granule > target) break;
                // Decoding starts after the last page ending at or before the target, since that
                // page's packets all end before it.
                startAt = pg.next;
            }
            pg = page(pg.next, false);
        }
        pos = startAt;
        ready.clear();
        partial.reset();
        pending.clear();
        pendingDur.clear();
        // Away from the data start, the first page read may continue a packet whose beginning was
        // skipped; that fragment must be dropped.
        dropPartial = startAt != dataStart;
        lastGranule = Long.MIN_VALUE;
        // Vorbis packet lengths depend on the previous block flag, which is unknown after a seek.
        prevFlag = -1;
        ended = false;
        return true;
    }

    @Override public void close() throws IOException { in.close(); }
}
