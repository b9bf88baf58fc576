package com.ixrolio.velocityprime.codec.opus;

import java.util.Arrays;

/**
 * STAND-IN for the SILK layer of Opus (RFC 6716 section 4.2). It keeps the contract OpusDecoder
 * relies on - the internal rate for each SILK bandwidth, the number of 48 kHz samples handed out,
 * the resampler tail given up by drain and the state reset by flush - but writes silence: the LPC,
 * LTP, excitation and resampling stages are left out, and no bits are read from the range decoder.
 */
final class Silk {

    private final int channels;
    private int rate;

    Silk(int channels) {
        this.channels = channels;
    }

    /** SILK's internal sample rate for bandwidth 0 (NB), 1 (MB) or 2 (WB). */
    static int rateFor(int bandwidth) {
        return bandwidth == 0 ? 8000 : bandwidth == 1 ? 12000 : 16000;
    }

    /** The internal rate the resampler is running at, or 0 when it holds nothing. */
    int rate() {
        return rate;
    }

    /**
     * Decodes one frame of {@code duration} samples at 48 kHz into {@code out} at {@code at} and
     * returns how many of them are ready now; the stand-in holds none back.
     */
    int decode(OpusRange rc, float[][] out, int at, int bandwidth, int silkBandwidth, int coded, int duration) {
        rate = rateFor(silkBandwidth);
        for (int c = 0; c < channels; c++) Arrays.fill(out[c], at, at + duration, 0f);
        return duration;
    }

    /** Writes the {@code n} samples the resampler still holds at {@code at}, then empties it. */
    void drain(float[][] out, int at, int n) {
        for (int c = 0; c < channels; c++) Arrays.fill(out[c], at, at + n, 0f);
        rate = 0;
    }

    /** Forgets the decoder's prediction state; the stand-in keeps none. */
    void flush() {
    }
}
