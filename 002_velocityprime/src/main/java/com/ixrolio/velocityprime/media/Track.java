package com.ixrolio.velocityprime.media;

import com.ixrolio.velocityprime.model.Codec;

/**
 * A media stream discovered by a demuxer. {@code config} holds the codec-private
 * data a decoder is opened with, and {@code mp4Entry} the matching sample-description
 * entry for muxers.
 */
public record Track(int id, Codec codec, String codecTag, long timescale, long durationTicks,
                    int width, int height, int sampleRate, int channels,
                    byte[] config, byte[] mp4Entry, int codecDelay, String language) {

    public boolean isVideo() {
        // Without a codec, a positive width counts as video.
        return codec != null ? codec.isVideo() : width > 0;
    }

    public boolean isAudio() {
        // Everything that is not video counts as audio, including a null codec with zero width.
        return !isVideo();
    }

    public double durationSeconds() {
        // A negative tick count means unknown and maps to -1. For example, 180000 ticks at
        // timescale 90000 is 2.0 s.
        return durationTicks < 0 ? -1.0 : durationTicks / (double) timescale;
    }

    /**
     * The config and mp4Entry arrays are shared with the new record, not copied.
     */
    public Track withDuration(long ticks) {
        return new Track(id, codec, codecTag, timescale, ticks, width, height,
            sampleRate, channels, config, mp4Entry, codecDelay, language);
    }

    public Track withId(int newId) {
        return new Track(newId, codec, codecTag, timescale, durationTicks, width, height,
            sampleRate, channels, config, mp4Entry, codecDelay, language);
    }

}
