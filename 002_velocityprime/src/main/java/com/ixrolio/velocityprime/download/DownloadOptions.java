/*
 * Holds one download's settings as an immutable snapshot built through a fluent Builder. Each
 * Builder setter checks or normalises its argument and returns the same Builder, and build()
 * copies every field into a new DownloadOptions through the private constructor. The Builder
 * starts from working defaults: the current directory, a title-and-id name template, the best
 * format selector, metadata on, SRT captions and a no-op progress callback. That is why defaults()
 * already gives a complete configuration. isAudioFormat and isClip derive decisions from the
 * stored format and clip bounds.
 */
package com.ixrolio.velocityprime.download;

import com.ixrolio.velocityprime.model.FormatSelector;
import com.ixrolio.velocityprime.youtube.Captions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Immutable, fully-built download configuration.
 *
 * <p>Use {@link Builder#onProgress(Consumer)} to receive {@link DownloadProgress}
 * updates while a download runs; omit it and the callback is a no-op.</p>
 */
public final class DownloadOptions {

    /**
     * Together these two sets are the full list of names that format(String) accepts, and
     * AUDIO_FORMATS alone decides isAudioFormat.
     */
    public static final Set<String> VIDEO_FORMATS = Set.of("mp4", "mkv", "webm", "mov");
    public static final Set<String> AUDIO_FORMATS = Set.of("mp3", "m4a", "opus", "ogg", "flac", "wav", "aac");

    private final Path output;
    private final String template;
    private final FormatSelector selector;
    private final String format;
    private final double startSeconds;
    private final double endSeconds;
    private final double liveDurationSeconds;
    private final int connections;
    private final boolean overwrite;
    private final boolean metadata;
    private final String captionLanguage;
    private final Captions.Format captionFormat;
    private final Consumer<DownloadProgress> progress;

    /**
     * Copies the builder's current values, so calling build() again after more setter calls gives
     * a separate snapshot and leaves earlier instances unchanged.
     */
    private DownloadOptions(Builder b) {
        this.output = b.output;
        this.template = b.template;
        this.selector = b.selector;
        this.format = b.format;
        this.startSeconds = b.startSeconds;
        this.endSeconds = b.endSeconds;
        this.liveDurationSeconds = b.liveDurationSeconds;
        this.connections = b.connections;
        this.overwrite = b.overwrite;
        this.metadata = b.metadata;
        this.captionLanguage = b.captionLanguage;
        this.captionFormat = b.captionFormat;
        this.progress = b.progress;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DownloadOptions defaults() {
        return builder().build();
    }

    public Path output() {
        return output;
    }

    public String template() {
        return template;
    }

    public FormatSelector selector() {
        return selector;
    }

    public String format() {
        return format;
    }

    public double startSeconds() {
        return startSeconds;
    }

    public double endSeconds() {
        return endSeconds;
    }

    public double liveDurationSeconds() {
        return liveDurationSeconds;
    }

    public int connections() {
        return connections;
    }

    public boolean overwrite() {
        return overwrite;
    }

    public boolean metadata() {
        return metadata;
    }

    public String captionLanguage() {
        return captionLanguage;
    }

    public Captions.Format captionFormat() {
        return captionFormat;
    }

    public Consumer<DownloadProgress> progress() {
        return progress;
    }

    /**
     * A null format means none was requested, so this reports false. Stored formats are already
     * lowercased without dots, so ".MP3" passed to the builder counts here as "mp3".
     */
    public boolean isAudioFormat() {
        return format != null && AUDIO_FORMATS.contains(format);
    }

    /**
     * Zero in either bound means unset, because clip() clamps negatives to 0. For example, clip(0,
     * 30) is a clip, while clip(-5, 0) stores 0 and 0 and is not.
     */
    public boolean isClip() {
        return startSeconds > 0 || endSeconds > 0;
    }

    public static final class Builder {
        private Path output = Paths.get(".");
        private String template = "{title} [{id}].{ext}";
        private FormatSelector selector = FormatSelector.best();
        private String format;
        private double startSeconds;
        private double endSeconds;
        private double liveDurationSeconds;
        private int connections;
        private boolean overwrite;
        private boolean metadata = true;
        private String captionLanguage;
        private Captions.Format captionFormat = Captions.Format.SRT;
        /**
         * Starts as a no-op so progress() never returns null, even when onProgress is never
         * called.
         */
        private Consumer<DownloadProgress> progress = p -> {};

        private Builder() {
        }

        public Builder output(Path p) {
            this.output = Objects.requireNonNull(p);
            return this;
        }

        public Builder template(String t) {
            this.template = Objects.requireNonNull(t);
            return this;
        }

        public Builder selector(FormatSelector s) {
            this.selector = Objects.requireNonNull(s);
            return this;
        }

        public Builder format(String f) {
            if (f == null) {
                this.format = null;
                return this;
            }
            // Normalises the user's spelling before the membership check, so ".MKV" becomes "mkv".
            // Every dot is removed, not just a leading one.
            String x = f.toLowerCase(Locale.ROOT).replace(".", "");
            if (!VIDEO_FORMATS.contains(x) && !AUDIO_FORMATS.contains(x)) {
                throw new IllegalArgumentException("Unsupported format '" + f + "'. Use one of "
                        + VIDEO_FORMATS + " or " + AUDIO_FORMATS);
            }
            this.format = x;
            return this;
        }

        public Builder clip(double fromSeconds, double toSeconds) {
            // An end of zero or less means no end limit, so only a positive end is compared with
            // the start. This check runs before clamping: clip(30, 10) throws, clip(30, 0) runs to
            // the end, and clip(-5, -1) passes and stores 0 and 0.
            if (toSeconds > 0 && toSeconds <= fromSeconds) {
                throw new IllegalArgumentException("clip end must be after start");
            }
            this.startSeconds = Math.max(0, fromSeconds);
            this.endSeconds = Math.max(0, toSeconds);
            return this;
        }

        public Builder liveDuration(double seconds) {
            this.liveDurationSeconds = Math.max(0, seconds);
            return this;
        }

        public Builder connections(int n) {
            // The range is inclusive at both ends, so 0 and 16 are both accepted.
            if (n < 0 || n > 16) throw new IllegalArgumentException("connections must be 0-16");
            this.connections = n;
            return this;
        }

        public Builder overwrite(boolean o) {
            this.overwrite = o;
            return this;
        }

        public Builder metadata(boolean m) {
            this.metadata = m;
            return this;
        }

        public Builder captions(String language, Captions.Format f) {
            this.captionLanguage = language;
            // The language may be null and is stored as given. A null format falls back to SRT so
            // captionFormat() is never null.
            this.captionFormat = f == null ? Captions.Format.SRT : f;
            return this;
        }

        public Builder onProgress(Consumer<DownloadProgress> p) {
            // Replaces a null callback with a no-op, which keeps the never-null rule for
            // progress().
            this.progress = p == null ? x -> {} : p;
            return this;
        }

        public DownloadOptions build() {
            return new DownloadOptions(this);
        }
    }
}
