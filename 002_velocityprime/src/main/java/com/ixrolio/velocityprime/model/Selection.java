package com.ixrolio.velocityprime.model;

/**
 * A chosen set of formats: either one track (a muxed format or a lone stream) or a separate
 * video/audio pair.
 *
 * @param video the video track to use, or {@code null} for audio-only.
 * @param audio the audio track, or {@code null}.
 */
public record Selection(MediaFormat video, MediaFormat audio) {

    public Selection {
        // At least one track is required, which is why primary() never returns null.
        if (video == null && audio == null) throw new IllegalArgumentException("empty selection");
    }

    /** Only one distinct format is selected. */
    public boolean single() {
        // This compares references: the same object in both slots counts as one format.
        return video == null || audio == null || video == audio;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public boolean hasAudio() {
        // This needs the format to actually carry an audio codec. A format without one in the
        // audio slot does not count.
        return audio != null && audio.hasAudio();
    }

    /** Either track is served from an HLS playlist. */
    public boolean isHls() {
        return (video != null && video.isHls()) || (audio != null && audio.isHls());
    }

    /** The video track, or the audio track for an audio-only selection. */
    public MediaFormat primary() {
        return video != null ? video : audio;
    }

    /** One line naming what was chosen. */
    public String describe() {
        if (video != null && audio != null && video != audio) {
            return video.describe() + "  +  " + audio.describe();
        }
        return primary().describe();
    }

    @Override
    public String toString() {
        return describe();
    }
}
