package com.ixrolio.velocityprime.codec.flac;

import com.ixrolio.velocityprime.codec.AudioDecoder;

/**
 * A FLAC decoder: consumes one FLAC frame per {@link #decode} call and
 * produces interleaved {@code [-1,1]} float PCM. It parses the frame header
 * (sync, block size, sample rate, channel assignment, sample size), dispatches
 * each subframe to constant / verbatim / fixed-predictor / LPC decoding, undoes
 * wasted bits and inter-channel stereo decorrelation, then rescales to samples.
 */
public final class FlacDecoder implements AudioDecoder {

    // FLAC standard sample-rate table (codes 1..11); code 0 = from STREAMINFO.
    private static final int[] RATES = {0, 88200, 176400, 192000, 8000, 16000, 22050,
        24000, 32000, 44100, 48000, 96000};
    /**
     * Indexed by the 3-bit sample-size code. Codes 0 and 3 map to 0; code 0 defers to STREAMINFO
     * and a reserved code is rejected later.
     */
    private static final int[] SIZES = {0, 8, 12, 0, 16, 20, 24, 32};

    private final FlacInfo info;
    private final FlacBits bits = new FlacBits();
    private final int rate;
    private final int channels;
    private final int maxFrames;

    private long[][] samples; // [channel][sample]
    private int lastBits;      // bit depth of the most recently decoded frame
    private int lastRate;

    public FlacDecoder(byte[] csd, int sampleRate, int channels) {
        FlacInfo i = FlacInfo.parse(csd);
        this.info = i;
        this.rate = i != null ? i.sampleRate() : sampleRate;
        this.channels = i != null ? i.channels() : channels;
        // A maxBlock below 16 is treated as unknown, and the 16-bit limit 65535 is used instead.
        this.maxFrames = i != null && i.maxBlock() >= 16 ? i.maxBlock() : 65535;
        // At least one channel is allocated so samples[0] exists for the size check in decodeRaw.
        this.samples = new long[Math.max(1, this.channels)][maxFrames];
    }

    @Override public int sampleRate() { return rate; }
    @Override public int channels()   { return channels; }
    @Override public int maxFrames()  { return maxFrames; }

    /** Bit depth of the last decoded frame. */
    public int lastBits() { return lastBits; }
    /** Sample rate of the last decoded frame. */
    public int lastRate() { return lastRate; }

    @Override
    public int decode(byte[] data, int offset, int len, float[] out) {
        int n = decodeRaw(data, offset, len);
        // decodeRaw sets lastBits first. Example: 16-bit gives a scale of 1/32768, so -32768 maps
        // to -1.0.
        float scale = (float) (1.0 / (1L << (lastBits - 1)));
        for (int c = 0; c < channels; c++) {
            long[] s = samples[c];
            // Interleaves the output: sample i of channel c goes to out[i*channels + c], so out
            // must hold n*channels floats.
            for (int i = 0, o = c; i < n; i++, o += channels) {
                out[o] = s[i] * scale;
            }
        }
        return n;
    }

    /**
     * Decodes one frame into the per-channel sample arrays and returns the block
     * size. Also records {@link #lastBits} and {@link #lastRate}.
     */
    public int decodeRaw(byte[] data, int offset, int len) {
        FlacBits r = bits;
        r.reset(data, offset, len);

        // 15 sync bits 111111111111100.
        if (r.read(15) != 0x7FFC) throw new IllegalStateException("FLAC frame sync not found");
        r.read(1); // blocking strategy, unused
        int bsCode = r.read(4);
        int rateCode = r.read(4);
        int chCode = r.read(4);
        int bpsCode = r.read(3);
        r.read(1); // reserved

        // Coded frame/sample number (UTF-8 style) — value unused, walk past it.
        int first = r.read(8);
        // The leading byte gives the count of continuation bytes, e.g. 0xC5 has 1 and 0xFE has 6.
        int more = first < 0x80 ? 0 : first < 0xE0 ? 1 : first < 0xF0 ? 2
                : first < 0xF8 ? 3 : first < 0xFC ? 4 : first < 0xFE ? 5 : 6;
        for (int i = 0; i < more; i++) {
            r.read(8);
        }

        // Header fields appear in this order after the coded number: 8/16-bit block size, then
        // rate, then CRC. Reordering these reads misparses the header.
        int block = switch (bsCode) {
            case 0 -> throw new IllegalStateException("Reserved FLAC block size");
            case 1 -> 192;
            // Codes 2–5 give 576, 1152, 2304 and 4608.
            case 2, 3, 4, 5 -> 576 << (bsCode - 2);
            case 6 -> r.read(8) + 1;
            case 7 -> r.read(16) + 1;
            // Codes 8–15 give 256 << (code-8), i.e. 256 up to 32768.
            default -> 256 << (bsCode - 8);
        };

        int frameRate = switch (rateCode) {
            case 0 -> info != null ? info.sampleRate() : rate;
            case 12 -> r.read(8) * 1000;
            case 13 -> r.read(16);
            case 14 -> r.read(16) * 10;
            case 15 -> throw new IllegalStateException("Invalid FLAC sample rate code");
            default -> RATES[rateCode];
        };

        int bps = bpsCode == 0 ? (info != null ? info.bits() : 16) : SIZES[bpsCode];
        if (bps == 0) throw new IllegalStateException("Reserved FLAC sample size");

        r.read(8); // CRC-8 of header (not verified)

        // Channel count / stereo assignment.
        int nch = chCode < 8 ? chCode + 1 : 2;
        if (chCode > 10) throw new IllegalStateException("Reserved FLAC channel assignment");
        if (nch != channels) {
            throw new IllegalStateException("FLAC frame has " + nch + " channels, stream has " + channels);
        }

        // The buffer only grows, so a later smaller block reuses it.
        if (block > samples[0].length) {
            samples = new long[channels][block];
        }

        for (int c = 0; c < nch; c++) {
            // Side channel of a stereo-decorrelated block carries one extra bit.
            boolean side = (chCode == 8 && c == 1) || (chCode == 9 && c == 0) || (chCode == 10 && c == 1);
            subframe(r, samples[c], block, bps + (side ? 1 : 0));
            // Checked per channel so garbage from a zero-filled tail never reaches decorrelation.
            if (r.overrun) {
                throw new IllegalStateException("Truncated FLAC frame");
            }
        }

        // Undo inter-channel stereo decorrelation.
        long[] a = samples[0];
        long[] b = nch > 1 ? samples[1] : null;
        switch (chCode) {
            case 8 -> { // left + side
                for (int i = 0; i < block; i++) {
                    // right = left - side.
                    b[i] = a[i] - b[i];
                }
            }
            case 9 -> { // side + right
                for (int i = 0; i < block; i++) {
                    // left = side + right.
                    a[i] = a[i] + b[i];
                }
            }
            case 10 -> { // mid + side
                for (int i = 0; i < block; i++) {
                    long m = a[i];
                    long s = b[i];
                    // Mid lost its low bit, which equals the side's parity. Example: m=3, s=1
                    // gives m=7, left=4, right=3.
                    m = (m << 1) | (s & 1);
                    a[i] = (m + s) >> 1;
                    b[i] = (m - s) >> 1;
                }
            }
            default -> { /* independent */ }
        }

        // Set only after a frame fully decodes; a thrown frame leaves the previous values.
        lastBits = bps;
        lastRate = frameRate;
        return block;
    }

    /** Decoded integer samples of channel {@code c} from the last decoded frame. */
    public long[] channel(int c) {
        return samples[c];
    }

    /** Decodes one subframe of {@code n} samples at bit depth {@code bps}. */
    private static void subframe(FlacBits r, long[] s, int n, int bps) {
        // Every subframe starts with a zero padding bit.
        if (r.bit()) {
            throw new IllegalStateException("Bad FLAC subframe padding");
        }
        int type = r.read(6);
        int wasted = 0;
        if (r.bit()) {
            // The unary run plus one gives the wasted-bit count k. The samples are coded k bits
            // narrower and shifted back at the end.
            wasted = r.unary() + 1;
            bps -= wasted;
            if (bps <= 0) {
                throw new IllegalStateException("Bad FLAC wasted bits");
            }
        }

        if (type == 0) { // CONSTANT
            long v = r.signed(bps);
            for (int i = 0; i < n; i++) {
                s[i] = v;
            }
        } else if (type == 1) { // VERBATIM
            for (int i = 0; i < n; i++) {
                s[i] = r.signed(bps);
            }
        } else if (type >= 8 && type <= 12) { // FIXED
            int order = type - 8;
            // Warm-up samples are stored verbatim and must fit in the block.
            if (order > n) {
                throw new IllegalStateException("FLAC predictor order exceeds block");
            }
            for (int i = 0; i < order; i++) {
                s[i] = r.signed(bps);
            }
            residual(r, s, n, order);
            fixed(s, n, order);
        } else if (type >= 32) { // LPC
            // Types 32–63 give LPC orders 1–32.
            int order = (type - 31);
            if (order > n) {
                throw new IllegalStateException("FLAC predictor order exceeds block");
            }
            for (int i = 0; i < order; i++) {
                s[i] = r.signed(bps);
            }
            int precision = r.read(4) + 1;
            // The 4-bit code 15 (precision 16) is reserved.
            if (precision == 16) {
                throw new IllegalStateException("Invalid FLAC coefficient precision");
            }
            int shift = (int) r.signed(5);
            if (shift < 0) {
                throw new IllegalStateException("Negative FLAC quantisation shift");
            }
            long[] coef = new long[order];
            for (int i = 0; i < order; i++) {
                coef[i] = r.signed(precision);
            }
            residual(r, s, n, order);
            lpc(s, n, coef, order, shift);
        } else {
            throw new IllegalStateException("Reserved FLAC subframe type " + type);
        }

        // Wasted bits are restored after prediction, because prediction runs on the narrowed
        // values.
        if (wasted > 0) {
            for (int i = 0; i < n; i++) {
                s[i] <<= wasted;
            }
        }
    }

    /** Decodes Rice-coded residual partitions directly into {@code s[order..n)}. */
    private static void residual(FlacBits r, long[] s, int n, int order) {
        int method = r.read(2);
        if (method > 1) {
            throw new IllegalStateException("Reserved FLAC residual coding");
        }
        int paramBits = method == 0 ? 4 : 5;
        int escape = method == 0 ? 15 : 31;
        int porder = r.read(4);
        int parts = 1 << porder;
        int per = n >> porder;
        // The block must split evenly into 2^porder partitions, and the first partition must have
        // room for the warm-up samples.
        if (per << porder != n || per < order) {
            throw new IllegalStateException("Bad FLAC partition order");
        }
        int i = order;
        for (int part = 0; part < parts; part++) {
            // The first partition excludes the order warm-up samples already read.
            int count = part == 0 ? per - order : per;
            int k = r.read(paramBits);
            if (k == escape) {
                // Partition stored with a fixed field width.
                int raw = r.read(5);
                for (int j = 0; j < count; j++) {
                    s[i++] = r.signed(raw);
                }
            } else if (k == 0) {
                for (int j = 0; j < count; j++) {
                    int u = r.unary();
                    // Zigzag decoding: 0→0, 1→-1, 2→1, 3→-2.
                    s[i++] = (u >>> 1) ^ -(u & 1);
                }
            } else {
                for (int j = 0; j < count; j++) {
                    // Rice code: the unary quotient shifted by k, plus k low bits.
                    long u = ((long) r.unary() << k) | (r.read(k) & 0xFFFFFFFFL);
                    s[i++] = (u >>> 1) ^ -(u & 1);
                }
            }
        }
    }

    /** Fixed predictors of order 0–4, applied in place: s[i] = residual + predict. */
    private static void fixed(long[] s, int n, int order) {
        // Prediction starts at index order, so the warm-up samples are left as read.
        switch (order) {
            case 0 -> { /* identity: residual is the sample */ }
            case 1 -> {
                for (int i = 1; i < n; i++) {
                    s[i] += s[i - 1];
                }
            }
            case 2 -> {
                for (int i = 2; i < n; i++) {
                    s[i] += 2 * s[i - 1] - s[i - 2];
                }
            }
            case 3 -> {
                for (int i = 3; i < n; i++) {
                    s[i] += 3 * s[i - 1] - 3 * s[i - 2] + s[i - 3];
                }
            }
            default -> { // 4
                for (int i = 4; i < n; i++) {
                    s[i] += 4 * s[i - 1] - 6 * s[i - 2] + 4 * s[i - 3] - s[i - 4];
                }
            }
        }
    }

    /** LPC prediction across the whole block: s[i] += (Σ coef[j]·s[i-1-j]) >> shift. */
    private static void lpc(long[] s, int n, long[] coef, int order, int shift) {
        for (int i = order; i < n; i++) {
            long sum = 0;
            for (int j = 0; j < order; j++) {
                sum += coef[j] * s[i - 1 - j];
            }
            // The arithmetic shift floors toward negative infinity.
            s[i] += sum >> shift;
        }
    }

    @Override
    public void reset() {
        // Frames are self-contained; nothing carries across a seek.
    }
}
