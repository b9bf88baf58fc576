package com.ixrolio.velocityprime.codec;

/** Receives one decoded YUV frame plus its per-frame properties. */
@FunctionalInterface
public interface VideoFrameSink {

    /**
     * @param y         Y plane
     * @param u         U plane
     * @param v         V plane
     * @param yOffset   offset of the image's first Y row
     * @param cOffset   offset of the image's first U (and V) row
     * @param yStride   bytes per Y row
     * @param cStride   bytes per U/V row
     * @param width     luma width
     * @param height    luma height
     * @param pts       presentation timestamp
     * @param fullRange full-range instead of limited range
     * @param tv709     BT.709 matrix instead of BT.601
     */
    void frame(byte[] y, byte[] u, byte[] v, int yOffset, int cOffset, int yStride, int cStride,
               int width, int height, long pts, boolean fullRange, boolean tv709);
}
