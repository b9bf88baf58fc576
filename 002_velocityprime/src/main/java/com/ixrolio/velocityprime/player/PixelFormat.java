package com.ixrolio.velocityprime.player;

/**
 * Pixel layout of delivered {@link VideoFrame}s.
 */
public enum PixelFormat {
    /** memory bytes R,G,B,A */
    RGBA("rgba", 4),
    /** memory bytes B,G,R,A */
    BGRA("bgra", 4),
    /** memory bytes A,R,G,B */
    ARGB("argb", 4),
    /** memory bytes A,B,G,R */
    ABGR("abgr", 4),
    RGB24("rgb24", 3),
    BGR24("bgr24", 3),
    GRAY("gray", 1),
    /** planar YUV 4:2:0 (Y plane, then U, then V) */
    YUV420P("yuv420p", 0),
    /** NV12 - Y plane plus interleaved UV */
    NV12("nv12", 0);

    private final int bytesPerPixel;

    PixelFormat(String ffName, int bpp) {
        this.bytesPerPixel = bpp;
    }

    /** Bytes per pixel, or 0 for planar formats. */
    public int bytesPerPixel() {
        return bytesPerPixel;
    }

    /**
     * Buffer size for a frame in this format.
     */
    public int frameBytes(int width, int height) {
        // For packed formats, RGBA at 1920x1080 is 1920 * 1080 * 4 = 8294400 bytes.
        if (bytesPerPixel > 0) {
            return width * height * bytesPerPixel;
        }

        // This is a full-size luma plane plus two quarter-size chroma planes. For 1920x1080 that
        // is 2073600 + 2 * (960 * 540) = 3110400 bytes. Odd sizes round the chroma planes down.
        return width * height + 2 * ((width / 2) * (height / 2));
    }
}
