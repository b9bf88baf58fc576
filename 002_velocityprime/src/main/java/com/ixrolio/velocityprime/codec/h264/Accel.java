package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.codec.VideoFrameSink;

import java.util.List;

/**
 * Per-picture decoding backend. Each call receives the pictures it needs, such as reference lists
 * and slice headers, as parameters.
 */
interface Accel extends AutoCloseable {

    /** Max simultaneously-referenced pictures this implementation handles (DPB size). */
    int maxPictures();

    /** SPS parsed: size the display/reference buffers. */
    void configure(Sps sps);

    /** A surface for picture slot {@code slot}, 0..maxPictures()-1. */
    int surfaceFor(int slot);

    /** @param refs the pictures referenced as reference slots 0..n-1 (may repeat). */
    void beginPicture(Picture pic, SliceHeader sh, List<Picture> refs);

    /** One VCL NAL slice, its emulation-bytes-stripped RBSP. */
    void slice(Picture pic, SliceHeader sh, byte[] rbsp, int off, int len, int mbSkipRun,
               Picture[] refsL0, int n0, Picture[] refsL1, int n1);

    void endPicture(Picture pic);

    /** Retrieve the decoded pixels of a completed picture. */
    void output(Picture pic, Sps sps, VideoFrameSink sink, boolean eos, boolean need11);

    /**
     * Redeclared without a throws clause, so callers can close it without handling a checked
     * exception.
     */
    @Override
    void close();
}
