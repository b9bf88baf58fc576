package com.ixrolio.velocityprime.demux.flv;

import com.ixrolio.velocityprime.codec.pcm.PcmFormat;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native FLV demuxer. Tags are walked sequentially, each carrying its own size and timestamp; a keyframe index is built lazily on the first seek.
 * Carries AAC, MP3 and PCM audio, H.264/AVC and HEVC video, and AV1/VP9 via enhanced-FLV fourcc headers.
 * <p>
 * Timestamps are FLV's own millisecond ticks (timescale 1000). Each video packet gets {@code pts = ts + cts} and {@code dts = ts}.
 * </p>
 */
public final class FlvDemuxer implements Demuxer {

    /**
     * Track ids double as readTag's return codes and Packet.track.
     */
    private static final int VIDEO = 1, AUDIO = 2;

    /**
     * The FLV 2-bit sound-rate index.
     */
    private static final int[] RATES = {5512, 11025, 22050, 44100};

    private final MediaInput in;
    private final long dataStart;
    private final List<Track> tracks = new ArrayList<>();
    /** Seek points, {tagOffset, timestamp ms} pairs, built lazily on the first seek. */
    private final List<long[]> keyframes = new ArrayList<>();
    private boolean indexed;

    private Codec videoCodec;
    private byte[] videoConfig;
    private int width, height;
    private Codec audioCodec;
    private byte[] audioConfig;
    private int audioRate, audioChannels;

    public FlvDemuxer(MediaInput in) throws IOException {
        this.in = in;
        byte[] h = in.readBytes(9);
        if (h[0] != 'F' || h[1] != 'L' || h[2] != 'V') throw new IOException("Not an FLV file");
        // Flags byte: bit 2 means audio present, bit 0 means video present.
        boolean hasAudio = (h[4] & 0x04) != 0, hasVideo = (h[4] & 0x01) != 0;

        // The header length is DataOffset. The first tag follows it and the 4-byte
        // PreviousTagSize0.
        long headerSize = ((h[5] & 0xFFL) << 24) | ((h[6] & 0xFF) << 16) | ((h[7] & 0xFF) << 8) | (h[8] & 0xFF);
        dataStart = headerSize + 4;

        // Bounded probe from the start for one config per track plus a duration fallback.
        in.seek(dataStart);
        long lastMs = probe(hasVideo, hasAudio);

        long duration = lengthMs(lastMs); // the duration from the trailer, falling back to the in-band maximum

        if (videoCodec != null)
            tracks.add(new Track(VIDEO, videoCodec, "flv", 1000, duration, width, height, 0, 0, videoConfig, null, 0, "und"));
        if (audioCodec != null)
            tracks.add(new Track(AUDIO, audioCodec, "flv", 1000, duration, 0, 0, audioRate, audioChannels, audioConfig, null, 0, "und"));
        if (tracks.isEmpty()) throw new IOException("FLV file with no audio or video Prime can play");
        in.seek(dataStart);
    }

    /** Reads tags from the current position until every present track has produced a config, returning the highest timestamp (ms) seen. */
    private long probe(boolean hasVideo, boolean hasAudio) throws IOException {
        Packet p = new Packet();
        long last = 0;
        // The 400-tag cap bounds the probe when a flagged track never appears.
        for (int i = 0; i < 400 && in.hasMore(); i++) {
            int kind = readTag(p, true);
            if (kind < 0) break;
            last = Math.max(last, p.dts);
            // Only H.264/HEVC video and AAC audio need a sequence header before their track counts
            // as known.
            boolean v = !hasVideo || (videoCodec != null && (videoCodec != Codec.H264 && videoCodec != Codec.HEVC || videoConfig != null));
            boolean a = !hasAudio || (audioCodec != null && (audioCodec != Codec.AAC || audioConfig != null));
            // i > 4 means at least six tags are read before stopping early.
            if (v && a && i > 4) break; // everything known, and a few tags in
        }
        return last;
    }

    /**
     * The duration (ms) from the timestamp of the final tag, located through the trailing PreviousTagSize;
     * falls back to the in-band maximum if the trailer is absent or implausible.
     */
    private long lengthMs(long fallback) {
        try {
            long len = in.length();
            // 15 bytes is the minimum: an 11-byte tag header plus the 4-byte trailer. A fallback
            // of 0 becomes -1, meaning unknown.
            if (len < 15 || !in.canSeek()) return fallback > 0 ? fallback : -1;
            in.seek(len - 4);
            long prev = in.u32();
            // The trailer must cover at least a tag header and lie inside the file.
            if (prev < 11 || prev > len) return fallback > 0 ? fallback : -1;
            in.seek(len - 4 - prev);
            byte[] t = in.readBytes(8);
            if (t[0] != 8 && t[0] != 9 && t[0] != 18) return fallback > 0 ? fallback : -1; // trailer doesn't align to a tag header
            // 24-bit timestamp with the extended byte as bits 24 to 31. For example, 00 01 00 with
            // extension 01 gives 256 + 16777216 ms.
            return ((t[4] & 0xFFL) << 16) | ((t[5] & 0xFF) << 8) | (t[6] & 0xFF) | ((long) (t[7] & 0xFF) << 24);
        } catch (IOException e) {
            return fallback > 0 ? fallback : -1;
        }
    }

    @Override
    public List<Track> tracks() {
        return tracks;
    }

    @Override
    public boolean read(Packet p) throws IOException {
        while (in.hasMore()) {
            int kind = readTag(p, false);
            if (kind < 0) return false; // EOF/truncation
            if (kind > 0) return true; // a media packet
        }
        return false;
    }

    /**
     * Reads one tag. For media tags, records decoder config and (unless {@code probing}) emits the payload into {@code p}; returns {@code 1}=video,
     * {@code 2}=audio for an emitted packet, {@code 0} for a config/ignored tag, <b>{@code -1}</b> at EOF. Always ends seeked past the tag data.
     */
    private int readTag(Packet p, boolean probing) throws IOException {
        byte[] h;
        try {
            h = in.readBytes(11);
        } catch (IOException end) {
            return -1;
        }
        // Low 5 bits are the tag type: 8 audio, 9 video, 18 script data.
        int type = h[0] & 0x1F;
        int size = ((h[1] & 0xFF) << 16) | ((h[2] & 0xFF) << 8) | (h[3] & 0xFF);
        long ts = ((h[4] & 0xFFL) << 16) | ((h[5] & 0xFF) << 8) | (h[6] & 0xFF) | ((long) (h[7] & 0xFF) << 24);
        // next is fixed from the declared size before the body is parsed, so ignored or short tags
        // are still skipped exactly.
        long next = in.position() + size + 4; // PreviousTagSize trails the data
        int result = 0;
        if (size > 0 && (type == 8 || type == 9)) {
            byte[] b;
            try {
                b = in.readBytes(size);
            } catch (IOException end) {
                return -1; // body cut short at EOF
            }
            result = type == 9 ? video(b, ts, p, probing) : audio(b, ts, p, probing);
        }
        in.seek(next);
        // This is also the only place an emitted packet's dts is set, so it must stay after
        // video()/audio().
        p.dts = ts; // last timestamp seen (the probe's duration fallback)
        return result;
    }

    private int video(byte[] b, long ts, Packet p, boolean probing) {
        // Frame type, bits 4 to 6, in both legacy and enhanced headers.
        int frameType = (b[0] >> 4) & 7, cts;
        Codec c;
        int at, packetType;
        if ((b[0] & 0x80) != 0) { // enhanced FLV (E-RTMP v2): IsExVideoHeader, packetType in the low nibble, fourcc at [1..4]
            packetType = b[0] & 0x0F;
            if (b.length < 5) return 0;
            String fourcc = new String(b, 1, 4, StandardCharsets.US_ASCII);
            c = switch (fourcc) {
                case "hvc1" -> Codec.HEVC;
                case "avc1" -> Codec.H264;
                case "av01" -> Codec.AV1;
                case "vp09" -> Codec.VP9;
                default -> null;
            };
            cts = 0;
            at = 5;
            // Enhanced CodedFrames put the composition offset in bytes 5 to 7, so their data
            // starts at 8.
            if (packetType == 1 && (c == Codec.HEVC || c == Codec.H264)) { // AVC/HEVC CodedFrames carry a 24-bit composition offset
                if (b.length < 8) return 0;
                cts = si24(b, 5);
                at = 8;
            }
            if (packetType == 3) packetType = 1; // CodedFramesX: coded frames without a composition offset
        } else { // legacy: codec in the low nibble (7 = AVC, 12 = HEVC)
            int id = b[0] & 0x0F;
            c = id == 7 ? Codec.H264 : id == 12 ? Codec.HEVC : null;
            if (c == null || b.length < 5) return 0; // not a codec Prime decodes
            packetType = b[1] & 0xFF;
            // Legacy AVC/HEVC: byte 1 is the packet type, bytes 2 to 4 the composition offset, and
            // data starts at 5.
            cts = si24(b, 2);
            at = 5;
        }
        if (c == null) return 0; // an enhanced-FLV codec Prime doesn't support
        // The first supported codec fixes the video track. Tags in any other codec are dropped.
        if (videoCodec == null) videoCodec = c;
        if (c != videoCodec) return 0;
        if (packetType == 0) { // sequence header (decoder configuration)
            // Only the first sequence header is kept.
            if (videoConfig == null) videoConfig = Arrays.copyOfRange(b, at, b.length);
            return 0;
        }
        // Anything other than coded frames, such as a sequence end, is dropped.
        if (packetType != 1 || b.length <= at) return 0;
        // Probing reports media presence without copying the payload.
        if (probing) return VIDEO;
        int n = b.length - at;
        System.arraycopy(b, at, p.ensure(n), 0, n);
        p.size = n;
        p.track = VIDEO;
        // For example, ts 1000 with cts 66 gives pts 1066 and dts 1000.
        p.pts = ts + cts;
        p.duration = 0;
        p.key = frameType == 1;
        p.discardNs = 0;
        return VIDEO;
    }

    private int audio(byte[] b, long ts, Packet p, boolean probing) {
        // Byte 0 holds the format (4 bits), rate index (2), sample size (1) and channel type (1).
        int format = (b[0] >> 4) & 0xF, rateIndex = (b[0] >> 2) & 3;
        int bits = (b[0] & 2) != 0 ? 16 : 8, channels = (b[0] & 1) != 0 ? 2 : 1;
        Codec c = switch (format) {
            case 10 -> Codec.AAC;
            case 2, 14 -> Codec.MP3;
            case 0, 3 -> Codec.PCM; // 0 = platform-endian linear PCM, 3 = little-endian linear PCM
            default -> null;
        };
        if (c == null) return 0; // not decodable
        int at = 1;
        // Audio parameters come from the first decodable tag only.
        if (audioCodec == null) {
            audioCodec = c;
            audioRate = format == 14 ? 8000 : RATES[rateIndex]; // MP3-8K forces 8 kHz
            audioChannels = channels;
            if (c == Codec.PCM)
                audioConfig = new PcmFormat(PcmFormat.Encoding.INT, bits, false, false).toConfig();
            if (c == Codec.MP3) {
                audioConfig = new byte[0];
                int[] mp3 = mp3Header(b, 1); // the MP3 frame header's rate/channels override the FLV flags
                if (mp3 != null) {
                    audioRate = mp3[0];
                    audioChannels = mp3[1];
                }
            }
        }
        if (c != audioCodec) return 0;
        if (c == Codec.AAC) {
            if (b.length < 2) return 0;
            // AAC byte 1 is 0 for a sequence header. Otherwise the raw frame starts at byte 2.
            if ((b[1] & 0xFF) == 0) { // AAC sequence header (AudioSpecificConfig)
                if (audioConfig == null && b.length > 2) {
                    audioConfig = Arrays.copyOfRange(b, 2, b.length);
                    int[] ac = ascRateChannels(audioConfig); // the real rate/channels override the coarse FLV header bits
                    if (ac != null) {
                        audioRate = ac[0];
                        audioChannels = ac[1];
                    }
                }
                return 0;
            }
            at = 2;
        }
        if (b.length <= at) return 0;
        if (probing) return AUDIO;
        int n = b.length - at;
        System.arraycopy(b, at, p.ensure(n), 0, n);
        p.size = n;
        p.track = AUDIO;
        p.pts = ts;
        p.duration = 0;
        p.key = true;
        p.discardNs = 0;
        return AUDIO;
    }

    /** Signed 24-bit big-endian, FLV's compact composition-time offset. */
    private static int si24(byte[] b, int at) {
        int v = ((b[at] & 0xFF) << 16) | ((b[at + 1] & 0xFF) << 8) | (b[at + 2] & 0xFF);
        // Shifting up 8 and arithmetically back down sign-extends. For example, 0xFFFFFE becomes
        // -2.
        return (v << 8) >> 8;
    }

    private static final int[] ASC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** {@code {sampleRate, channels}} from an AAC/MP4 AudioSpecificConfig (explicit escapes not modelled), or {@code null} if too short or escaped. */
    private static int[] ascRateChannels(byte[] asc) {
        if (asc.length < 2) return null;
        // The 4-bit rate index spans the low 3 bits of byte 0 and the top bit of byte 1. For
        // example, 12 10 gives index 4 (44100 Hz) and 2 channels. Channel config 0 is treated as
        // stereo.
        int idx = ((asc[0] & 0x07) << 1) | ((asc[1] & 0xFF) >> 7), ch = (asc[1] >> 3) & 0x0F;
        if (idx >= ASC_RATES.length) return null;
        return new int[]{ASC_RATES[idx], ch == 0 ? 2 : ch};
    }

    /** {@code {sampleRate, channels}} from an MP3 frame header at {@code at}, or {@code null} if it isn't one. */
    private static int[] mp3Header(byte[] b, int at) {
        if (b.length < at + 4 || (b[at] & 0xFF) != 0xFF || (b[at + 1] & 0xE0) != 0xE0) return null;
        int version = (b[at + 1] >> 3) & 3, rateIndex = (b[at + 2] >> 2) & 3;
        if (rateIndex == 3 || version == 1) return null; // reserved rate or reserved version
        int[] base = {44100, 48000, 32000};
        // Version 3 (MPEG-1) takes the base rate, 2 (MPEG-2) halves it and 0 (MPEG-2.5) quarters
        // it. For example, index 0 with version 2 gives 22050.
        int rate = version == 3 ? base[rateIndex] : version == 2 ? base[rateIndex] / 2 : base[rateIndex] / 4;
        int mode = (b[at + 3] >> 6) & 3;
        // Mode 3 is single channel.
        return new int[]{rate, mode == 3 ? 1 : 2};
    }

    /** Builds the keyframe index once (a first pass over the tags; the input is seekable). */
    private void buildIndex() throws IOException {
        // Set first, so a failure part-way leaves the partial index and it is not rebuilt.
        indexed = true;
        long here = in.position();
        boolean video = videoCodec != null;
        in.seek(dataStart);
        while (in.hasMore()) {
            long at = in.position();
            byte[] h;
            try {
                h = in.readBytes(12); // tag header + the first video byte (frame type)
            } catch (IOException end) {
                break;
            }
            int type = h[0] & 0x1F, size = ((h[1] & 0xFF) << 16) | ((h[2] & 0xFF) << 8) | (h[3] & 0xFF);
            long ts = ((h[4] & 0xFFL) << 16) | ((h[5] & 0xFF) << 8) | (h[6] & 0xFF) | ((long) (h[7] & 0xFF) << 24);
            // Frame type 1 marks a keyframe in both legacy and enhanced video tags.
            boolean key = video ? (type == 9 && size > 0 && ((h[11] >> 4) & 7) == 1) : type == 8;
            // Video points must keep timestamps non-decreasing, and audio points must be at least
            // 500 ms apart.
            if (key && (keyframes.isEmpty() || ts >= keyframes.get(keyframes.size() - 1)[1] + (video ? 0 : 500))) // ~0.5 s audio grain
                keyframes.add(new long[]{at, ts});
            // Skip the header, the body and the trailing PreviousTagSize.
            in.seek(at + 11 + size + 4);
        }
        in.seek(here);
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek()) return false;
        if (!indexed) buildIndex();
        // For example, 2.5 s becomes target 2500 ms.
        long target = Math.round(seconds * 1000);
        long offset = dataStart;
        // The index is built in file order, so this takes the last point at or before the target.
        // If none qualifies, the offset is dataStart.
        for (long[] k : keyframes) {
            if (k[1] > target) break;
            offset = k[0];
        }
        in.seek(offset);
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
