package com.ixrolio.velocityprime.player;

import com.ixrolio.velocityprime.codec.hw.HardwareVideo;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.model.FormatSelector;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Immutable configuration for a {@link Player}.
 */
public final class PlayerOptions {

    /**
     * How frames are scaled to their display size.
     */
    public enum Scaling {
        /** nearest-neighbour */
        FAST,
        /** bilinear; the default */
        SMOOTH
    }

    private final FormatSelector selector;
    private final PixelFormat pixelFormat;
    private final int width;
    private final int height;
    private final int maxWidth;
    private final int maxHeight;
    private final double blur;
    private final boolean cover;
    private final boolean video;
    private final boolean hardwareDecoding;
    private final boolean audio;
    private final Supplier<AudioSink> audioSink;
    private final int sampleRate;
    private final int channels;
    private final double volume;
    private final boolean autoplay;
    private final boolean loop;
    private final double speed;
    private final int decoderThreads;
    private final int frameQueue;
    private final boolean heapFrames;
    private final boolean autoQuality;
    private final Scaling scaling;

    /**
     * Every field is copied here and again in toBuilder(). A new option must be added in both
     * places, or toBuilder() quietly resets it to the builder default.
     */
    private PlayerOptions(Builder builder) {
        this.selector = builder.selector;
        this.hardwareDecoding = builder.hardwareDecoding;
        this.pixelFormat = builder.pixelFormat;
        this.width = builder.width;
        this.height = builder.height;
        this.maxWidth = builder.maxWidth;
        this.cover = builder.cover;
        this.blur = builder.blur;
        this.maxHeight = builder.maxHeight;
        this.video = builder.video;
        this.audio = builder.audio;
        this.audioSink = builder.audioSink;
        this.sampleRate = builder.sampleRate;
        this.channels = builder.channels;
        this.volume = builder.volume;
        this.autoplay = builder.autoplay;
        this.loop = builder.loop;
        this.speed = builder.speed;
        this.decoderThreads = builder.decoderThreads;
        this.frameQueue = builder.frameQueue;
        this.heapFrames = builder.heapFrames;
        this.autoQuality = builder.autoQuality;
        this.scaling = builder.scaling;
    }

    public static PlayerOptions defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder seeded with these options, for changing a few fields of
     * an existing instance rather than restating them all.
     */
    public Builder toBuilder() {
        // The raw selector is copied, null included, so rebuilt options still derive their default
        // selector from hardwareDecoding.
        var b = new Builder();
        b.selector = selector;
        b.hardwareDecoding = hardwareDecoding;
        b.pixelFormat = pixelFormat;
        b.width = width;
        b.height = height;
        b.maxWidth = maxWidth;
        b.cover = cover;
        b.blur = blur;
        b.maxHeight = maxHeight;
        b.video = video;
        b.audio = audio;
        b.audioSink = audioSink;
        b.sampleRate = sampleRate;
        b.channels = channels;
        b.volume = volume;
        b.autoplay = autoplay;
        b.loop = loop;
        b.speed = speed;
        b.decoderThreads = decoderThreads;
        b.frameQueue = frameQueue;
        b.heapFrames = heapFrames;
        b.autoQuality = autoQuality;
        b.scaling = scaling;

        return b;
    }

    public FormatSelector selector() {
        // With no explicit selector, the default is built on every call. It is the best format
        // capped at 1080 lines when H.264 hardware decoding is both supported and enabled, and 720
        // otherwise. Turning hardwareDecoding off through toBuilder() therefore lowers the default
        // cap.
        return selector == null ?  FormatSelector.best().maxHeight(HardwareVideo.supports(Codec.H264) && this.hardwareDecoding ? 1080 : 720) : selector;
    }

    public PixelFormat pixelFormat() {
        return pixelFormat;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Whether the output fills {@code width x height} by cropping instead of
     * stretching.
     */
    public boolean cover() {
        return cover;
    }

    /**
     * Gaussian blur sigma applied to every frame, or 0 for none.
     */
    public double blur() {
        return blur;
    }

    public int maxWidth() {
        return maxWidth;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public boolean video() {
        return video;
    }

    public boolean hardwareDecoding() {
        return hardwareDecoding;
    }

    public boolean audio() {
        return audio;
    }

    public Supplier<AudioSink> audioSink() {
        return audioSink;
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    public double volume() {
        return volume;
    }

    public boolean autoplay() {
        return autoplay;
    }

    public boolean loop() {
        return loop;
    }

    public double speed() {
        return speed;
    }

    /**
     * Decoder threads, or 0 to let the codec pick.
     */
    public int decoderThreads() {
        return decoderThreads;
    }

    public int frameQueue() {
        return frameQueue;
    }

    public boolean heapFrames() {
        return heapFrames;
    }

    /**
     * Whether the player may switch video quality on its own. On by default;
     * off pins the initial selection for the whole video.
     */
    public boolean autoQuality() {
        return autoQuality;
    }

    public Scaling scaling() {
        return scaling;
    }

    public static final class Builder {
        private FormatSelector selector;
        private boolean hardwareDecoding = true;
        private PixelFormat pixelFormat = PixelFormat.RGBA;
        /**
         * A maxWidth or maxHeight of 0 leaves that axis unbounded.
         */
        private int width, height, maxWidth, maxHeight;
        private boolean cover;
        private double blur;
        private boolean video = true, audio = true;
        /**
         * Kept as a factory: each get() yields a new SystemAudioSink, so one options instance can
         * serve several players.
         */
        private Supplier<AudioSink> audioSink = SystemAudioSink::new;
        private int sampleRate = 48000, channels = 2;
        private double volume = 1.0;
        private boolean autoplay = true, loop;
        private double speed = 1.0;
        private int decoderThreads;
        /**
         * This default lies within the 1-16 range that frameQueue(int) enforces.
         */
        private int frameQueue = 3;
        private boolean heapFrames;
        private boolean autoQuality = true;
        private Scaling scaling = Scaling.SMOOTH;

        private Builder() {
        }

        /**
         * What to fetch - see {@link FormatSelector}.
         */
        public Builder selector(FormatSelector s) {
            // An explicit selector replaces the hardware-dependent default in selector(). It
            // cannot be reset to null on this builder.
            this.selector = Objects.requireNonNull(s);
            return this;
        }

        public Builder pixelFormat(PixelFormat f) {
            this.pixelFormat = Objects.requireNonNull(f);
            return this;
        }

        public Builder hardwareDecoding(boolean on) {
            this.hardwareDecoding = on;
            return this;
        }

        /**
         * Output size, stretching the frame to fill it. Sizes are rounded
         * down to even values. Use {@link #cover(int, int)} to crop to the box
         * instead, or {@link #maxSize} to cap a bound.
         *
         * @param width  target width in pixels
         * @param height target height in pixels
         */
        public Builder size(int width, int height) {
            this.width = even(width);
            this.height = even(height);
            // size() and cover() set the same width and height, so whichever is called last
            // decides between stretching and cropping.
            this.cover = false;
            return this;
        }

        /**
         * Output exactly {@code w x h}, keeping the aspect ratio and cropping
         * the overflow. {@link #size} stretches instead.
         */
        public Builder cover(int w, int h) {
            this.width = even(w);
            this.height = even(h);
            this.cover = true;
            return this;
        }

        /**
         * Blur every frame with this Gaussian sigma (0, the default, for none).
         * Negative values are treated as 0.
         */
        public Builder blur(double sigma) {
            this.blur = Math.max(0, sigma);
            return this;
        }

        /**
         * Bounds the scaled output without changing the selection. A bound of
         * 0 leaves that axis unbounded; negative values are treated as 0.
         */
        public Builder maxSize(int w, int h) {
            this.maxWidth = Math.max(0, w);
            this.maxHeight = Math.max(0, h);
            return this;
        }

        public Builder video(boolean on) {
            this.video = on;
            return this;
        }

        public Builder audio(boolean on) {
            this.audio = on;
            return this;
        }

        /**
         * Where decoded audio goes (default: {@link SystemAudioSink}). Must
         * not be null.
         */
        public Builder audioSink(Supplier<AudioSink> factory) {
            this.audioSink = Objects.requireNonNull(factory);
            return this;
        }

        public Builder audioFormat(int sampleRate, int channels) {
            // Unlike volume and blur, out-of-range values here throw instead of being clamped.
            // Both checks run before any assignment, so a rejected call leaves the builder
            // unchanged.
            if (sampleRate < 8000 || sampleRate > 192000) {
                throw new IllegalArgumentException("sampleRate");
            }

            if (channels < 1 || channels > 8) {
                throw new IllegalArgumentException("channels");
            }

            this.sampleRate = sampleRate;
            this.channels = channels;
            return this;
        }

        /**
         * Starting volume. Default 1; negative values are treated as 0.
         */
        public Builder volume(double v) {
            // No upper limit is applied here; a value above 1 is passed on as it is.
            this.volume = Math.max(0, v);
            return this;
        }

        public Builder autoplay(boolean on) {
            this.autoplay = on;
            return this;
        }

        public Builder loop(boolean on) {
            this.loop = on;
            return this;
        }

        public Builder speed(double s) {
            // The range is checked rather than clamped: 0.25 and 4.0 themselves are accepted.
            if (s < 0.25 || s > 4.0) {
                throw new IllegalArgumentException("speed must be between 0.25 and 4");
            }

            this.speed = s;
            return this;
        }

        /**
         * Decoder thread count (0, the default, lets the codec decide).
         */
        public Builder decoderThreads(int n) {
            this.decoderThreads = Math.max(0, n);
            return this;
        }

        /**
         * Queued delivered-but-unconsumed frames allowed ahead (default 3,
         * 1 to 16).
         */
        public Builder frameQueue(int n) {
            if (n < 1 || n > 16) {
                throw new IllegalArgumentException("frameQueue must be 1-16");
            }

            this.frameQueue = n;
            return this;
        }

        /**
         * Render frames into heap arrays instead of direct off-heap buffers
         * (default off).
         */
        public Builder heapFrames(boolean heap) {
            this.heapFrames = heap;
            return this;
        }

        /**
         * Let the player switch video quality on its own (default on). Off
         * pins the selector's first choice.
         */
        public Builder autoQuality(boolean on) {
            this.autoQuality = on;
            return this;
        }

        /**
         * How frames are scaled (default {@link Scaling#SMOOTH}).
         */
        public Builder scaling(Scaling s) {
            this.scaling = Objects.requireNonNull(s);
            return this;
        }

        public PlayerOptions build() {
            return new PlayerOptions(this);
        }

        private static int even(int v) {
            // Clamps negatives to 0, then clears the low bit: 1921 becomes 1920, 7 becomes 6, -5
            // becomes 0. Even sizes let the half-size chroma planes of the 4:2:0 formats divide
            // exactly.
            return Math.max(0, v) & ~1;
        }
    }
}
