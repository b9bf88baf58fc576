package com.ixrolio.velocityprime.codec.opus;

import java.util.Arrays;

/**
 * STAND-IN for the CELT layer of Opus (RFC 6716 section 4.3). It keeps the contract OpusDecoder
 * relies on - a frame of the asked length written into the caller's buffers for the given band
 * range, and flush forgetting the overlap state - but writes silence: energy decoding, PVQ, the
 * inverse MDCT, post-filter and de-emphasis are left out, and no bits are read.
 */
final class Celt {

    private final int channels;

    Celt(int channels) {
        this.channels = channels;
    }

    /** Decodes bands {@code startBand} to {@code endBand} of one frame of {@code duration} samples. */
    void decode(OpusRange rc, float[][] out, int at, int coded, int duration, int startBand, int endBand) {
        for (int c = 0; c < channels; c++) Arrays.fill(out[c], at, at + duration, 0f);
    }

    /** Forgets the overlap and prediction state; the stand-in keeps none. */
    void flush() {
    }
}
