package com.ixrolio.velocityprime.net;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.model.MediaFormat;

/**
 * A way to obtain (and re-obtain) the stream for a video.
 */
public interface StreamSource {

    /**
     * The stream to read now.
     */
    MediaFormat format();

    /**
     * Discard the current stream and obtain a fresh one, for when the current
     * URL no longer works.
     *
     * @throws com.ixrolio.velocityprime.VelocityException
     *             if the stream cannot be refreshed
     */
    MediaFormat refresh();

    /**
     * A format describing a plain URL with no further metadata.
     */
    static MediaFormat plainUrl(String url) {
        // Only the URL varies. Every other field is fixed, so the format always claims HTTPS and a
        // generic binary MIME type, whatever the URL really is.
        return new MediaFormat(0, MediaFormat.Protocol.HTTPS, url, "application/octet-stream", "mp4",
                null, null, "", 0, 0, 0, 0, 0, -1, -1, null, false, 0, 0, null, null, true, false, Double.NaN, -1, "url", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)", 0, -1, -1, -1, -1);
    }

    /**
     * A source of one format that never changes; refreshing it fails.
     */
    static StreamSource fixed(MediaFormat format) {
        return new StreamSource() {
            @Override
            public MediaFormat format() {
                return format;
            }

            @Override
            public MediaFormat refresh() {
                // Every refresh throws, so a reader whose URL expires fails rather than retrying.
                // format() keeps returning the same instance.
                throw new VelocityException(VelocityException.Reason.NETWORK,
                        "Stream URL expired and cannot be refreshed");
            }
        };
    }
}
