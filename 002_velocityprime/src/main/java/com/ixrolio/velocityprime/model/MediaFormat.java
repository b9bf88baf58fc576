package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.internal.Json;

import java.util.LinkedHashMap;

/**
 * One playable rendition of a video: where to fetch it, what codecs it carries, and the geometry it
 * was encoded at.
 *
 * <p>Formats split along two axes:
 *
 * <ul>
 *   <li>{@link Protocol} — a direct HTTPS stream or an HLS playlist.
 *   <li>{@link #videoCodec()} / {@link #audioCodec()} — muxed (video and audio in one file),
 *       video-only, or audio-only.
 * </ul>
 *
 * <p>Range fields ({@code initStart}, {@code indexStart}) and {@code hlsProgram} are negative when
 * unknown; {@code loudnessDb} is {@code NaN} when unknown.
 *
 * @param itag YouTube's stream identifier.
 * @param url  the stream URL.
 */
public record MediaFormat(
        int itag,
        Protocol protocol,
        String url,
        String mimeType,
        String container,
        Codec videoCodec,
        Codec audioCodec,
        String codecs,
        int width,
        int height,
        double fps,
        long bitrate,
        long averageBitrate,
        long contentLength,
        long durationMs,
        String qualityLabel,
        boolean hdr,
        int sampleRate,
        int channels,
        String audioTrackId,
        String audioTrackName,
        boolean defaultAudio,
        boolean drc,
        double loudnessDb,
        int hlsProgram,
        String client,
        String userAgent,
        long expiresAt,
        long initStart,
        long initEnd,
        long indexStart,
        long indexEnd
) implements Json.JsonWritable {

    public enum Protocol { HTTPS, HLS }

    /** Has a video track. */
    public boolean hasVideo() {
        return videoCodec != null;
    }

    /** Has an audio track. */
    public boolean hasAudio() {
        return audioCodec != null;
    }

    /** Carries both tracks. */
    public boolean isMuxed() {
        return hasVideo() && hasAudio();
    }

    /** The index byte range is known. */
    public boolean hasIndexRange() {
        // Both bounds must be set and the end must not come before the start. A negative start
        // means the range is unknown.
        return indexStart >= 0 && indexEnd >= indexStart;
    }

    public boolean isHls() {
        return protocol == Protocol.HLS;
    }

    /** True when this format's URL has expired or is within {@code marginSeconds} of expiring. */
    public boolean isExpired(long marginSeconds) {
        // expiresAt is in epoch seconds, and zero or negative means unknown, which never counts as
        // expired. For example, with expiresAt 1000, a margin of 30 and a current time of 971, the
        // sum is 1001, so the format counts as expired.
        return expiresAt > 0 && System.currentTimeMillis() / 1000 + marginSeconds >= expiresAt;
    }

    /** Human-readable one-liner: quality, codecs, bitrate and container. */
    public String describe() {
        var b = new StringBuilder();
        if (hasVideo()) {
            // When there is no label, the height is used instead: 720 becomes "720p".
            b.append(qualityLabel != null ? qualityLabel : height + "p").append(' ').append(videoCodec);
        }
        if (hasAudio()) {
            if (b.length() > 0) b.append(" + ");
            b.append(audioCodec);
            if (sampleRate > 0) b.append(' ').append(sampleRate).append(" Hz");
            if (audioTrackName != null) b.append(" [").append(audioTrackName).append(']');
            if (drc) b.append(" (stable volume)");
        }
        // The average bitrate is preferred and the peak is the fallback. For example, 2_500_000
        // prints as "2.5 Mbps" and 128_000 prints as "128 kbps".
        long br = averageBitrate > 0 ? averageBitrate : bitrate;
        if (br > 0) {
            b.append(' ');
            if (br >= 1_000_000) b.append(String.format("%.1f Mbps", br / 1e6));
            else b.append(br / 1000).append(" kbps");
        }
        b.append(' ').append(container);
        if (isHls()) b.append(" (HLS)");
        return b.toString();
    }

    @Override
    public Object toJson() {
        var m = new LinkedHashMap<String, Object>();
        m.put("itag", itag);
        m.put("protocol", protocol.name());
        m.put("mimeType", mimeType);
        m.put("container", container);
        m.put("videoCodec", videoCodec == null ? null : videoCodec.name());
        m.put("audioCodec", audioCodec == null ? null : audioCodec.name());
        m.put("codecs", codecs);
        // Track-specific keys are written only when that track exists, so an audio-only format has
        // no width or height keys.
        if (hasVideo()) {
            m.put("width", width);
            m.put("height", height);
            m.put("fps", fps);
            m.put("qualityLabel", qualityLabel);
            m.put("hdr", hdr);
        }
        if (hasAudio()) {
            m.put("sampleRate", sampleRate);
            m.put("channels", channels);
            m.put("audioTrackId", audioTrackId);
            m.put("audioTrackName", audioTrackName);
            m.put("defaultAudio", defaultAudio);
            m.put("drc", drc);
        }
        m.put("bitrate", bitrate);
        m.put("averageBitrate", averageBitrate);
        m.put("contentLength", contentLength);
        m.put("durationMs", durationMs);
        // Unknown values (NaN or negative sentinels) are left out of the JSON rather than written.
        if (!Double.isNaN(loudnessDb)) m.put("loudnessDb", loudnessDb);
        if (hlsProgram >= 0) m.put("hlsProgram", hlsProgram);
        m.put("client", client);
        m.put("expiresAt", expiresAt);
        // Ranges are written as "start-end", for example "0-741".
        if (initStart >= 0) m.put("initRange", initStart + "-" + initEnd);
        if (indexStart >= 0) m.put("indexRange", indexStart + "-" + indexEnd);
        m.put("url", url);
        return m;
    }
}
