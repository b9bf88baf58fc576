package com.ixrolio.velocityprime;

/**
 * A typed failure from Velocity. The {@link #reason()} distinguishes things that need
 * different handling — a dead video means give up, a network error means retry,
 * bot detection means change network.
 */
public class VelocityException extends RuntimeException {

    /**
     * RuntimeException is Serializable; the Reason enum is serialized by its name.
     */
    private static final long serialVersionUID = 1L;

    /**
     * CANCELLED and UNKNOWN carry an empty hint, so check for empty before showing one.
     */
    public enum Reason {
        /** The input isn't a valid YouTube URL or ID. */
        INVALID_INPUT("Check that the link or video ID is correct."),
        /** The video doesn't exist. */
        NOT_FOUND("The video may have been removed or the ID is wrong."),
        /** The video requires a signed-in account. */
        LOGIN_REQUIRED("Only public videos can be played without signing in."),
        /** The video is not available in this region. */
        GEO_BLOCKED("The video is not available in your country. A VPN or proxy may help."),
        /** The video hasn't gone live / premiered yet. */
        NOT_STARTED("The stream has not started yet. Try again later."),
        /** YouTube bot detection. */
        BLOCKED("YouTube is blocking requests from this network. Wait a while, change network, or set a proxy."),
        /** DRM-protected content. */
        DRM("This video is DRM protected and cannot be played."),
        /** No stream matched the requested format/quality/codec. */
        NO_MATCHING_FORMAT("No stream matched the requested format. Try a different quality or codec."),
        /** The network failed even after retries. */
        NETWORK("Check your internet connection. Velocity retried several times."),
        /** Stream data arrived but couldn't be processed. */
        DECODE_FAILED("The stream couldn't be processed. Try another format or quality."),
        /** Audio/video output failure during playback. */
        PLAYBACK("Check your audio and video devices."),
        /** Local file failure. */
        IO("Check that the output folder exists and is writable."),
        /** The operation was cancelled. */
        CANCELLED(""),
        /** The response didn't fit the expected shape — YouTube changed something. */
        UNSUPPORTED("YouTube changed something. Update Velocity or its client profiles."),
        /** Something else went wrong. */
        UNKNOWN("");

        private final String hint;

        Reason(String hint) {
            this.hint = hint;
        }

        public String hint() {
            return hint;
        }
    }

    private final Reason reason;

    /**
     * The reason is not null-checked. With a null reason, hint() throws a NullPointerException and
     * isRetryable() returns false.
     */
    public VelocityException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public VelocityException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }

    /** A short, user-facing suggestion for recovering. */
    public String hint() {
        return reason.hint();
    }

    /** Whether retrying the same operation later may succeed. */
    public boolean isRetryable() {
        // Only these four reasons may succeed on a later retry. Every other reason, CANCELLED
        // included, returns false.
        return reason == Reason.NETWORK || reason == Reason.BLOCKED
                || reason == Reason.UNSUPPORTED || reason == Reason.UNKNOWN;
    }
}
