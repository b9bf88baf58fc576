/*
 * Turns a RIFF/AVI file into tracks and packets. The constructor walks the header lists and
 * records one Stream for each video or audio strh, whose format comes from the strf that follows
 * it. It also collects the byte ranges of the movi lists, from the first RIFF and from any AVIX
 * continuations, and any idx1 key frames. It then reads packets until H.264 and AAC configs are
 * known, publishes the Tracks and rewinds. read and seekTo share the input position, the range
 * cursor and each stream's units counter; seekTo repositions all three from the key-frame index.
 */
package com.ixrolio.velocityprime.demux.avi;

import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * RIFF/AVI demuxer. Streams are surfaced per {@code strh}/{@code strf}:
 * video becomes H.264/HEVC/generic tracks and audio PCM/AAC/MP3/generic. AAC
 * frames have their ADTS headers stripped and the AudioSpecificConfig derived.
 *
 * <p>Packets are read from the first movi list and from the movi lists of any
 * OpenDML {@code RIFF AVIX} continuations. Video key frames are indexed from
 * {@code idx1} when present, otherwise by scanning every movi list.</p>
 */
public final class AviDemuxer implements Demuxer {

    /**
     * Per-stream state filled from strh/strf and advanced while reading; number is the index in
     * streams, which read matches against the two-digit prefix of each chunk id.
     */
    private static final class Stream {
        int number;
        boolean video;
        com.ixrolio.velocityprime.model.Codec codec;
        String handler;       // fourcc, lower-case
        long scale;           // time base (ticks per frame / sample run)
        long rate;
        int sampleSize;
        int blockAlign;
        int width;
        int height;
        int sampleRate;
        int channels;
        byte[] config = new byte[0];
        /**
         * pts is always units * scale; video adds one per chunk (empty chunks included), audio
         * adds one per chunk or a sample count when sampleSize is set.
         */
        long units;           // time-base units emitted so far
        long frames;          // total, from strh
        Track track;
        boolean adtsChecked;
        /**
         * Collects the SPS/PPS that AnnexB.convert meets across packets, so prime can build avcC
         * from them.
         */
        final com.ixrolio.velocityprime.codec.h264.AnnexB.Found found =
            new com.ixrolio.velocityprime.codec.h264.AnnexB.Found();
    }

    /**
     * Indexed by the 4-bit ADTS sampling-frequency index, entries 0 to 12.
     */
    private static final int[] AAC_RATES = {
        96000, 88200, 64000, 48000, 44100, 32000,
        24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    private final MediaInput in;
    private final List<Track> tracks = new ArrayList<>();
    private final List<Stream> streams = new ArrayList<>();
    /**
     * Each entry is {offset of the first chunk, end offset} in file order; range is the index of
     * the entry read is currently inside.
     */
    private final List<long[]> moviRanges = new ArrayList<>();
    private int range;
    /**
     * Stays -1 until a movi list is seen; readIdx1 needs it to tell relative from absolute
     * offsets.
     */
    private long moviStart = -1;
    // key-frame index: [chunk offset (file-absolute), pts in ticks, stream number]
    private final List<long[]> keyIndex = new ArrayList<>();

    /**
     * Set once keyIndex has come from idx1 or a scan, so seekTo scans the file at most once.
     */
    private boolean indexed;

    public AviDemuxer(MediaInput in) throws IOException {
        this.in = in;
        if (!fourcc(in.readBytes(4)).equals("RIFF")) throw new IOException("Not an AVI file");
        long riffSize = le32(in);
        if (!fourcc(in.readBytes(4)).equals("AVI ")) throw new IOException("Not an AVI file");
        // Clamps the declared RIFF size to the real length when that is known; e.g. riffSize 1000
        // in a 600-byte input gives riffEnd 600, while a length of 0 or less counts as unknown.
        long riffEnd = Math.min(in.length() > 0 ? in.length() : Long.MAX_VALUE, 8 + riffSize);
        readList(riffEnd);
        if (moviStart < 0) throw new IOException("AVI file without a movi list");

        // OpenDML continuation chain: RIFF AVIX chunks, each with its own movi.
        long size;
        long end;
        // Continuations start after the first RIFF, padded to even size; the loop needs 12 bytes
        // (id, size, form type), runs unbounded on unknown length, and stops on a failed read or a
        // non-RIFF chunk.
        for (long at = riffEnd + (riffSize & 1);
             in.length() <= 0 || at + 12 <= in.length();
             at = end + (size & 1)) {
            in.seek(at);
            byte[] id;
            try { id = in.readBytes(4); } catch (IOException e) { break; }
            size = le32(in);
            if (!fourcc(id).equals("RIFF")) break;
            end = in.position() + size;
            // A RIFF that is not AVIX is skipped whole, because the update step jumps to its end;
            // size and end live outside the loop for that step.
            if (!fourcc(in.readBytes(4)).equals("AVIX")) continue;
            while (in.position() + 12 <= end) {
                String type = fourcc(in.readBytes(4));
                long s = le32(in);
                long body = in.position();
                if (type.equals("LIST") && fourcc(in.readBytes(4)).equals("movi")) {
                    // body + 4 skips the movi form type, so the range begins at the first data
                    // chunk.
                    moviRanges.add(new long[] {body + 4, body + s});
                }
                // Chunk bodies are padded to an even length, so an odd size needs one extra byte.
                in.seek(body + s + (s & 1));
            }
        }

        // Must run before the Tracks are built, because each Track takes s.config as it stands
        // then.
        prime();

        for (Stream s : streams) {
            // Duration in time-base ticks, e.g. 250 frames at scale 1001 gives 250250, about 8.34
            // s at rate 30000; -1 when strh gives no length.
            long dur = s.frames > 0 ? s.frames * s.scale : -1;
            // Audio formats carry the hex tag that audioFormat stored in handler, e.g. "avi-ff".
            String fmt = s.video ? "avi" : "avi-" + s.handler;
            s.track = new Track(s.number, s.codec, fmt, s.rate, dur,
                s.width, s.height, s.sampleRate, s.channels, s.config, null, 0, "und");
            tracks.add(s.track);
        }
        // prime consumed packets, so reading restarts at the first movi chunk.
        in.seek(moviStart);
        range = 0;
    }

    /** Read the first packets so SPS/PPS and the AAC config are known before tracks are published. */
    private void prime() throws IOException {
        // Reads at most 500 packets, then resets units so the real reading starts pts at zero
        // again.
        if (!needsConfig()) return;
        in.seek(moviStart);
        range = 0;
        Packet p = new Packet();
        for (int i = 0; i < 500 && needsConfig(); i++) {
            if (!read(p)) break;
        }
        for (Stream s : streams) {
            s.units = 0;
            // Builds avcC only when strf gave no config and both parameter sets were seen.
            if (s.codec == com.ixrolio.velocityprime.model.Codec.H264 && s.config.length == 0
                && s.found.sps != null && s.found.pps != null) {
                s.config = com.ixrolio.velocityprime.codec.h264.AnnexB.avcC(s.found.sps, s.found.pps);
            }
        }
    }

    /**
     * True while any H.264 stream lacks both a config and an SPS/PPS pair, or any AAC stream has
     * fewer than the two bytes of a minimal AudioSpecificConfig.
     */
    private boolean needsConfig() {
        for (Stream s : streams) {
            if (s.codec == com.ixrolio.velocityprime.model.Codec.H264 && s.config.length == 0
                && (s.found.sps == null || s.found.pps == null)) return true;
            if (s.codec == com.ixrolio.velocityprime.model.Codec.AAC && s.config.length < 2) return true;
        }
        return false;
    }

    /**
     * Walks chunks up to end, recursing into hdrl and strl; every step seeks by the chunk's
     * declared size, however much of it was read.
     */
    private void readList(long end) throws IOException {
        while (in.position() + 8 <= end) {
            String id = fourcc(in.readBytes(4));
            long size = le32(in);
            long body = in.position();
            if (id.equals("LIST")) {
                String kind = fourcc(in.readBytes(4));
                if (kind.equals("movi")) {
                    moviStart = body + 4;
                    moviRanges.add(new long[] {moviStart, body + size});
                } else if (kind.equals("hdrl") || kind.equals("strl")) {
                    readList(body + size);
                }
            } else if (id.equals("strh")) {
                Stream s = new Stream();
                s.number = streams.size();
                // Reads at most 56 bytes; offsets 20, 24, 32 and 44 hold scale, rate, length and
                // sample size.
                byte[] h = in.readBytes((int) Math.min(size, 56));
                String type = fourcc(h, 0);
                s.video = type.equals("vids");
                s.handler = fourcc(h, 4).trim().toLowerCase(Locale.ROOT);
                // Scale and rate are clamped to at least 1, so later tick arithmetic and the
                // division by rate never use zero.
                s.scale = Math.max(1, le32(h, 20));
                s.rate = Math.max(1, le32(h, 24));
                s.frames = le32(h, 32);
                s.sampleSize = (int) le32(h, 44);
                // Only vids and auds are kept, so a skipped stream does not take a number.
                if (type.equals("vids") || type.equals("auds")) streams.add(s);
            } else if (id.equals("strf") && !streams.isEmpty()) {
                // An strf belongs to the most recently kept strh; its length is clamped to the
                // list end.
                Stream s = streams.get(streams.size() - 1);
                long len = Math.min(size, end - body);
                if (len <= Integer.MAX_VALUE) {
                    byte[] f = in.readBytes((int) len);
                    if (s.video) videoFormat(s, f); else audioFormat(s, f);
                }
            } else if (id.equals("idx1")) {
                readIdx1(body, Math.min(size, end - body));
            }
            in.seek(body + size + (size & 1));
        }
    }

    /**
     * Reads a bitmap header: width at 4, height at 8 (negative for top-down images, hence abs) and
     * the compression fourcc at 16, which becomes the handler.
     */
    private void videoFormat(Stream s, byte[] f) {
        if (f.length < 20) return;
        s.width = (int) le32(f, 4);
        s.height = Math.abs((int) le32(f, 8));
        String comp = fourcc(f, 16).toLowerCase(Locale.ROOT).trim();
        s.codec = switch (comp) {
            case "h264", "x264", "avc1", "davc", "vssh" -> com.ixrolio.velocityprime.model.Codec.H264;
            case "hevc", "h265", "x265", "hvc1" -> com.ixrolio.velocityprime.model.Codec.HEVC;
            case "mjpg", "avrn", "jpeg", "dmb1" -> com.ixrolio.velocityprime.model.Codec.OTHER_VIDEO;
            default -> com.ixrolio.velocityprime.model.Codec.OTHER_VIDEO;
        };
        s.handler = comp;
    }

    /**
     * Reads a wave format header: tag, channels, sample rate, block align, bits, then the
     * extra-byte count clamped to what is present, e.g. a 20-byte strf declaring 5 extra bytes
     * gives extra 2.
     */
    private void audioFormat(Stream s, byte[] f) {
        if (f.length < 16) return;
        int tag = le16(f, 0);
        s.channels = le16(f, 2);
        s.sampleRate = (int) le32(f, 4);
        s.blockAlign = le16(f, 12);
        int bits = le16(f, 14);
        int extra = f.length >= 18 ? Math.min(le16(f, 16), f.length - 18) : 0;
        if (tag == 0xFFFE && f.length >= 40) tag = le16(f, 24); // WAVE_FORMAT_EXTENSIBLE sub-format id
        switch (tag) {
            case 1 -> { // PCM
                s.codec = (bits == 8 || bits == 16 || bits == 24 || bits == 32)
                    ? com.ixrolio.velocityprime.model.Codec.PCM : com.ixrolio.velocityprime.model.Codec.OTHER_AUDIO;
                if (s.codec == com.ixrolio.velocityprime.model.Codec.PCM)
                    s.config = new com.ixrolio.velocityprime.codec.pcm.PcmFormat(
                        com.ixrolio.velocityprime.codec.pcm.PcmFormat.Encoding.INT, bits, false, false).toConfig();
            }
            case 3 -> { // float PCM
                s.codec = (bits == 32 || bits == 64)
                    ? com.ixrolio.velocityprime.model.Codec.PCM : com.ixrolio.velocityprime.model.Codec.OTHER_AUDIO;
                if (s.codec == com.ixrolio.velocityprime.model.Codec.PCM)
                    s.config = new com.ixrolio.velocityprime.codec.pcm.PcmFormat(
                        com.ixrolio.velocityprime.codec.pcm.PcmFormat.Encoding.FLOAT, bits, false, false).toConfig();
            }
            case 6 -> { s.codec = com.ixrolio.velocityprime.model.Codec.PCM; // A-law
                s.config = new com.ixrolio.velocityprime.codec.pcm.PcmFormat(
                    com.ixrolio.velocityprime.codec.pcm.PcmFormat.Encoding.ALAW, 8, false, false).toConfig(); }
            case 7 -> { s.codec = com.ixrolio.velocityprime.model.Codec.PCM; // mu-law
                s.config = new com.ixrolio.velocityprime.codec.pcm.PcmFormat(
                    com.ixrolio.velocityprime.codec.pcm.PcmFormat.Encoding.MULAW, 8, false, false).toConfig(); }
            case 0x55, 0x50 -> s.codec = com.ixrolio.velocityprime.model.Codec.MP3;
            case 0xFF, 0x1610, 0x4143, 0x706D -> { // MPEG-4 AAC
                s.codec = com.ixrolio.velocityprime.model.Codec.AAC;
                // Without two extra bytes the config stays empty, and stripAdts derives it from
                // the first ADTS header instead.
                if (extra >= 2) s.config = Arrays.copyOfRange(f, 18, 18 + extra);
            }
            default -> s.codec = com.ixrolio.velocityprime.model.Codec.OTHER_AUDIO;
        }
        // The handler becomes the tag in hex, e.g. 0x55 gives "55".
        s.handler = Integer.toHexString(tag);
    }

    /**
     * Each 16-byte entry holds chunk id, flags, offset and size; flag 0x10 marks a key frame, and
     * counts gives each video frame's position for its pts.
     */
    private void readIdx1(long body, long size) throws IOException {
        if (moviStart < 0) return;
        in.seek(body);
        int n = (int) Math.min(size / 16, Integer.MAX_VALUE / 16);
        byte[] all = in.readBytes(n * 16);
        long base = -1; // 0 for file-absolute offsets, otherwise the movi-relative base
        int[] counts = new int[100];
        for (int i = 0; i < n; i++) {
            int o = i * 16;
            int stream = streamOf(all, o);
            if (stream < 0 || stream >= streams.size()) continue;
            long offset = le32(all, o + 8);
            // Fixed by the first valid entry: an offset below moviStart is taken as relative to
            // the movi fourcc at moviStart - 4, e.g. moviStart 2048 and offset 4 point to the
            // chunk at 2048.
            if (base < 0) base = offset < moviStart ? moviStart - 4 : 0;
            Stream s = streams.get(stream);
            boolean key = (le32(all, o + 4) & 0x10) != 0;
            if (s.video && key) keyIndex.add(new long[] {base + offset, counts[stream] * s.scale, stream});
            if (s.video) counts[stream]++;
        }
        indexed = !keyIndex.isEmpty();
    }

    /**
     * Chunk ids begin with two ASCII digits, e.g. "01wb" gives stream 1.
     */
    private static int streamOf(byte[] b, int o) {
        int d0 = b[o] - '0', d1 = b[o + 1] - '0';
        if (d0 < 0 || d0 > 9 || d1 < 0 || d1 > 9) return -1; // not a chunk fourcc (JUNK, LIST, ...)
        return d0 * 10 + d1;
    }

    @Override
    public List<Track> tracks() { return tracks; }

    @Override
    public boolean read(Packet p) throws IOException {
        while (range < moviRanges.size()) {
            long[] mr = moviRanges.get(range);
            // Fewer than 8 bytes left means no further chunk header fits, so move on to the next
            // range and seek to its first chunk.
            if (in.position() + 8 > mr[1]) {
                range++;
                if (range < moviRanges.size()) in.seek(moviRanges.get(range)[0]);
                continue;
            }
            byte[] id = in.readBytes(4);
            long size = le32(in);
            long body = in.position();
            String cid = fourcc(id);
            // Enters the list by skipping only its form type, so the chunks inside rec lists are
            // read as if flat.
            if (cid.equals("LIST")) { // rec lists and embedded lists
                in.seek(body + 4);
                continue;
            }
            int stream = streamOf(id, 0);
            if (stream < 0 || stream >= streams.size() || size == 0 || size > Integer.MAX_VALUE - 16) {
                // An empty video chunk is a dropped frame, so it still advances units to keep
                // later pts on time.
                if (size == 0 && stream >= 0 && stream < streams.size() && streams.get(stream).video) {
                    streams.get(stream).units++;
                }
                in.seek(body + size + (size & 1));
                continue;
            }
            Stream s = streams.get(stream);
            int n = (int) size;
            // The whole chunk is read and the position moved past its padding before any
            // conversion, so the next call starts at the next chunk header.
            in.readFully(p.ensure(n), 0, n);
            in.seek(body + size + (size & 1));
            p.size = n;
            p.track = s.number;
            p.duration = 0;
            p.discardNs = 0;

            if (s.video) {
                p.pts = s.units * s.scale;
                p.dts = p.pts;
                // Key detection scans the raw start codes, so it runs before the Annex B
                // conversion rewrites the payload.
                p.key = isKey(s, p);
                if (s.codec == com.ixrolio.velocityprime.model.Codec.H264) {
                    // convert also records any SPS/PPS in s.found; the payload is replaced only
                    // when it returns bytes.
                    byte[] units = com.ixrolio.velocityprime.codec.h264.AnnexB.convert(p.data, 0, n, s.found);
                    if (units.length > 0) {
                        System.arraycopy(units, 0, p.ensure(units.length), 0, units.length);
                        p.size = units.length;
                    }
                }
                s.units++;
            } else {
                if (s.codec == com.ixrolio.velocityprime.model.Codec.AAC) stripAdts(s, p);
                p.pts = s.units * s.scale;
                p.dts = p.pts;
                p.key = true;
                // Counts samples from the raw chunk size n, e.g. sampleSize 4 and a 4096-byte
                // chunk add 1024 units; without a sample size each chunk adds one.
                long frames = s.sampleSize > 0 ? Math.max(1, n / s.sampleSize) : 1;
                s.units += frames;
            }
            return true;
        }
        return false;
    }

    /**
     * Non-H.264 frames always count as key; H.264 decides by the first slice start code found,
     * type 5 (IDR) or type 1, and is false when neither appears.
     */
    private static boolean isKey(Stream s, Packet p) {
        if (s.codec != com.ixrolio.velocityprime.model.Codec.H264) return true;
        byte[] d = p.data;
        for (int i = 0; i + 4 < p.size; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                int type = d[i + 3] & 0x1F;
                if (type == 5) return true;
                if (type == 1) return false;
            }
        }
        return false;
    }

    /** Strip an ADTS header in place; derives the AudioSpecificConfig when none is known yet. */
    private static void stripAdts(Stream s, Packet p) {
        byte[] d = p.data;
        // Requires the 12-bit sync word with the layer bits zero; the header is 7 bytes when
        // protection is absent, otherwise 9 with the CRC.
        if (p.size < 7 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xF6) != 0xF0) return; // not ADTS
        int header = (d[1] & 1) != 0 ? 7 : 9;
        if (s.config.length < 2) {
            // ADTS stores object type minus one; e.g. AAC-LC, index 4 (44100 Hz), stereo gives
            // profile 2, rate 4, ch 2 and the bytes 0x12 0x10.
            int profile = ((d[2] >> 6) & 0x3) + 1;
            int rate = (d[2] >> 2) & 0xF;
            int ch = (((d[2] & 1) << 2) | ((d[3] >> 6) & 0x3));
            s.config = new byte[] {
                (byte) ((profile << 3) | (rate >> 1)),
                (byte) (((rate & 1) << 7) | (ch << 3))
            };
        }
        // Moves the payload to the front of the same buffer.
        System.arraycopy(d, header, d, 0, p.size - header);
        p.size -= header;
    }

    /** Build a key-frame index by scanning the movi lists (when idx1 gave no key frames). */
    private void buildIndex() throws IOException {
        // Set first so a scan that finds no key frames is not repeated; range and position are put
        // back afterwards.
        indexed = true;
        long here = in.position();
        int savedRange = range;
        long[] units = new long[streams.size()];
        for (int r = 0; r < moviRanges.size(); r++) {
            in.seek(moviRanges.get(r)[0]);
            long end = moviRanges.get(r)[1];
            while (in.position() + 8 <= end) {
                long at = in.position();
                byte[] id = in.readBytes(4);
                long size = le32(in);
                if (fourcc(id).equals("LIST")) { in.skip(4); continue; }
                int stream = streamOf(id, 0);
                // A zero-length video chunk is a dropped frame, which still takes its time slot.
                if (size == 0 && stream >= 0 && stream < streams.size() && streams.get(stream).video) units[stream]++;
                if (stream >= 0 && stream < streams.size() && streams.get(stream).video && size > 0) {
                    Stream s = streams.get(stream);
                    boolean key = s.codec != com.ixrolio.velocityprime.model.Codec.H264;
                    if (!key) {
                        // Only the first 4096 bytes are probed, which is enough when the slice
                        // start code comes early.
                        byte[] head = in.readBytes((int) Math.min(size, 4096));
                        Packet probe = new Packet();
                        System.arraycopy(head, 0, probe.ensure(head.length), 0, head.length);
                        probe.size = head.length;
                        key = isKey(s, probe);
                    }
                    // at is the chunk header offset, the same kind of offset idx1 entries give, so
                    // seekTo can seek straight to it.
                    if (key) keyIndex.add(new long[] {at, units[stream] * s.scale, stream});
                    units[stream]++;
                }
                // Jumps from the header offset, so it is right whether or not the probe read part
                // of the body.
                in.seek(at + 8 + size + (size & 1));
            }
        }
        range = savedRange;
        in.seek(here);
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek()) return false;
        if (!indexed) buildIndex();
        Stream video = null;
        for (Stream s : streams) if (s.video) { video = s; break; }
        if (video == null || keyIndex.isEmpty()) return false;
        long[] best = null;
        for (long[] e : keyIndex) {
            if (e[2] != video.number) continue;
            if ((double) e[1] / video.rate > seconds && best != null) break;
            best = e;
        }
        if (best == null) return false;
        double t = (double) best[1] / video.rate;
        for (Stream s : streams) {
            // Audio units come from the key frame's time, e.g. t = 2.0 at rate 44100, scale 1
            // gives 88200.
            if (s.video) s.units = best[1] / s.scale;
            else s.units = Math.round(t * s.rate / s.scale);
        }
        range = 0;
        // Chooses the last range whose first chunk is no more than 8 bytes past the target offset.
        for (int i = 0; i < moviRanges.size(); i++)
            if (best[0] >= moviRanges.get(i)[0] - 8) range = i;
        in.seek(best[0]);
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private static String fourcc(byte[] b) { return fourcc(b, 0); }
    private static String fourcc(byte[] b, int at) { return new String(b, at, 4, StandardCharsets.ISO_8859_1); }
    /**
     * Little-endian readers; le32 returns the unsigned value in a long.
     */
    private static long le32(MediaInput in) throws IOException { byte[] b = in.readBytes(4); return le32(b, 0); }
    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8) | ((b[at + 2] & 0xFFL) << 16) | ((b[at + 3] & 0xFFL) << 24);
    }
    private static int le16(byte[] b, int at) { return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8); }

    /** AAC sample-rate table index -> Hz (0 when out of range). */
    static int aacRate(int index) { return index < AAC_RATES.length ? AAC_RATES[index] : 0; }
}
