/*
 * Decodes AAC raw data blocks into interleaved float PCM, producing 1024 frames per call. decode
 * walks the syntax elements with a shared BitReader. Each channel element is parsed into an Ics
 * (sections, scalefactors, pulses, TNS side info, quantized spectrum) and dequantized by
 * finishChannel. A CPE may then be combined by stereo, and every channel goes through applyTns,
 * then synth, which windows, inverse-transforms and overlap-adds it with the tail kept from the
 * previous frame. Overlap tails, previous window shapes, the PNS noise state and all scratch
 * buffers live in fields, so frames must arrive in stream order, one stream per instance.
 */
package com.ixrolio.velocityprime.codec.aac;

import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.Mdct;
import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/**
 * AAC Low-Complexity decoder for raw data blocks (SCE/CPE/LFE, with DSE,
 * PCE and FIL elements skipped). It covers sectioned spectral coding with
 * all eleven spectral Huffman codebooks, scalefactors, PNS, intensity and
 * M/S stereo, the pulse tool, TNS and the sine/KBD filterbank.
 *
 * <p>HE-AAC object types are accepted, but only their AAC-LC core is
 * decoded. A mono frame decoded into a stereo output is copied to the
 * second channel. Coupling channels, Main prediction and gain control
 * are rejected.
 */
public final class AacDecoder implements AudioDecoder {
    // window sequence values
    private static final int ONLY_LONG = 0, LONG_START = 1, EIGHT_SHORT = 2, LONG_STOP = 3;
    // special codebooks
    private static final int ZERO_HCB = 0, NOISE_HCB = 13, INTENSITY_HCB2 = 14, INTENSITY_HCB = 15;

    // TNS max bands per sample rate index (LC)
    private static final int[] TNS_MAX_LONG = {31, 31, 34, 40, 42, 51, 46, 46, 42, 42, 42, 39, 39};
    /**
     * Both TNS tables are indexed by rateIndex, and their 13 entries match the 0..12 range the
     * constructor enforces; applyTns clamps every filter region to the smaller of this limit and
     * maxSfb.
     */
    private static final int[] TNS_MAX_SHORT = {9, 9, 10, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};

    /**
     * Scalefactor deltas come out of this book offset by 60, so a decoded 60 means no change and
     * the usable range is -60..+60.
     */
    private static final Huffman SF = new Huffman(AacTables.SF_CODES, AacTables.SF_BITS);
    /**
     * Indexed directly by section codebook number. Slot 0 is null because ZERO_HCB bands are never
     * decoded; books 13..15 are skipped in readSpectrum, and 12 is rejected in readSections, so
     * only 1..11 reach readBand.
     */
    private static final Huffman[] BOOKS = {
        null,
        new Huffman(AacTables.CODES1, AacTables.BITS1),
        new Huffman(AacTables.CODES2, AacTables.BITS2),
        new Huffman(AacTables.CODES3, AacTables.BITS3),
        new Huffman(AacTables.CODES4, AacTables.BITS4),
        new Huffman(AacTables.CODES5, AacTables.BITS5),
        new Huffman(AacTables.CODES6, AacTables.BITS6),
        new Huffman(AacTables.CODES7, AacTables.BITS7),
        new Huffman(AacTables.CODES8, AacTables.BITS8),
        new Huffman(AacTables.CODES9, AacTables.BITS9),
        new Huffman(AacTables.CODES10, AacTables.BITS10),
        new Huffman(AacTables.CODES11, AacTables.BITS11)
    };
    // x^(4/3) table for inverse quantization
    private static final float[] POW43 = new float[8192];

    static {
        // Covers magnitudes 0..8191, the largest escape() can yield (2^12 + 4095); a pulse
        // amplitude can push past that, which is why finishChannel falls back to Math.pow.
        for (int i = 0; i < POW43.length; i++) {
            POW43[i] = (float) Math.pow(i, 4.0 / 3.0);
        }
    }
    // sine and Kaiser-Bessel-derived windows, long and short
    private static final float[] SINE_LONG = sine(2048);
    /**
     * Long windows span 2048 samples and short ones 256; KBD uses alpha 4 for long and 6 for
     * short.
     */
    private static final float[] SINE_SHORT = sine(256);
    private static final float[] KBD_LONG = kbd(2048, 4.0);
    private static final float[] KBD_SHORT = kbd(256, 6.0);

    /**
     * sampleRate is taken from the rate table for rateIndex, so it reports the table rate rather
     * than a raw explicit rate.
     */
    private final int rateIndex, sampleRate, channels;
    private final short[] swbLong, swbShort;
    /**
     * synth relies on inverse() filling 2048 and 256 output samples for these two transforms.
     */
    private final Mdct longMdct = new Mdct(1024), shortMdct = new Mdct(128);

    // decode state
    private final BitReader reader = new BitReader();
    /**
     * Two reusable channel-stream buffers: slot 0 serves an SCE/LFE or the left of a CPE, slot 1
     * the right of a CPE.
     */
    private final Ics[] ics = {new Ics(), new Ics()};
    private final float[][] overlap;       // time-aliased tail per channel
    /**
     * 0 selects the sine window and 1 KBD; the stored shape picks the rising half of the next
     * frame's window.
     */
    private final int[] prevShape;         // previous window_shape per channel
    private final float[] time = new float[2048];
    private final float[] shortTime = new float[256];
    private final float[][] chanOut;       // per-channel samples for this frame
    /**
     * 32-bit linear congruential state advanced once per PNS coefficient; reset() leaves it alone,
     * so noise continues across seeks.
     */
    private int randomState = 0x1F2E3D4C;  // PNS noise source

    /**
     * Parsed side info and spectra for one channel stream. Per-band arrays use index group*64 +
     * sfb, giving 8 groups of 64 slots; only sfb < maxSfb is ever written or read, so stale
     * entries beyond that are harmless.
     */
    private static final class Ics {
        int windowSequence, windowShape, maxSfb;
        int numWindows, numGroups;
        final int[] groupLen = new int[8];
        final int[] sectCb = new int[512];   // [group*64 + sfb]
        final int[] sf = new int[512];
        /**
         * quant holds the Huffman-decoded integers and spec their dequantized values; for short
         * windows window w occupies [w*128, w*128+128).
         */
        final int[] quant = new int[1024];
        final float[] spec = new float[1024];
        boolean pulse;
        int pulseCount, pulseStart;
        /**
         * pulseCount is read as 2 bits plus one, so at most 4 pulses.
         */
        final int[] pulseOffset = new int[4], pulseAmp = new int[4];
        // TNS
        boolean tns;
        /**
         * nFilt is 2 bits for long windows (up to 3 filters) and 1 bit per short window.
         */
        final int[] nFilt = new int[8];
        final int[][] tnsLength = new int[8][4];
        final int[][] tnsOrder = new int[8][4];
        final boolean[][] tnsDirection = new boolean[8][4];
        /**
         * lpc[0] is always 1 and lpc[1..order] hold the taps built by readTns.
         */
        final float[][][] tnsLpc = new float[8][4][21];
        int globalGain;
    }

    /**
     * With at least two config bytes, parameters come from AacConfig.parse and the arguments serve
     * only as fallbacks; otherwise sampleRate and channels are used directly.
     */
    public AacDecoder(byte[] asc, int sampleRate, int channels) {
        int rate, idx, ch;
        if (asc != null && asc.length >= 2) {
            AacConfig c = AacConfig.parse(asc);
            int profile = c.objectType();
            // Object types 1, 2, 5 and 29 pass; type 1 still fails later if a frame sets the
            // prediction flag in readIcsInfo.
            if (profile != 2 && profile != 5 && profile != 29 && profile != 1) {
                throw new IllegalArgumentException("Only AAC-LC is supported (object type " + profile + ")");
            }
            rate = c.sampleRate();
            // Rate index 15 signals an explicitly coded rate, which is mapped back to a table
            // index; indexOf may give a negative value, caught just below.
            idx = c.rateIndex() == 15 ? AacConfig.indexOf(rate) : c.rateIndex();
            // Channel configuration 7 stands for 7.1, hence 8 output channels.
            ch = c.channelConfig() == 7 ? 8 : c.channelConfig(); // 7 = 7.1
        } else {
            rate = sampleRate;
            idx = AacConfig.indexOf(sampleRate);
            ch = channels;
        }
        if (idx < 0 || idx > 12) {
            throw new IllegalArgumentException("Unsupported AAC sample rate " + rate);
        }
        // A configuration of 0 (layout defined elsewhere) or a non-positive argument falls back to
        // the channels argument, then to 2.
        if (ch <= 0) {
            ch = channels > 0 ? channels : 2;
        }
        this.rateIndex = idx;
        this.sampleRate = AacConfig.RATES[rateIndex];
        this.channels = ch;
        this.swbLong = AacTables.SWB_LONG[rateIndex];
        this.swbShort = AacTables.SWB_SHORT[rateIndex];
        this.overlap = new float[ch][1024];
        this.prevShape = new int[ch];
        this.chanOut = new float[ch][1024];
    }

    @Override
    public int sampleRate() { return sampleRate; }

    @Override
    public int channels() { return channels; }

    /**
     * Each successful decode writes 1024 frames, so out needs at least 1024 * channels floats.
     */
    @Override
    public int maxFrames() { return 1024; }

    @Override
    public void reset() {
        for (float[] o : overlap) {
            Arrays.fill(o, 0f);
        }
        Arrays.fill(prevShape, 0);
    }

    @Override
    public int decode(byte[] data, int off, int len, float[] out) {
        reader.reset(data, off, len);
        int ch = 0;
        boolean any = false;
        // Stops at ID_END or when fewer than 3 bits remain for another element id.
        while (reader.remaining() >= 3) {
            int id = reader.read(3);
            if (id == 7) {
                break;                              // ID_END
            }
            switch (id) {
                case 0, 3 -> { // SCE / LFE
                    reader.read(4);                 // instance tag
                    decodeIcs(ics[0], false);
                    // The element is always parsed to keep the bit position right, but decoded
                    // only while an output channel is free.
                    if (ch < channels) {
                        finishChannel(ics[0]);
                        applyTns(ics[0]);
                        synth(ics[0], ch);
                        ch++;
                    }
                    any = true;
                }
                case 1 -> { // CPE
                    reader.read(4);
                    // decodeCpe checks both channel indices itself, so ch advances by 2 even if
                    // they are dropped.
                    decodeCpe(ch);
                    ch += 2;
                    any = true;
                }
                case 2 -> throw new IllegalStateException("AAC coupling channels aren't supported");
                case 4 -> { // DSE
                    reader.read(4);
                    // Byte count is 8 bits with 255 as escape into another 8 bits, e.g. 255 then
                    // 10 gives 265 bytes.
                    boolean align = reader.bit();
                    int count = reader.read(8);
                    if (count == 255) {
                        count += reader.read(8);
                    }
                    if (align) {
                        reader.align();
                    }
                    reader.skip(8L * count);
                }
                case 5 -> skipPce();
                case 6 -> { // FIL
                    // A 4-bit count of 15 escapes into 8 more bits minus one, e.g. 15 then 10
                    // gives 24 bytes to skip.
                    int count = reader.read(4);
                    if (count == 15) {
                        count += reader.read(8) - 1;
                    }
                    reader.skip(8L * count);
                }
                default -> throw new IllegalStateException("Bad AAC element " + id);
            }
            // Checked after every element so a short buffer fails here instead of yielding garbage
            // samples.
            if (reader.overrun()) {
                throw new IllegalStateException("AAC frame is truncated");
            }
        }
        if (!any) {
            return 0;                               // no spectral data present
        }
        // Channels no element reached this frame are output as silence.
        for (int c = ch; c < channels; c++) {
            Arrays.fill(chanOut[c], 0f);
        }
        // A lone mono element in a stereo stream is copied to the right channel instead of leaving
        // it silent.
        if (channels == 2 && ch == 1) {
            System.arraycopy(chanOut[0], 0, chanOut[1], 0, 1024);
        }
        // Spectral values are on a 16-bit sample scale, so dividing by 32768 maps them to about
        // ±1. Output is interleaved: for stereo, frame 3 right lands at out[7].
        final float scale = 1f / 32768f;
        for (int i = 0; i < 1024; i++) {
            int base = i * channels;
            for (int c = 0; c < channels; c++) {
                out[base + c] = chanOut[c][i] * scale;
            }
        }
        return 1024;
    }

    /** Skips a program_config_element. */
    private void skipPce() {
        // Skipped field widths follow the element layout: 5 bits per front/side/back entry, 4 per
        // LFE and associated data entry, 5 per coupling entry, after three optional mixdown fields
        // of 4, 4 and 3 bits.
        reader.read(4);                             // element tag
        reader.read(2);                             // object type
        reader.read(4);                             // sample rate index
        int front = reader.read(4);
        int side = reader.read(4);
        int back = reader.read(4);
        int lfe = reader.read(2);
        int assoc = reader.read(3);
        int cc = reader.read(4);
        if (reader.bit()) {
            reader.read(4);
        }
        if (reader.bit()) {
            reader.read(4);
        }
        if (reader.bit()) {
            reader.read(3);
        }
        reader.skip(5L * (front + side + back) + 4L * lfe + 4L * assoc + 5L * cc);
        // The comment length byte starts on a byte boundary, so the reader must be aligned first.
        reader.align();
        int commentLen = reader.read(8);
        reader.skip(8L * commentLen);
    }

    /**
     * With a common window the ICS info is read once and copied to the right channel, followed by
     * the M/S mode: 1 reads one flag per group and band, 2 applies M/S to every band. Both
     * channels are dequantized before stereo processing, and TNS runs only after it.
     */
    private void decodeCpe(int ch) {
        boolean common = reader.bit();
        Ics left = ics[0];
        Ics right = ics[1];
        int msPresent = 0;
        // Shared buffer; stale flags from an earlier frame are harmless because stereo reads them
        // only when msPresent is 1, which refills them.
        boolean[] msUsed = msUsedFlags;
        if (common) {
            readIcsInfo(left);
            copyInfo(left, right);
            msPresent = reader.read(2);
            if (msPresent == 1) {
                for (int g = 0; g < left.numGroups; g++) {
                    for (int sfb = 0; sfb < left.maxSfb; sfb++) {
                        msUsed[g * 64 + sfb] = reader.bit();
                    }
                }
            }
        }
        // common tells decodeIcs not to read ICS info again, since it was read above.
        decodeIcs(left, common);
        decodeIcs(right, common);
        finishChannel(left);
        finishChannel(right);
        if (common) {
            stereo(left, right, msPresent, msUsed);
        }
        applyTns(left);
        applyTns(right);
        if (ch < channels) {
            synth(left, ch);
        }
        if (ch + 1 < channels) {
            synth(right, ch + 1);
        }
    }

    private final boolean[] msUsedFlags = new boolean[512];

    /**
     * Only window layout is shared; section codebooks, scalefactors and spectra are still read per
     * channel.
     */
    private static void copyInfo(Ics from, Ics to) {
        to.windowSequence = from.windowSequence;
        to.windowShape = from.windowShape;
        to.maxSfb = from.maxSfb;
        to.numWindows = from.numWindows;
        to.numGroups = from.numGroups;
        System.arraycopy(from.groupLen, 0, to.groupLen, 0, 8);
    }

    /**
     * Fills window sequence, shape, maxSfb and grouping; numWindows, numGroups and groupLen must
     * be set before sections, scalefactors and spectrum are read.
     */
    private void readIcsInfo(Ics info) {
        reader.bit();                               // reserved
        info.windowSequence = reader.read(2);
        info.windowShape = reader.read(1);
        if (info.windowSequence == EIGHT_SHORT) {
            info.maxSfb = reader.read(4);
            // Bit 6 belongs to window 1 and bit 0 to window 7; a set bit puts that window in the
            // current group. Example: 1011011 gives groups of 2, 3 and 3 windows.
            int grouping = reader.read(7);
            info.numWindows = 8;
            info.numGroups = 1;
            info.groupLen[0] = 1;
            for (int w = 1; w < 8; w++) {
                if ((grouping >> (7 - w) & 1) != 0) {
                    info.groupLen[info.numGroups - 1]++;
                } else {
                    info.groupLen[info.numGroups++] = 1;
                }
            }
            // The band tables hold one more entry than there are bands, so this bound keeps every
            // swb[sfb + 1] lookup in range.
            if (info.maxSfb > swbShort.length - 1) {
                throw new IllegalStateException("max_sfb too big");
            }
        } else {
            info.maxSfb = reader.read(6);
            info.numWindows = 1;
            info.numGroups = 1;
            info.groupLen[0] = 1;
            // Predictor data flag; Main profile prediction is not implemented, so a set bit aborts
            // the frame.
            if (reader.bit()) {
                throw new IllegalStateException("AAC Main prediction isn't supported");
            }
            if (info.maxSfb > swbLong.length - 1) {
                throw new IllegalStateException("max_sfb too big");
            }
        }
    }

    /**
     * Fields are read in bitstream order: global gain, optional ICS info, sections, scalefactors,
     * pulse data, TNS, gain control flag, then spectral data. Reordering any step desynchronises
     * the reader.
     */
    private void decodeIcs(Ics info, boolean commonWindow) {
        info.globalGain = reader.read(8);
        if (!commonWindow) {
            readIcsInfo(info);
        }
        readSections(info);
        readScalefactors(info);
        info.pulse = false;
        if (reader.bit()) {
            if (info.windowSequence == EIGHT_SHORT) {
                throw new IllegalStateException("Pulse data in short window");
            }
            info.pulse = true;
            // Pulse count is 1..4, with a 6-bit starting long-window band and 5-bit offset and
            // 4-bit amplitude per pulse.
            info.pulseCount = reader.read(2) + 1;
            info.pulseStart = reader.read(6);
            for (int i = 0; i < info.pulseCount; i++) {
                info.pulseOffset[i] = reader.read(5);
                info.pulseAmp[i] = reader.read(4);
            }
        }
        info.tns = reader.bit();
        if (info.tns) {
            readTns(info);
        }
        if (reader.bit()) {
            throw new IllegalStateException("AAC gain control (SSR) isn't supported");
        }
        readSpectrum(info);
    }

    /**
     * Each section is a 4-bit codebook and a run length in bands, written to sectCb for every band
     * it covers.
     */
    private void readSections(Ics info) {
        boolean shortWin = info.windowSequence == EIGHT_SHORT;
        // Run lengths use 5 bits for long windows (escape 31) and 3 for short (escape 7); each
        // escape value adds and continues, e.g. long 31 then 4 gives 35 bands.
        int bits = shortWin ? 3 : 5;
        int esc = (1 << bits) - 1;
        for (int g = 0; g < info.numGroups; g++) {
            int k = 0;
            while (k < info.maxSfb) {
                int cb = reader.read(4);
                if (cb == 12) {
                    throw new IllegalStateException("Reserved codebook");
                }
                int len = 0;
                int inc;
                do {
                    inc = reader.read(bits);
                    len += inc;
                    if (reader.overrun()) {
                        throw new IllegalStateException("Truncated section data");
                    }
                } while (inc == esc);
                // A run past maxSfb would write codebooks for bands that are never read, so it is
                // treated as corrupt data.
                if (k + len > info.maxSfb) {
                    throw new IllegalStateException("Section runs past max_sfb");
                }
                for (int i = 0; i < len; i++) {
                    info.sectCb[g * 64 + k + i] = cb;
                }
                k += len;
            }
        }
    }

    /**
     * Keeps three independent running values: spectral scalefactors start at global gain, noise
     * energies at global gain minus 90, and intensity positions at 0. Each band adds a delta to
     * the value for its codebook type.
     */
    private void readScalefactors(Ics info) {
        int gain = info.globalGain;
        int noise = gain - 90;
        int intensity = 0;
        boolean firstNoise = true;
        for (int g = 0; g < info.numGroups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int i = g * 64 + sfb;
                int cb = info.sectCb[i];
                if (cb == ZERO_HCB) {
                    info.sf[i] = 0;
                } else if (cb == INTENSITY_HCB || cb == INTENSITY_HCB2) {
                    intensity += SF.decode(reader) - 60;
                    info.sf[i] = intensity;
                } else if (cb == NOISE_HCB) {
                    if (firstNoise) {
                        // The first noise band carries a raw 9-bit value offset by 256 instead of
                        // a Huffman delta. Example: global gain 100, raw 300 gives 10 + 44 = 54.
                        noise += reader.read(9) - 256;
                        firstNoise = false;
                    } else {
                        noise += SF.decode(reader) - 60;
                    }
                    info.sf[i] = noise;
                } else {
                    gain += SF.decode(reader) - 60;
                    if (gain < 0 || gain > 255) {
                        throw new IllegalStateException("Scalefactor out of range");
                    }
                    info.sf[i] = gain;
                }
            }
        }
    }

    /**
     * Reads per window the filter count, coefficient resolution, and per filter its band length,
     * order, direction and coefficients, then converts the coefficients to direct-form taps.
     */
    private void readTns(Ics info) {
        boolean shortWin = info.windowSequence == EIGHT_SHORT;
        for (int w = 0; w < info.numWindows; w++) {
            info.nFilt[w] = reader.read(shortWin ? 1 : 2);
            if (info.nFilt[w] == 0) {
                continue;
            }
            // Resolution is read once per window and shared by all its filters.
            int coefRes = reader.read(1);
            for (int f = 0; f < info.nFilt[w]; f++) {
                info.tnsLength[w][f] = reader.read(shortWin ? 4 : 6);
                int order = reader.read(shortWin ? 3 : 5);
                info.tnsOrder[w][f] = order;
                if (order == 0) {
                    continue;
                }
                info.tnsDirection[w][f] = reader.bit();
                int compress = reader.read(1);
                // Coefficient width is 3 or 4 bits, reduced by one when compression is on.
                int coefBits = coefRes + 3 - compress;
                // Dequantization divides by (2^(res+2) ∓ 0.5)/(π/2), the larger divisor for
                // negatives. Example res 1, coef 3: 3 / 4.775 = 0.628, sin gives 0.588.
                double iq = ((1 << (coefRes + 2)) - 0.5) / (Math.PI / 2);
                double iqm = ((1 << (coefRes + 2)) + 0.5) / (Math.PI / 2);
                float[] tmp = tnsTmp;
                for (int i = 0; i < order; i++) {
                    int coef = reader.read(coefBits);
                    // Sign-extends the two's-complement value, e.g. 4-bit 13 becomes -3.
                    if ((coef & 1 << (coefBits - 1)) != 0) {
                        coef -= 1 << coefBits;
                    }
                    tmp[i] = (float) Math.sin(coef / (coef >= 0 ? iq : iqm));
                }
                // step-up recursion: reflection coefficients to LPC
                float[] lpc = info.tnsLpc[w][f];
                // A scratch copy is needed because each step reads old lpc[m - i] while writing
                // new lpc[i]. Example reflections 0.5 and 0.2: step 1 gives [1, 0.5], step 2 gives
                // [1, 0.6, 0.2].
                float[] scratch = tnsB;
                lpc[0] = 1f;
                for (int m = 1; m <= order; m++) {
                    for (int i = 1; i < m; i++) {
                        scratch[i] = lpc[i] + tmp[m - 1] * lpc[m - i];
                    }
                    for (int i = 1; i < m; i++) {
                        lpc[i] = scratch[i];
                    }
                    lpc[m] = tmp[m - 1];
                }
            }
        }
    }

    /**
     * Shared scratch for readTns, reused by every filter.
     */
    private final float[] tnsTmp = new float[32];
    private final float[] tnsB = new float[32];

    /**
     * Decodes the quantized spectrum band by band: for each group and band, every window of that
     * group in turn, matching the bitstream order of grouped short windows, then applies pulses.
     */
    private void readSpectrum(Ics info) {
        int[] q = info.quant;
        // Cleared first so zero, noise and intensity bands, and bands above maxSfb, read as 0.
        Arrays.fill(q, 0);
        boolean shortWin = info.windowSequence == EIGHT_SHORT;
        short[] swb = shortWin ? swbShort : swbLong;
        int winLen = shortWin ? 128 : 1024;
        int win = 0;
        for (int g = 0; g < info.numGroups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int cb = info.sectCb[g * 64 + sfb];
                int width = swb[sfb + 1] - swb[sfb];
                for (int w = 0; w < info.groupLen[g]; w++) {
                    // Groups are walked window by window: win counts windows already covered by
                    // earlier groups, and each window owns a 128-coefficient slice.
                    int base = (win + w) * winLen + swb[sfb];
                    if (cb == ZERO_HCB || cb >= NOISE_HCB) {
                        continue;               // zero, PNS or intensity band
                    }
                    readBand(cb, q, base, width);
                }
            }
            win += info.groupLen[g];
        }
        if (info.pulse) {
            int k = swbLong[info.pulseStart];
            for (int i = 0; i < info.pulseCount; i++) {
                k += info.pulseOffset[i];
                if (k >= 1024) {
                    return;                     // pulse past the spectrum
                }
                // Amplitude is added away from zero; a zero coefficient takes the negative branch
                // and becomes -amp.
                if (q[k] > 0) {
                    q[k] += info.pulseAmp[i];
                } else {
                    q[k] -= info.pulseAmp[i];
                }
            }
        }
    }

    /**
     * Decodes one band of one window into q[base .. base + width): books 1..4 as quadruples, 5..11
     * as pairs.
     */
    private void readBand(int cb, int[] q, int base, int width) {
        Huffman h = BOOKS[cb];
        // Quad indices are four base-3 digits. Books 1 and 2 shift each digit to -1..1; books 3
        // and 4 keep 0..2 and read a sign bit after the codeword for each nonzero value. Example
        // idx 50 gives digits 1,2,1,2, or 0,1,0,1 once shifted.
        if (cb <= 4) {                              // 4 coefficients, quad
            boolean unsigned = cb > 2;
            for (int k = 0; k < width; k += 4) {
                int idx = h.decode(reader);
                int v0;
                int v1;
                int v2;
                int v3;
                if (unsigned) {
                    v0 = idx / 27;
                    v1 = (idx / 9) % 3;
                    v2 = (idx / 3) % 3;
                    v3 = idx % 3;
                    if (v0 != 0 && reader.bit()) {
                        v0 = -v0;
                    }
                    if (v1 != 0 && reader.bit()) {
                        v1 = -v1;
                    }
                    if (v2 != 0 && reader.bit()) {
                        v2 = -v2;
                    }
                    if (v3 != 0 && reader.bit()) {
                        v3 = -v3;
                    }
                } else {
                    v0 = idx / 27 - 1;
                    v1 = (idx / 9) % 3 - 1;
                    v2 = (idx / 3) % 3 - 1;
                    v3 = idx % 3 - 1;
                }
                q[base + k] = v0;
                q[base + k + 1] = v1;
                q[base + k + 2] = v2;
                q[base + k + 3] = v3;
            }
            return;
        }
        // pairs: books 5/6 -> -4..4, 7/8 -> 0..7, 9/10 -> 0..12,
        // 11 -> 0..16 with 16 as escape
        int mod, off;
        boolean unsigned;
        // Pair index is idx / mod and idx % mod minus off. Example book 5, idx 10: 1 - 4 and 1 - 4
        // give -3, -3.
        switch (cb) {
            case 5, 6 -> {
                mod = 9;
                off = 4;
                unsigned = false;
            }
            case 7, 8 -> {
                mod = 8;
                off = 0;
                unsigned = true;
            }
            case 9, 10 -> {
                mod = 13;
                off = 0;
                unsigned = true;
            }
            default -> {
                mod = 17;
                off = 0;
                unsigned = true;
            }
        }
        for (int k = 0; k < width; k += 2) {
            int idx = h.decode(reader);
            int v0 = idx / mod - off;
            int v1 = idx % mod - off;
            if (unsigned) {
                if (v0 != 0 && reader.bit()) {
                    v0 = -v0;
                }
                if (v1 != 0 && reader.bit()) {
                    v1 = -v1;
                }
                // In book 11 a magnitude of 16 is an escape; the full magnitude follows the sign
                // bits and the sign is reapplied. Example idx 288 gives 16 and 16, so both values
                // read an escape.
                if (cb == 11) {
                    if (Math.abs(v0) == 16) {
                        v0 = Integer.signum(v0) * escape();
                    }
                    if (Math.abs(v1) == 16) {
                        v1 = Integer.signum(v1) * escape();
                    }
                }
            }
            q[base + k] = v0;
            q[base + k + 1] = v1;
        }
    }

    /**
     * Reads n ones ended by a zero, then an (n + 4)-bit word, giving 2^(n+4) plus that word: n = 0
     * covers 16..31, n = 1 32..63, up to 8191 at the cap of 8.
     */
    private int escape() {
        int n = 0;
        while (reader.bit()) {
            if (++n > 8) {
                throw new IllegalStateException("Bad escape code");
            }
        }
        return (1 << (n + 4)) + reader.read(n + 4);
    }

    /**
     * Turns quantized values into spectral values in spec, writing only bands below maxSfb and
     * leaving intensity bands at zero for stereo to fill.
     */
    private void finishChannel(Ics info) {
        float[] spec = info.spec;
        int[] q = info.quant;
        Arrays.fill(spec, 0f);
        boolean shortWin = info.windowSequence == EIGHT_SHORT;
        short[] swb = shortWin ? swbShort : swbLong;
        int winLen = shortWin ? 128 : 1024;
        int win = 0;
        for (int g = 0; g < info.numGroups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int i = g * 64 + sfb;
                int cb = info.sectCb[i];
                int start = swb[sfb];
                int end = swb[sfb + 1];
                for (int w = 0; w < info.groupLen[g]; w++) {
                    int base = (win + w) * winLen;
                    // Zero and intensity bands stay at zero here; a right channel's intensity
                    // bands are filled later from the left channel in stereo.
                    if (cb == ZERO_HCB || cb == INTENSITY_HCB || cb == INTENSITY_HCB2) {
                        continue;
                    }
                    if (cb == NOISE_HCB) {
                        // PNS: random noise scaled so the band's norm
                        // is 2^(sf/4)
                        double energy = 0;
                        for (int k = start; k < end; k++) {
                            // int overflow gives the 32-bit modulo of the congruential step; each
                            // window of a group gets fresh noise.
                            randomState = randomState * 1664525 + 1013904223;
                            float v = randomState;
                            spec[base + k] = v;
                            energy += (double) v * v;
                        }
                        // Noise uses the raw noise energy with no 100 offset, unlike spectral
                        // bands.
                        double scale = Math.pow(2, 0.25 * info.sf[i]) / Math.sqrt(energy);
                        for (int k = start; k < end; k++) {
                            spec[base + k] *= (float) scale;
                        }
                        continue;
                    }
                    // Value = sign * |q|^(4/3) * 2^((sf - 100) / 4). Example sf 100, q = -8:
                    // 8^(4/3) is 16, so -16.
                    float gain = (float) Math.pow(2, 0.25 * (info.sf[i] - 100));
                    for (int k = start; k < end; k++) {
                        int v = q[base + k];
                        if (v != 0) {
                            int mag = Math.abs(v);
                            float pow = mag < POW43.length ? POW43[mag] : (float) Math.pow(mag, 4.0 / 3.0);
                            spec[base + k] = (v < 0 ? -pow : pow) * gain;
                        }
                    }
                }
            }
            win += info.groupLen[g];
        }
    }

    /**
     * Applies intensity and M/S stereo in place, using the left channel's window layout, which the
     * common window guarantees is shared.
     */
    private void stereo(Ics left, Ics right, int msPresent, boolean[] msUsed) {
        boolean shortWin = left.windowSequence == EIGHT_SHORT;
        short[] swb = shortWin ? swbShort : swbLong;
        int winLen = shortWin ? 128 : 1024;
        int win = 0;
        for (int g = 0; g < left.numGroups; g++) {
            for (int sfb = 0; sfb < left.maxSfb; sfb++) {
                int i = g * 64 + sfb;
                int start = swb[sfb];
                int end = swb[sfb + 1];
                int cbR = right.sectCb[i];
                // Mode 2 applies M/S to every band; mode 1 only to flagged bands.
                boolean ms = msPresent == 2 || (msPresent == 1 && msUsed[i]);
                for (int w = 0; w < left.groupLen[g]; w++) {
                    int base = (win + w) * winLen;
                    if (cbR == INTENSITY_HCB || cbR == INTENSITY_HCB2) {
                        // intensity stereo: right = +/- left * 0.5^(sf/4)
                        float scale = (float) Math.pow(0.5, 0.25 * right.sf[i]);
                        // Book 15 keeps the left phase and 14 inverts it; a set M/S flag for the
                        // band swaps them. Scale example: sf 8 gives 0.5^2 = 0.25.
                        int sign = cbR == INTENSITY_HCB ? 1 : -1;
                        if (msPresent == 1 && msUsed[i]) {
                            sign = -sign;
                        }
                        for (int k = start; k < end; k++) {
                            right.spec[base + k] = left.spec[base + k] * scale * sign;
                        }
                    } else if (ms && left.sectCb[i] != NOISE_HCB && cbR != NOISE_HCB) {
                        // Rebuilds left = mid + side and right = mid - side; bands where either
                        // side is noise are left alone.
                        for (int k = start; k < end; k++) {
                            float mid = left.spec[base + k];
                            float side = right.spec[base + k];
                            left.spec[base + k] = mid + side;
                            right.spec[base + k] = mid - side;
                        }
                    }
                }
            }
            win += left.groupLen[g];
        }
    }

    /**
     * Runs each window's TNS filters in place as all-pole filters over their spectral regions.
     */
    private void applyTns(Ics info) {
        if (!info.tns) {
            return;
        }
        boolean shortWin = info.windowSequence == EIGHT_SHORT;
        short[] swb = shortWin ? swbShort : swbLong;
        int winLen = shortWin ? 128 : 1024;
        // Filter regions are clipped to the smaller of the rate's TNS band limit and maxSfb.
        int maxBands = Math.min(shortWin ? TNS_MAX_SHORT[rateIndex] : TNS_MAX_LONG[rateIndex], info.maxSfb);
        int numSwb = swb.length - 1;
        for (int w = 0; w < info.numWindows; w++) {
            int bottom = numSwb;
            for (int f = 0; f < info.nFilt[w]; f++) {
                int top = bottom;
                // Filters stack downward from the top band: lengths 20 then 10 with 49 bands give
                // regions 29..49 and 19..29.
                bottom = Math.max(0, top - info.tnsLength[w][f]);
                int order = info.tnsOrder[w][f];
                if (order == 0) {
                    continue;
                }
                int start = swb[Math.min(bottom, maxBands)];
                int end = swb[Math.min(top, maxBands)];
                int size = end - start;
                if (size <= 0) {
                    continue;
                }
                float[] lpc = info.tnsLpc[w][f];
                int base = w * winLen;
                // Direction set runs from the top of the region downward, otherwise upward; both
                // use already filtered outputs.
                if (info.tnsDirection[w][f]) {
                    for (int n = 0; n < size; n++) {
                        int k = base + end - 1 - n;
                        float y = info.spec[k];
                        // History is limited to n so the filter never reads coefficients outside
                        // its region.
                        for (int i = 1; i <= Math.min(order, n); i++) {
                            y -= lpc[i] * info.spec[k + i];
                        }
                        info.spec[k] = y;
                    }
                } else {
                    for (int n = 0; n < size; n++) {
                        int k = base + start + n;
                        float y = info.spec[k];
                        for (int i = 1; i <= Math.min(order, n); i++) {
                            y -= lpc[i] * info.spec[k - i];
                        }
                        info.spec[k] = y;
                    }
                }
            }
        }
    }

    /**
     * Inverse-transforms one channel, windows the result and overlap-adds it. The rising half of
     * each window follows the previous frame's shape and the falling half the current one.
     */
    private void synth(Ics info, int ch) {
        float[] out = chanOut[ch];
        float[] ov = overlap[ch];
        float[] prevLong = prevShape[ch] == 1 ? KBD_LONG : SINE_LONG;
        float[] prevShort = prevShape[ch] == 1 ? KBD_SHORT : SINE_SHORT;
        float[] curLong = info.windowShape == 1 ? KBD_LONG : SINE_LONG;
        float[] curShort = info.windowShape == 1 ? KBD_SHORT : SINE_SHORT;

        // windowed time-domain samples: 2/N normalization folded in
        final double scale = 2.0 / 2048.0;
        if (info.windowSequence == EIGHT_SHORT) {
            // Eight short blocks are summed into time, so it must start cleared; the blocks sit at
            // 448 + 128*w and overlap by 128, covering 448..1599.
            Arrays.fill(time, 0f);
            for (int w = 0; w < 8; w++) {
                shortMdct.inverse(info.spec, w * 128, shortTime, 0, 2.0 / 256.0);
                float[] left = w == 0 ? prevShort : curShort;
                int offset = 448 + 128 * w;
                for (int n = 0; n < 128; n++) {
                    time[offset + n] += shortTime[n] * left[n];
                }
                for (int n = 128; n < 256; n++) {
                    time[offset + n] += shortTime[n] * curShort[n];
                }
            }
        } else {
            // Long blocks yield 2048 samples scaled by 2/2048.
            longMdct.inverse(info.spec, 0, time, 0, scale);
            if (info.windowSequence == LONG_STOP) {
                // LONG_STOP: zero before 448, a short rise over 448..575, and 576..1023 left at
                // full gain.
                for (int n = 0; n < 448; n++) {
                    time[n] = 0;
                }
                for (int n = 0; n < 128; n++) {
                    time[448 + n] *= prevShort[n];
                }
            } else {
                for (int n = 0; n < 1024; n++) {
                    time[n] *= prevLong[n];
                }
            }
            // LONG_START mirrors this: full gain to 1471, a short fall over 1472..1599, zero from
            // 1600.
            if (info.windowSequence == LONG_START) {
                for (int n = 0; n < 128; n++) {
                    time[1472 + n] *= curShort[128 + n];
                }
                for (int n = 1600; n < 2048; n++) {
                    time[n] = 0;
                }
            } else {
                for (int n = 1024; n < 2048; n++) {
                    time[n] *= curLong[n];
                }
            }
        }
        // First half plus saved tail is this frame's output; the second half becomes the tail for
        // the next frame.
        for (int n = 0; n < 1024; n++) {
            out[n] = time[n] + ov[n];
            ov[n] = time[1024 + n];
        }
        // Stored after use so the next frame's rising half matches this frame's falling half.
        prevShape[ch] = info.windowShape;
    }

    /**
     * Sine window sin(π/n * (i + 0.5)) over n samples.
     */
    private static float[] sine(int n) {
        float[] win = new float[n];
        for (int i = 0; i < n; i++) {
            win[i] = (float) Math.sin(Math.PI / n * (i + 0.5));
        }
        return win;
    }

    /**
     * Builds a Kaiser kernel over half + 1 points and sets each window value to the square root of
     * the running kernel sum divided by the total, mirrored onto the second half. Example n = 256
     * uses 129 kernel points.
     */
    private static float[] kbd(int n, double alpha) {
        int half = n / 2;
        double[] kern = new double[half + 1];
        double sum = 0;
        for (int i = 0; i <= half; i++) {
            // Maps kernel index 0..half onto x in -1..1.
            double x = (i - half / 2.0) / (half / 2.0);
            kern[i] = bessel(Math.PI * alpha * Math.sqrt(Math.max(0, 1 - x * x)));
            sum += kern[i];
        }
        float[] win = new float[n];
        double acc = 0;
        for (int i = 0; i < half; i++) {
            acc += kern[i];
            win[i] = (float) Math.sqrt(acc / sum);
            win[n - 1 - i] = win[i];
        }
        return win;
    }

    /**
     * Zeroth-order modified Bessel function by its power series: each term is (x²/4)^k / (k!)². It
     * stops once a term drops below 1e-15 of the sum, or after 59 terms.
     */
    private static double bessel(double x) {
        double sum = 1;
        double term = 1;
        double xx = x * x / 4;
        for (int k = 1; k < 60; k++) {
            term *= xx / ((double) k * k);
            sum += term;
            if (term < sum * 1e-15) {
                break;
            }
        }
        return sum;
    }
}
