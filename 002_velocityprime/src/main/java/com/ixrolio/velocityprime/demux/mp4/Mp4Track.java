/*
 * Turns one MP4 trak box into a Track plus flat per-sample tables. parse reads the track header,
 * media header, handler and first sample description to build the Track and an edit-list shift,
 * then parseTables expands the compact sample-table runs into one array slot per sample: file
 * offset, size, decode time, duration, composition offset and sync numbers. keyIndex turns those
 * arrays into a microsecond SeekIndex, so it needs the tables still present. releaseTables nulls
 * them, after which sampleCount reports 0. A trak lacking a required box, or whose handler is
 * neither video nor sound, yields null.
 */
package com.ixrolio.velocityprime.demux.mp4;

import com.ixrolio.velocityprime.codec.aac.AacConfig;
import com.ixrolio.velocityprime.media.ByteReader;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Mp4Track {
    int id;
    Track track;
    /**
     * Edit-list shift in media ticks, as returned by editShift.
     */
    long shift;
    long[] offsets;
    int[] sizes;
    long[] dts;
    /**
     * Per-sample composition offsets from ctts, or null when the trak has none.
     */
    int[] cto;
    int[] durations;
    /**
     * 1-based sample numbers of sync samples, keeping only values in 1..sampleCount; null means
     * every sample is a sync sample.
     */
    int[] sync;

    long defDuration, defSize, defFlags;
    /**
     * Decode time just past the last sample, which is the sum of all stts deltas.
     */
    long nextDts;

    int sampleCount() {
        return sizes == null ? 0 : sizes.length;
    }

    void releaseTables() {
        offsets = null;
        sizes = null;
        dts = null;
        cto = null;
        durations = null;
        sync = null;
    }

    SeekIndex keyIndex() {
        // With no stss every sample is an entry; otherwise entry k points at sample sync[k]-1,
        // because stss numbers are 1-based.
        int n = sync == null ? sizes.length : sync.length;
        long[] t = new long[n];
        long[] o = new long[n];
        for (int k = 0; k < n; k++) {
            int i = sync == null ? k : sync[k] - 1;
            // For example, dts 180000 at timescale 90000 gives 2000000 microseconds.
            t[k] = dts[i] * 1_000_000L / track.timescale();
            o[k] = offsets[i];
        }
        int last = sizes.length - 1;
        // The end is the byte just past the last sample in table order, or 0 when there are no
        // samples.
        long end = last >= 0 ? offsets[last] + sizes[last] : 0;
        // An unknown duration (-1) stays -1 rather than being scaled.
        return new SeekIndex(t, o, end, track.durationTicks() < 0 ? -1 : track.durationTicks() * 1_000_000L / track.timescale());
    }

    static Mp4Track parse(byte[] b, Box.Child trak, long movieTimescale) {
        Mp4Track t = new Mp4Track();
        Box.Child tkhd = Box.find(b, trak.bodyStart(), trak.bodyLength(), Box.TKHD);
        if (tkhd == null) return null;
        ByteReader r = new ByteReader(b, tkhd.bodyStart(), tkhd.bodyLength());
        // Version 1 uses 64-bit creation and modification times (16 bytes), version 0 uses 32-bit
        // ones (8 bytes), and the track id follows them.
        int v = r.u8();
        r.skip(3);
        if (v == 1) {
            r.skip(16);
        } else {
            r.skip(8);
        }
        t.id = r.s32();

        Box.Child mdhd = Box.path(b, trak, Box.MDIA, Box.MDHD);
        Box.Child hdlr = Box.path(b, trak, Box.MDIA, Box.HDLR);
        Box.Child stbl = Box.path(b, trak, Box.MDIA, Box.MINF, Box.STBL);
        if (mdhd == null || hdlr == null || stbl == null) return null;

        r = new ByteReader(b, mdhd.bodyStart(), mdhd.bodyLength());
        v = r.u8();
        r.skip(3);
        long timescale, duration;
        if (v == 1) {
            r.skip(16);
            timescale = r.u32();
            duration = r.u64();
        } else {
            r.skip(8);
            timescale = r.u32();
            duration = r.u32();
            // An all-ones 32-bit duration marks an unknown length and becomes -1.
            if (duration == 0xFFFFFFFFL) duration = -1;
        }
        int lang = r.u16();
        // Three 5-bit letters each offset by 0x60; fields 5, 14 and 7 give "eng". The values 0 and
        // 0x7FFF map to "und".
        String language = (lang == 0 || lang == 0x7FFF) ? "und"
                : "" + (char) (((lang >> 10) & 0x1F) + 0x60) + (char) (((lang >> 5) & 0x1F) + 0x60) + (char) ((lang & 0x1F) + 0x60);

        r = new ByteReader(b, hdlr.bodyStart(), hdlr.bodyLength());
        // Skips version/flags and a 4-byte field to reach the handler type.
        r.skip(8);
        int handler = r.s32();
        if (handler != Box.VIDE && handler != Box.SOUN) return null;
        // A zero duration is also treated as unknown, so parseTables can later replace it with the
        // summed sample durations.
        if (duration == 0) duration = -1;

        Box.Child stsd = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STSD);
        // The body must hold version/flags and the entry count (8 bytes) plus at least one 8-byte
        // box header; only the first sample entry is used.
        if (stsd == null || stsd.bodyLength() < 16) return null;
        Box.Child entry = Box.children(b, stsd.bodyStart() + 8, stsd.bodyLength() - 8).stream().findFirst().orElse(null);
        if (entry == null) return null;
        // raw keeps the whole entry including its own header.
        byte[] raw = Arrays.copyOfRange(b, entry.start(), entry.start() + entry.size());
        String tag = Box.name(entry.type());
        Codec codec = codecOf(tag);

        int width = 0, height = 0, rate = 0, channels = 0;
        byte[] config = new byte[0];
        int delay = 0;

        if (handler == Box.VIDE) {
            r = new ByteReader(b, entry.bodyStart(), entry.bodyLength());
            // Width and height sit 24 bytes into the visual sample entry body.
            r.skip(24);
            width = r.u16();
            height = r.u16();
            // Child boxes begin after the 78-byte fixed part of the visual entry.
            int kids = entry.bodyStart() + 78;
            int end = entry.bodyStart() + entry.bodyLength();
            for (Box.Child c : Box.children(b, kids, end - kids)) {
                if (c.type() == Box.AVCC || c.type() == Box.VPCC || c.type() == Box.AV1C || c.type() == Box.fourcc("hvcC")) {
                    // If several config boxes are present the last one wins; only its body,
                    // without header, is kept.
                    config = Arrays.copyOfRange(b, c.bodyStart(), c.bodyStart() + c.bodyLength());
                }
            }
            if (codec == null) codec = Codec.OTHER_VIDEO;
        } else {
            r = new ByteReader(b, entry.bodyStart(), entry.bodyLength());
            // The sound entry version at offset 8 decides how many extra fixed bytes come before
            // the child boxes.
            r.skip(8);
            int sv = r.u16();
            r.skip(6);
            channels = r.u16();
            r.u16();
            r.skip(4);
            // The rate is 16.16 fixed point and only the integer part is kept, so 0xAC440000 gives
            // 44100.
            rate = (int) (r.u32() >>> 16);
            // Version 1 entries carry 16 extra bytes and version 2 entries 36; Math.max keeps a
            // malformed entry from giving a negative length.
            int kids = entry.bodyStart() + 28 + (sv == 1 ? 16 : sv == 2 ? 36 : 0);
            int end = entry.bodyStart() + entry.bodyLength();
            for (Box.Child c : Box.children(b, kids, Math.max(0, end - kids))) {
                if (c.type() == Box.ESDS) {
                    // Skips the esds version/flags before the descriptors.
                    config = esdsConfig(b, c.bodyStart() + 4, c.bodyLength() - 4);
                } else if (c.type() == Box.DOPS) {
                    config = opusHeadFromDops(b, c.bodyStart(), c.bodyLength());
                    // The pre-skip is read back little-endian from bytes 10 and 11 of the rebuilt
                    // OpusHead.
                    delay = (config[10] & 0xFF) | ((config[11] & 0xFF) << 8);
                }
            }
            // Positive rate and channel values from the AAC AudioSpecificConfig override those in
            // the sample entry.
            if (codec == Codec.AAC && config.length >= 2) {
                int[] asc = AacConfig.rateAndChannels(config);
                if (asc[0] > 0) rate = asc[0];
                if (asc[1] > 0) channels = asc[1];
            }
            // With no rate from the entry or config, the media timescale is used.
            if (rate == 0) rate = (int) timescale;
            if (codec == null) codec = Codec.OTHER_AUDIO;
        }

        t.shift = editShift(b, trak, timescale, movieTimescale);
        t.track = new Track(t.id, codec, tag, timescale, duration, width, height, rate, channels, config, raw, delay, language);
        // Must run after the Track exists, since parseTables may replace its unknown duration; if
        // tables are missing the track is still returned with sampleCount 0.
        parseTables(t, b, stbl);
        return t;
    }

    /**
     * Empty edits (media time -1) add their duration, converted from movie to media timescale, to
     * a delay; the first non-empty edit returns that delay minus its media time. For example, an
     * empty 1000-tick edit at movie timescale 1000 with media timescale 48000, then an edit at
     * media 0, gives 48000; a lone edit at media 1024 gives -1024. With only empty edits, the
     * whole delay is returned.
     */
    private static long editShift(byte[] b, Box.Child trak, long timescale, long movieTimescale) {
        Box.Child elst = Box.path(b, trak, Box.EDTS, Box.ELST);
        if (elst == null || movieTimescale <= 0) return 0;
        ByteReader r = new ByteReader(b, elst.bodyStart(), elst.bodyLength());
        int v = r.u8();
        r.skip(3);
        int n = r.s32();
        long delay = 0;
        for (int i = 0; i < n; i++) {
            long dur = v == 1 ? r.u64() : r.u32();
            // In version 0 the media time is read signed so -1 shows as -1; the 0xFFFFFFFF check
            // below also covers it.
            long media = v == 1 ? r.u64() : r.s32();
            // Skips the media rate.
            r.u32();
            if (media != -1 && !(v == 0 && media == 0xFFFFFFFFL)) return delay - media;
            delay += dur * timescale / movieTimescale;
        }
        return delay;
    }

    /**
     * Unknown tags give null, and parse then substitutes OTHER_VIDEO or OTHER_AUDIO according to
     * the handler.
     */
    static Codec codecOf(String tag) {
        return switch (tag) {
            case "avc1", "avc3" -> Codec.H264;
            case "hvc1", "hev1", "mp4v", "vp08" -> Codec.OTHER_VIDEO;
            case "vp09" -> Codec.VP9;
            case "av01" -> Codec.AV1;
            case "mp4a" -> Codec.AAC;
            case ".mp3", "ac-3", "ec-3", "fLaC" -> Codec.OTHER_AUDIO;
            case "Opus" -> Codec.OPUS;
            default -> null;
        };
    }

    /**
     * An MPEG-4 descriptor length uses up to 4 bytes of 7 bits each, with the high bit meaning
     * more follow; 0x80 0x80 0x80 0x22 gives 34.
     */
    private static int descLen(ByteReader r) {
        int len = 0;
        for (int i = 0; i < 4; i++) {
            int x = r.u8();
            len = (len << 7) | (x & 0x7F);
            if ((x & 0x80) == 0) break;
        }
        return len;
    }

    /**
     * Follows the ES descriptor (tag 3) into the decoder config descriptor (tag 4) and returns the
     * body of the first tag 5 descriptor; any other layout returns an empty array.
     */
    static byte[] esdsConfig(byte[] b, int off, int len) {
        ByteReader r = new ByteReader(b, off, len);
        try {
            if (r.u8() != 3) return new byte[0];
            descLen(r);
            r.u16();
            // Flag 0x80 adds a 2-byte dependent id, 0x40 a length-prefixed URL, and 0x20 another
            // 2-byte id.
            int flags = r.u8();
            if ((flags & 0x80) != 0) r.u16();
            if ((flags & 0x40) != 0) r.skip(r.u8());
            if ((flags & 0x20) != 0) r.u16();
            if (r.u8() != 4) return new byte[0];
            descLen(r);
            // Skips the 13 fixed bytes of the decoder config (object type, stream type, buffer
            // size, two bit rates).
            r.skip(13);
            while (r.remaining() > 2) {
                int tag = r.u8();
                int l = descLen(r);
                if (tag == 5) return r.bytes(l);
                r.skip(l);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return new byte[0];
    }

    /**
     * Rebuilds a 19-byte OpusHead header plus channel mapping from the big-endian dOps fields,
     * rewriting the numbers little-endian.
     */
    static byte[] opusHeadFromDops(byte[] b, int off, int len) {
        ByteReader r = new ByteReader(b, off, len);
        r.u8();
        int ch = r.u8();
        int preskip = r.u16();
        long rate = r.u32();
        int gain = r.u16();
        int family = r.u8();
        // A non-zero mapping family adds stream count, coupled count and one byte per channel, so
        // 2+ch bytes, clipped to what remains.
        byte[] map = family == 0 ? new byte[0] : r.bytes(Math.min(r.remaining(), 2 + ch));
        byte[] o = new byte[19 + map.length];
        byte[] magic = "OpusHead".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, o, 0, 8);
        o[8] = 1;
        o[9] = (byte) ch;
        o[10] = (byte) preskip;
        o[11] = (byte) (preskip >> 8);
        o[12] = (byte) rate;
        o[13] = (byte) (rate >> 8);
        o[14] = (byte) (rate >> 16);
        o[15] = (byte) (rate >> 24);
        o[16] = (byte) gain;
        o[17] = (byte) (gain >> 8);
        o[18] = (byte) family;
        System.arraycopy(map, 0, o, 19, map.length);
        return o;
    }

    private static void parseTables(Mp4Track t, byte[] b, Box.Child stbl) {
        Box.Child stts = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STTS);
        Box.Child stsz = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STSZ);
        Box.Child stz2 = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STZ2);
        Box.Child stsc = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STSC);
        Box.Child stco = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STCO);
        Box.Child co64 = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.CO64);
        // If any required box is missing, or a count below is invalid, the method returns early
        // and leaves the track's tables null.
        if (stts == null || (stsz == null && stz2 == null) || stsc == null || (stco == null && co64 == null)) return;

        int n;
        int[] sizes;
        if (stsz != null) {
            ByteReader r = new ByteReader(b, stsz.bodyStart() + 4, stsz.bodyLength() - 4);
            int fixed = r.s32();
            n = r.s32();
            // Both counts are checked against the box's bytes before allocating, so a corrupt
            // count cannot request a huge array.
            if (n < 0 || (fixed == 0 && n > r.remaining() / 4)) return;
            sizes = new int[n];
            if (fixed != 0) {
                Arrays.fill(sizes, fixed);
            } else {
                for (int i = 0; i < n; i++) sizes[i] = r.s32();
            }
        } else {
            ByteReader r = new ByteReader(b, stz2.bodyStart() + 4, stz2.bodyLength() - 4);
            r.skip(3);
            int field = r.u8();
            n = r.s32();
            // 4-bit sizes pack two per byte, so 5 samples need 3 bytes.
            long need = field == 4 ? (n + 1L) / 2 : field == 8 ? (long) n : 2L * n;
            if (n < 0 || need > r.remaining()) return;
            sizes = new int[n];
            for (int i = 0; i < n; i++) {
                if (field == 4) {
                    // Reads straight from the buffer at the reader position without advancing it;
                    // the high nibble holds the earlier sample.
                    int x = r.b[r.p + i / 2] & 0xFF;
                    sizes[i] = (i & 1) == 0 ? x >> 4 : x & 0xF;
                } else if (field == 8) {
                    sizes[i] = r.u8();
                } else {
                    sizes[i] = r.u16();
                }
            }
        }
        if (n == 0) return;

        long[] chunks;
        if (stco != null) {
            ByteReader r = new ByteReader(b, stco.bodyStart() + 4, stco.bodyLength() - 4);
            int cn = r.s32();
            if (cn < 0 || cn > r.remaining() / 4) return;
            chunks = new long[cn];
            for (int i = 0; i < chunks.length; i++) chunks[i] = r.u32();
        } else {
            ByteReader r = new ByteReader(b, co64.bodyStart() + 4, co64.bodyLength() - 4);
            int cn = r.s32();
            if (cn < 0 || cn > r.remaining() / 8) return;
            chunks = new long[cn];
            for (int i = 0; i < chunks.length; i++) chunks[i] = r.u64();
        }
        long[] offsets = new long[n];
        ByteReader sc = new ByteReader(b, stsc.bodyStart() + 4, stsc.bodyLength() - 4);
        int entries = sc.s32();
        if (entries < 0 || entries > sc.remaining() / 12) return;
        int[] first = new int[entries], per = new int[entries];
        for (int i = 0; i < entries; i++) {
            first[i] = sc.s32();
            per[i] = sc.s32();
            sc.u32();
        }
        int s = 0;
        // Entry e covers 1-based chunks from first[e] up to the chunk before first[e+1], and the
        // last entry runs to the final chunk; samples in a chunk sit back to back. With first
        // {1,3}, per {2,1} and 4 chunks, chunks 0 and 1 hold two samples each and chunks 2 and 3
        // one each. Samples never reached keep offset 0.
        for (int e = 0; e < entries && s < n; e++) {
            // Math.max keeps a first-chunk value of 0 from giving a negative index.
            int startChunk = Math.max(0, first[e] - 1);
            int endChunk = e + 1 < entries ? first[e + 1] - 1 : chunks.length;
            for (int c = startChunk; c < endChunk && c < chunks.length && s < n; c++) {
                long off = chunks[c];
                for (int k = 0; k < per[e] && s < n; k++, s++) {
                    offsets[s] = off;
                    off += sizes[s];
                }
            }
        }

        long[] dts = new long[n];
        int[] durs = new int[n];
        ByteReader r = new ByteReader(b, stts.bodyStart() + 4, stts.bodyLength() - 4);
        int ne = r.s32();
        long time = 0;
        s = 0;
        // Each stts entry is a run of samples sharing one delta; a run (3, 1024) gives dts 0,
        // 1024, 2048 and leaves time at 3072.
        for (int e = 0; e < ne && s < n; e++) {
            int cnt = r.s32();
            int delta = r.s32();
            for (int k = 0; k < cnt && s < n; k++, s++) {
                dts[s] = time;
                durs[s] = delta;
                time += delta;
            }
        }
        Box.Child ctts = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.CTTS);
        int[] cto = null;
        if (ctts != null) {
            cto = new int[n];
            r = new ByteReader(b, ctts.bodyStart() + 4, ctts.bodyLength() - 4);
            ne = r.s32();
            s = 0;
            for (int e = 0; e < ne && s < n; e++) {
                int cnt = r.s32();
                int off = r.s32();
                // Samples past the last ctts run keep offset 0.
                for (int k = 0; k < cnt && s < n; k++) cto[s++] = off;
            }
        }
        Box.Child stss = Box.find(b, stbl.bodyStart(), stbl.bodyLength(), Box.STSS);
        int[] sync = null;
        if (stss != null) {
            r = new ByteReader(b, stss.bodyStart() + 4, stss.bodyLength() - 4);
            int sn = r.s32();
            if (sn < 0 || sn > r.remaining() / 4) return;
            sync = new int[sn];
            int kept = 0;
            for (int i = 0; i < sn; i++) {
                int x = r.s32();
                if (x >= 1 && x <= n) sync[kept++] = x;
            }
            // Out-of-range sample numbers were dropped, so the array is trimmed to those kept.
            if (kept < sn) sync = Arrays.copyOf(sync, kept);
        }
        t.offsets = offsets;
        t.sizes = sizes;
        t.dts = dts;
        t.durations = durs;
        t.cto = cto;
        t.sync = sync;
        t.nextDts = time;
        // An unknown media duration is replaced by the summed stts deltas.
        if (t.track.durationTicks() < 0) t.track = t.track.withDuration(time);
    }
}
