package com.ixrolio.velocityprime.demux.ts;

import com.ixrolio.velocityprime.codec.h264.AnnexB;
import com.ixrolio.velocityprime.codec.mp3.Mp3Header;
import com.ixrolio.velocityprime.demux.mp3.AdtsDemuxer;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MPEG transport stream. Packets start with the sync byte {@code 0x47} every 188 bytes, or every 192 bytes with a 4-byte
 * arrival-timestamp header on {@code .m2ts}. PID 0 names the program map, which names each elementary stream. PES packets open
 * with {@code 00 00 01}, carry a 90 kHz timestamp, and are split into decoder units: H.264 access units, AAC frames with
 * their ADTS header stripped, and MP3 frames.
 */
public final class TsDemuxer implements Demuxer {

    private static final int TS = 188;
    private static final int PROBE_BYTES = 6 * 1024 * 1024;

    private final MediaInput in;
    private final int packetSize;
    private final int prefix;
    private final long start;

    private static final class Stream {
        final int pid;
        final int type;
        Codec codec;
        boolean sniff;                          // stream type 6 — real codec comes from the PES bytes
        Track track;
        final ByteArrayOutputStream pes = new ByteArrayOutputStream();
        long pts = Long.MIN_VALUE;
        long dts = Long.MIN_VALUE;
        boolean open, randomAccess;
        /**
         * The last raw 33-bit value, used to detect wraps. wraps counts how many times 2^33 has
         * been added.
         */
        long lastRaw = Long.MIN_VALUE;
        long wraps;
        byte[] sps, pps;                        // H.264
        int rate, channels;                     // audio, from the first frame
        byte[] config;                          // avcC / AudioSpecificConfig
        long nextAudioPts = Long.MIN_VALUE;     // where audio without its own PTS continues

        Stream(int pid, int type) {
            this.pid = pid;
            this.type = type;
        }
    }

    private final Map<Integer, Stream> streams = new LinkedHashMap<>();
    private final List<Track> tracks = new ArrayList<>();
    private final ArrayDeque<Out> queue = new ArrayDeque<>();
    /**
     * 192 bytes holds either packet size.
     */
    private final byte[] pkt = new byte[192];
    private int pmtPid = -1;
    private long base = Long.MIN_VALUE;         // timeline zero, in PES ticks

    /** One decoder unit, ready to send. */
    private record Out(int track, long pts, long dts, long duration, boolean key, byte[] data) {}
    private long pos;
    private boolean eof;
    private boolean waitKey;
    private Stream video;

    public TsDemuxer(MediaInput in) throws IOException {
        this.in = in;
        this.start = in.position();

        byte[] h = new byte[600];
        in.seek(start);
        int got = read(h, h.length);
        // The sync byte must repeat at offsets 0, 188 and 376, or at 4, 196 and 388 when each
        // packet has the 4-byte prefix.
        if (got >= TS * 3 && h[0] == 0x47 && h[TS] == 0x47 && h[2 * TS] == 0x47) {
            packetSize = TS;
            prefix = 0;
        } else if (got >= 388 && h[4] == 0x47 && h[4 + TS + 4] == 0x47 && h[4 + 2 * (TS + 4)] == 0x47) {
            packetSize = TS + 4;
            prefix = 4;
        } else {
            throw new IOException("Not an MPEG transport stream");
        }
        pos = start;
        // Probing consumes packets, so the position, open PES buffers and queue are reset
        // afterwards. Parameter sets, configs and tracks are kept.
        probe();
        pos = start;
        for (Stream s : streams.values()) {
            resetStream(s);
        }
        queue.clear();
        eof = false;
    }

    /** Read as much as {@code b} holds; returns the count, only short at end of stream. */
    private int read(byte[] b, int n) throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        return got;
    }

    private static void resetStream(Stream s) {
        s.pes.reset();
        s.open = false;
        s.pts = s.dts = Long.MIN_VALUE;
        s.nextAudioPts = Long.MIN_VALUE;
    }

    private void probe() throws IOException {
        long limit = start + PROBE_BYTES;
        while (pos < limit && !eof) {
            if (!nextPacket()) {
                break;
            }
            // Probing stops early once the map is read, every codec is configured and a timeline
            // zero is known. Otherwise it stops at PROBE_BYTES or end of stream.
            if (pmtPid >= 0 && !streams.isEmpty() && allConfigured() && base != Long.MIN_VALUE) {
                break;
            }
        }
        // The last partial PES of each stream is processed so that sniffing and configuration can
        // finish. Nothing is queued here, because no track exists yet.
        flushAll();
        for (Stream s : streams.values()) {
            if (s.codec == null) {
                continue;
            }
            if (s.codec == Codec.H264 && (s.sps == null || s.pps == null)) {
                continue;   // no parameter sets in the scanned bytes — not decodable
            }
            if (s.codec == Codec.H264) {
                s.config = AnnexB.avcC(s.sps, s.pps);
            }
            int id = tracks.size();
            Track t = s.codec.isVideo()
                    ? new Track(id, s.codec, "ts", 90000, -1, 0, 0, 0, 0, s.config, null, 0, "und")
                    : new Track(id, s.codec, "ts", 90000, -1, 0, 0, s.rate, s.channels, s.config, null, 0, "und");
            s.track = t;
            tracks.add(t);
            if (s.codec == Codec.H264 && video == null) {
                video = s;
            }
        }
        if (tracks.isEmpty()) {
            throw new IOException("No playable stream in this transport stream");
        }
        long dur = durationTicks();
        if (dur > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                tracks.set(i, tracks.get(i).withDuration(dur));
            }
        }
    }

    /** True once every stream with a known codec has its configuration and no stream is still being sniffed. */
    private boolean allConfigured() {
        for (Stream s : streams.values()) {
            if (s.sniff) {
                return false;       // still sniffing its codec from the PES bytes
            }
            if (s.codec == null) {
                continue;
            }
            if (s.codec == Codec.H264 && (s.sps == null || s.pps == null)) {
                return false;
            }
            if (!s.codec.isVideo() && s.config == null) {
                return false;
            }
        }
        return true;
    }

    /** Read the packet at {@code pos} and process it, re-syncing byte by byte through junk. */
    private boolean nextPacket() throws IOException {
        in.seek(pos);
        int got = read(pkt, packetSize);
        if (got < packetSize) {
            eof = true;
            return false;
        }
        if (pkt[prefix] != 0x47) {
            // Find the next place three packets line up, within 64 KB.
            long p = pos + 1;
            boolean found = false;
            byte[] scan = new byte[packetSize * 3];
            for (int tries = 0; tries < 65536 && !found; tries++, p++) {
                in.seek(p);
                if (read(scan, scan.length) < scan.length) {
                    eof = true;
                    return false;
                }
                if (scan[prefix] == 0x47 && scan[prefix + packetSize] == 0x47 && scan[prefix + 2 * packetSize] == 0x47) {
                    found = true;
                }
            }
            if (!found) {
                eof = true;
                return false;
            }
            // The loop's p++ runs once more after a match, so p - 1 is the aligned offset. Nothing
            // is handled here; the next call reads the packet at that offset.
            pos = p - 1;
            return true;    // handled on the next call
        }
        pos += packetSize;
        handle(pkt, prefix);
        return true;
    }

    private void handle(byte[] b, int o) {
        int pid = ((b[o + 1] & 0x1f) << 8) | (b[o + 2] & 0xff);
        boolean pusi = (b[o + 1] & 0x40) != 0;
        int afc = (b[o + 3] >>> 4) & 3;
        int p = o + 4;
        // The packet body is always 188 bytes after any 4-byte prefix.
        int end = o + TS;
        boolean rai = false;
        if (afc == 2 || afc == 3) {
            int alen = b[p] & 0xff;
            if (alen > 0) {
                // The random-access indicator is present only when the adaptation field has at
                // least its flags byte.
                rai = (b[p + 1] & 0x40) != 0;
            }
            p += 1 + alen;
        }
        // afc 2 means adaptation only and 0 is reserved. p reaching end means the adaptation field
        // filled the packet.
        if (afc == 2 || afc == 0 || p >= end) {
            return;
        }

        if (pid == 0) {
            if (pusi) {
                // A section start carries a pointer field, giving the bytes to skip before the
                // table.
                p += 1 + (b[p] & 0xff);
            }
            parsePat(b, p, end);
            return;
        }
        if (pid == pmtPid) {
            if (pusi) {
                p += 1 + (b[p] & 0xff);
            }
            parsePmt(b, p, end);
            return;
        }

        Stream s = streams.get(pid);
        if (s == null || (s.codec == null && !s.sniff)) {
            return;
        }
        if (pusi) {
            // The previous unit must be finished first, because pesHeader overwrites s.pts and
            // s.dts.
            finish(s);          // the previous unit ends where this one begins
            int hl = pesHeader(s, b, p, end);
            if (hl < 0) {
                return;
            }
            p = hl;
            s.open = true;
            s.randomAccess = rai;
        }
        if (s.open) {
            s.pes.write(b, p, end - p);
        }
    }

    private void parsePat(byte[] b, int p, int end) {
        if (p + 8 > end || b[p] != 0) {
            return;
        }
        int len = ((b[p + 1] & 0xf) << 8) | (b[p + 2] & 0xff);
        // The section length counts from after the length field. Subtracting 4 leaves out the
        // trailing CRC, and p + 8 is the first program entry.
        int stop = Math.min(end, p + 3 + len - 4);
        for (int q = p + 8; q + 4 <= stop; q += 4) {
            int program = ((b[q] & 0xff) << 8) | (b[q + 1] & 0xff);
            int pid = ((b[q + 2] & 0x1f) << 8) | (b[q + 3] & 0xff);
            // Program 0 points to the network PID, not a map. Only the first real program is used.
            if (program != 0 && pmtPid < 0) {
                pmtPid = pid;
            }
        }
    }

    private void parsePmt(byte[] b, int p, int end) {
        // The map is parsed once; any later versions of it are ignored.
        if (p + 12 > end || (b[p] & 0xff) != 0x02 || !streams.isEmpty()) {
            return;
        }
        int len = ((b[p + 1] & 0xf) << 8) | (b[p + 2] & 0xff);
        int infoLen = ((b[p + 10] & 0xf) << 8) | (b[p + 11] & 0xff);
        int stop = Math.min(end, p + 3 + len - 4);
        for (int q = p + 12 + infoLen; q + 5 <= stop; ) {
            int type = b[q] & 0xff;
            int pid = ((b[q + 1] & 0x1f) << 8) | (b[q + 2] & 0xff);
            int esLen = ((b[q + 3] & 0xf) << 8) | (b[q + 4] & 0xff);
            Stream s = new Stream(pid, type);
            s.codec = switch (type) {
                case 0x1b -> Codec.H264;
                case 0x0f -> Codec.AAC;
                case 0x03, 0x04 -> Codec.MP3;
                default -> null;
            };
            s.sniff = (type == 0x06);    // private data: codec sorted out from the bytes
            streams.put(pid, s);
            q += 5 + esLen;
        }
    }

    /** Parse a PES header, leaving {@code s.pts}/{@code s.dts} (in ticks, wraps unwrapped). Returns the payload start. */
    private int pesHeader(Stream s, byte[] b, int p, int end) {
        if (p + 9 > end || b[p] != 0 || b[p + 1] != 0 || b[p + 2] != 1) {
            return -1;
        }
        int flags = b[p + 7] & 0xff;
        int hlen = b[p + 8] & 0xff;
        int q = p + 9;
        // Cleared so that a PES without a PTS leaves MIN_VALUE. Audio then continues from
        // nextAudioPts instead of reusing a stale time.
        s.pts = s.dts = Long.MIN_VALUE;
        if ((flags & 0x80) != 0 && q + 5 <= end) {
            s.pts = unwrap(s, timestamp(b, q));
            s.dts = s.pts;
            if ((flags & 0x40) != 0 && q + 10 <= end) {
                s.dts = unwrap(s, timestamp(b, q + 5));
            }
        }
        // The first DTS seen on any stream becomes timeline zero for every stream.
        if (s.dts != Long.MIN_VALUE && base == Long.MIN_VALUE) {
            base = s.dts;
        }
        return Math.min(end, q + hlen);
    }

    /**
     * 3 + 8 + 7 + 8 + 7 = 33 bits, skipping the marker bits between the parts.
     */
    private static long timestamp(byte[] b, int q) {
        return ((long) ((b[q] >>> 1) & 0x07) << 30)
                | ((long) (b[q + 1] & 0xff) << 22)
                | ((long) ((b[q + 2] >>> 1) & 0x7f) << 15)
                | ((long) (b[q + 3] & 0xff) << 7)
                | ((b[q + 4] >>> 1) & 0x7f);
    }

    private static long unwrap(Stream s, long raw) {
        if (s.lastRaw != Long.MIN_VALUE) {
            // Timestamps are 33-bit, so a drop of more than half the range counts as a wrap. For
            // example, with lastRaw = 2^33 - 100 and raw = 50, raw falls below lastRaw - 2^32, so
            // wraps becomes 1 and the result is 50 + 2^33.
            if (raw < s.lastRaw - (1L << 32)) {
                s.wraps++;
            } else if (raw > s.lastRaw + (1L << 32) && s.wraps > 0) {
                s.wraps--;      // a late packet from before the wrap
            }
        }
        s.lastRaw = raw;
        return raw + s.wraps * (1L << 33);
    }

    private void flushAll() {
        for (Stream s : streams.values()) {
            finish(s);
        }
    }

    /** Turn the stream's accumulated PES payload into decoder units and queue them. */
    private void finish(Stream s) {
        if (!s.open) {
            return;
        }
        s.open = false;
        byte[] d = s.pes.toByteArray();
        s.pes.reset();
        if (d.length == 0) {
            return;
        }
        if (s.codec == null && s.sniff) {    // stream type 6: identify by the first bytes
            s.sniff = false;
            // Only the first non-empty unit decides. If neither header parses, sniff is cleared
            // while codec stays null, and handle ignores the PID from then on.
            if (AdtsDemuxer.Header.parse(d, 0, d.length) != null) {
                s.codec = Codec.AAC;
            } else if (Mp3Header.parse(d, 0) != null) {
                s.codec = Codec.MP3;
            } else {
                return;
            }
        }
        if (s.codec == null) {
            return;
        }
        long pts = s.pts == Long.MIN_VALUE ? Long.MIN_VALUE : s.pts - (base == Long.MIN_VALUE ? 0 : base);
        long dts = s.dts == Long.MIN_VALUE ? pts : s.dts - (base == Long.MIN_VALUE ? 0 : base);
        if (s.codec == Codec.H264) {
            h264(s, d, pts, dts);
        } else if (s.codec == Codec.AAC) {
            aac(s, d, pts);
        } else {
            mp3(s, d, pts);
        }
    }

    private void h264(Stream s, byte[] d, long pts, long dts) {
        AnnexB.Found f = new AnnexB.Found();
        f.sps = s.sps;
        f.pps = s.pps;
        byte[] units = AnnexB.convert(d, 0, d.length, f);
        s.sps = f.sps;
        s.pps = f.pps;
        boolean key = f.key;
        if (s.track == null || units.length == 0) {
            return;
        }
        // Only the main video stream waits for a keyframe; other H.264 streams pass straight
        // through.
        if (waitKey && s == video) {
            if (!key) {
                return;     // after a jump, start video on a keyframe so the decoder starts clean
            }
            waitKey = false;
        }
        // A unit counts as key if the converter found a keyframe or the adaptation field set the
        // random-access flag.
        queue.add(new Out(s.track.id(), pts, dts, 0, key || s.randomAccess, units));
    }

    private void aac(Stream s, byte[] d, long pts) {
        long t = pts != Long.MIN_VALUE ? pts : s.nextAudioPts;
        for (int p = 0; p + 7 <= d.length; ) {
            AdtsDemuxer.Header h = AdtsDemuxer.Header.parse(d, p, d.length - p);
            if (h == null || p + h.frameBytes() > d.length) {
                break;
            }
            if (s.config == null) {
                // ADTS stores object type minus one. The two-byte AudioSpecificConfig packs 5 bits
                // of object type, 4 bits of rate index and 4 bits of channels. For example,
                // profile 1, index 4 and 2 channels give 0x12 0x10.
                int ot = h.profile() + 1;
                s.config = new byte[]{(byte) ((ot << 3) | (h.rateIndex() >>> 1)), (byte) (((h.rateIndex() & 1) << 7) | (h.channels() << 3))};
                s.rate = AdtsDemuxer.RATES[h.rateIndex()];
                // Channel configuration 0 is taken as 2 channels and 7 as 8.
                s.channels = h.channels() == 0 ? 2 : (h.channels() == 7 ? 8 : h.channels());
            }
            // Each AAC frame holds 1024 samples; at 48000 Hz that is 1920 ticks. The result
            // truncates, so at 44100 Hz each frame loses about 0.8 tick. max(1, …) avoids dividing
            // by zero when rate is 0.
            long dur = 1024L * 90000 / Math.max(1, s.rate);
            if (s.track != null && t != Long.MIN_VALUE) {
                queue.add(new Out(s.track.id(), t, t, dur, true, Arrays.copyOfRange(d, p + h.headerBytes(), p + h.frameBytes())));
            }
            if (t != Long.MIN_VALUE) {
                t += dur;
            }
            p += h.frameBytes();
        }
        // Carried over so the next PES without a PTS continues right after the last frame.
        s.nextAudioPts = t;
    }

    private void mp3(Stream s, byte[] d, long pts) {
        long t = pts != Long.MIN_VALUE ? pts : s.nextAudioPts;
        for (int p = 0; p + 4 <= d.length; ) {
            Mp3Header h = Mp3Header.parse(d, p);
            if (h == null || p + h.frameBytes() > d.length) {
                break;
            }
            if (s.config == null) {
                // An empty config marks the stream as configured for allConfigured.
                s.config = new byte[0];
                s.rate = h.sampleRate();
                s.channels = h.channels();
                // The codec is decided once, from the first frame only.
                if (h.layer() != 3) {
                    s.codec = Codec.OTHER_AUDIO;    // not layer III: passed on as other audio
                }
            }
            // For example, 1152 samples at 44100 Hz give 103680000 / 44100 = 2351 ticks.
            long dur = h.samplesPerFrame() * 90000L / h.sampleRate();
            if (s.track != null && t != Long.MIN_VALUE) {
                queue.add(new Out(s.track.id(), t, t, dur, true, Arrays.copyOfRange(d, p, p + h.frameBytes())));
            }
            if (t != Long.MIN_VALUE) {
                t += dur;
            }
            p += h.frameBytes();
        }
        s.nextAudioPts = t;
    }

    /** Largest PTS, relative to the timeline zero, found in the last 2 MB; -1 if none. */
    private long durationTicks() throws IOException {
        long len = in.length();
        if (len <= 0 || !in.canSeek() || base == Long.MIN_VALUE) {
            return -1;
        }
        // Scans the last 2 MB, aligned to a packet boundary counted from start.
        long from = Math.max(start, len - 2 * 1024 * 1024);
        from -= (from - start) % packetSize;
        long last = Long.MIN_VALUE;
        long saved = pos;
        byte[] b = new byte[192];
        for (long p = from; p + packetSize <= len; p += packetSize) {
            in.seek(p);
            // Only packets that start a unit carry a PES header.
            if (read(b, packetSize) < packetSize || b[prefix] != 0x47 || (b[prefix + 1] & 0x40) == 0) {
                continue;
            }
            int pid = ((b[prefix + 1] & 0x1f) << 8) | (b[prefix + 2] & 0xff);
            Stream s = streams.get(pid);
            if (s == null || s.codec == null) {
                continue;
            }
            int afc = (b[prefix + 3] >>> 4) & 3;
            int q = prefix + 4;
            if (afc == 3) {
                q += 1 + (b[q] & 0xff);
            }
            // 14 bytes cover the 9-byte PES header start plus the 5-byte PTS.
            if (afc == 2 || q + 14 > prefix + TS) {
                continue;
            }
            if (b[q] == 0 && b[q + 1] == 0 && b[q + 2] == 1 && (b[q + 7] & 0x80) != 0) {
                long t = timestamp(b, q + 9);
                // This compares the raw 33-bit value with base masked to 33 bits, and adds one
                // full range when the result is more than half the range negative, as unwrap()
                // does. For example, base = 2^33 - 900 and t = 100 gives -2^33 + 1000, which
                // becomes 1000, while a packet stamped just before base stays negative. More than
                // one wrap between base and the tail cannot be told apart.
                long rel = (t - (base & ((1L << 33) - 1)));
                if (rel < -(1L << 32)) {
                    rel += 1L << 33;
                }
                last = Math.max(last, rel);
            }
        }
        pos = saved;
        return last == Long.MIN_VALUE ? -1 : last;
    }

    @Override
    public List<Track> tracks() {
        return tracks;
    }

    @Override
    public boolean read(Packet p) throws IOException {
        while (queue.isEmpty()) {
            if (eof) {
                return false;
            }
            if (!nextPacket()) {
                flushAll();
                if (queue.isEmpty()) {
                    return false;
                }
            }
        }
        Out o = queue.poll();
        byte[] d = p.ensure(o.data.length);
        System.arraycopy(o.data, 0, d, 0, o.data.length);
        p.size = o.data.length;
        p.track = o.track;
        p.pts = o.pts;
        p.dts = o.dts;
        p.duration = o.duration;
        p.key = o.key;
        p.discardNs = 0;
        return true;
    }

    /** Jump near {@code seconds}: back far enough that a keyframe at or before the goal lies ahead. */
    @Override
    public boolean seekTo(double seconds) throws IOException {
        long len = in.length();
        if (!in.canSeek() || len <= 0) {
            return false;
        }
        // Seeking is timed by the main video stream if there is one, otherwise by the first stream
        // with a track.
        Stream key = video != null ? video : streams.values().stream().filter(s -> s.track != null).findFirst().orElse(null);
        if (key == null) {
            return false;
        }
        long goal = (long) (seconds * 90000);
        // 45000 ticks is 0.5 s at 90 kHz.
        long backoff = video != null ? 45000 : 9000;        // 0.5 s of video, 0.1 s of audio
        long lo;
        // Each failed check doubles the backoff. Once goal - backoff is 0 or less, land returns
        // start and the loop ends, so it always terminates.
        while (true) {
            lo = land(key, goal - backoff);
            // Safe only when a keyframe at or before the goal lies inside what we'll read.
            if (video == null || lo == start) {
                break;
            }
            long k = keyframeAfter(lo);
            if (k != Long.MIN_VALUE && k <= goal) {
                break;
            }
            backoff *= 2;
        }
        jump(lo);
        return true;
    }

    /** Binary-search the byte offset whose first PTS of {@code key}'s stream is at or before {@code target} ticks. */
    private long land(Stream key, long target) throws IOException {
        long len = in.length();
        long lo = start;
        long hi = len;
        if (target <= 0) {
            return start;
        }
        // lo is always start or an offset whose first PTS is at or before target. The search stops
        // once the window is within 64 packets.
        while (hi - lo > 64L * packetSize) {
            long mid = (lo + hi) >>> 1;
            // Alignment is relative to start, so packets stay in step even when the stream does
            // not begin at offset 0.
            mid -= (mid - start) % packetSize;   // align inside the stream
            // A window with no PTS for this stream is treated as being past the target, so the
            // search moves toward earlier offsets.
            long t = firstPts(key, mid, Math.min(len, mid + 1024 * 1024));
            if (t == Long.MIN_VALUE || t > target) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return lo;
    }

    private void jump(long offset) {
        pos = offset;
        for (Stream s : streams.values()) {
            resetStream(s);
        }
        queue.clear();
        eof = false;
        waitKey = (video != null);   // drop video until a keyframe arrives
    }

    /** PTS of the first video keyframe at or after {@code offset}, found by reading forward. */
    private long keyframeAfter(long offset) throws IOException {
        // jump sets waitKey, so h264 drops video until a keyframe arrives. The first video packet
        // that read returns is therefore the keyframe. A second jump afterwards undoes the
        // reading, so the caller still sees the demuxer at offset.
        jump(offset);
        Packet p = new Packet();
        long found = Long.MIN_VALUE;
        for (int n = 0; n < 100000 && read(p); n++) {
            if (p.track == video.track.id()) {
                found = p.pts;
                break;
            }
        }
        jump(offset);
        return found;
    }

    /** First PTS in [from,to) carrying one for {@code s}, without disturbing the demuxer's position. */
    private long firstPts(Stream s, long from, long to) throws IOException {
        byte[] b = new byte[192];
        for (long p = from; p + packetSize <= to; p += packetSize) {
            in.seek(p);
            if (read(b, packetSize) < packetSize || b[prefix] != 0x47) {
                continue;
            }
            int pid = ((b[prefix + 1] & 0x1f) << 8) | (b[prefix + 2] & 0xff);
            if (pid != s.pid || (b[prefix + 1] & 0x40) == 0) {
                continue;
            }
            int afc = (b[prefix + 3] >>> 4) & 3;
            int q = prefix + 4;
            if (afc == 3) {
                q += 1 + (b[q] & 0xff);
            }
            if (afc == 2 || q + 14 > prefix + TS || b[q] != 0 || b[q + 1] != 0 || b[q + 2] != 1 || (b[q + 7] & 0x80) == 0) {
                continue;
            }
            // A difference below -2^32 is taken as one wrap. Smaller negative values stay
            // negative, because they lie before the timeline zero.
            long t = timestamp(b, q + 9) - (base & ((1L << 33) - 1));
            if (t < -(1L << 32)) {
                t += 1L << 33;
            }
            return t;
        }
        return Long.MIN_VALUE;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
