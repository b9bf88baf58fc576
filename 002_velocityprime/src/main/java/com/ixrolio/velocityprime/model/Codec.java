package com.ixrolio.velocityprime.model;

import java.util.Locale;

/**
 * An audio or video codec.
 *
 * <p>A codec appears in two shapes: the codec string a stream reports
 * ({@link #fromCodecString(String)}, quirks included), and a canonical user-facing
 * name ({@link #parse(String)}). {@link #decodable()} says which codecs
 * can be opened - AV1 and HEVC are recognized but not decodable.
 */
public enum Codec {
    H264(true, "h264"), VP9(true, "vp9"), AV1(true, "av1"), HEVC(true, "hevc"), OTHER_VIDEO(true, null),
    AAC(false, "aac"), OPUS(false, "opus"), MP3(false, "mp3"), FLAC(false, "flac"), VORBIS(false, "vorbis"),
    PCM(false, "pcm"), OTHER_AUDIO(false, null);

    private final boolean video;
    private final boolean decodable;

    Codec(boolean video, String name) {
        this.video = video;
        // Only AV1 and HEVC are excluded by name. OTHER_VIDEO and OTHER_AUDIO have no name, so
        // they are never decodable.
        this.decodable = name != null && !name.equals("av1") && !name.equals("hevc");
    }

    public boolean isVideo() {
        return video;
    }

    /** Whether the demuxer/decoder set can open this codec. */
    public boolean decodable() {
        return decodable;
    }

    /** Maps a codec string ({@code avc1.640028}, {@code mp4a.40.2}, {@code opus}) to a codec, {@code null} if unrecognized. */
    public static Codec fromCodecString(String codec) {
        if (codec == null) return null;
        // Matching ignores surrounding whitespace and case.
        String c = codec.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("avc") || c.startsWith("h264")) return H264;
        if (c.startsWith("vp9") || c.startsWith("vp09")) return VP9;
        if (c.startsWith("av01") || c.startsWith("av1")) return AV1;
        // The MP3, FLAC and Opus tags must be tested before the general mp4a prefix below. Otherwise
        // mp4a.6b, mp4a.40.34 and mp4a.ad would map to AAC.
        if (c.equals("mp4a.6b") || c.equals("mp4a.69") || c.equals("mp4a.40.34") || c.equals("mp3")) return MP3;
        if (c.equals("flac")) return FLAC;
        if (c.equals("mp4a.ad")) return OPUS;
        if (c.startsWith("vorbis")) return VORBIS;
        if (c.startsWith("mp4a") || c.equals("aac")) return AAC;
        if (c.startsWith("opus")) return OPUS;
        if (c.startsWith("hev") || c.startsWith("hvc") || c.equals("h265")) return HEVC;
        if (c.startsWith("mp4v") || c.startsWith("vp8")) return OTHER_VIDEO;
        if (c.startsWith("ec-3") || c.startsWith("ac-3") || c.startsWith("dtse")) return OTHER_AUDIO;
        return null;
    }

    /** Resolves a user-facing codec name to the canonical codec. */
    public static Codec parse(String name) {
        // Only these five codecs have user-facing names. Any other name, HEVC included, throws.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "h264", "avc", "avc1", "x264" -> H264;
            case "vp9", "vp09" -> VP9;
            case "av1", "av01" -> AV1;
            case "aac", "m4a", "mp4a" -> AAC;
            case "opus" -> OPUS;
            default -> throw new IllegalArgumentException("Unknown codec: " + name + " (use h264, vp9, av1, aac or opus)");
        };
    }
}
