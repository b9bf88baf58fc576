/*
 * Encodes interleaved 16-bit PCM into a FLAC file. The constructor writes the "fLaC" marker, a
 * STREAMINFO block with zeroed sizes and digest, and an optional VORBIS_COMMENT block. write()
 * copies samples into per-channel 4096-sample buffers and turns each full buffer into one frame:
 * channel-assignment choice, a header with CRC-8, one subframe per channel, then a CRC-16.
 * finish() encodes the partial last block and patches STREAMINFO in place, so it must follow the
 * last write(). Every frame reuses the same scratch arrays and writers, so calls must not overlap.
 */
package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.internal.BitWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure-Java FLAC encoder writing native .flac files. The encoder is stream-oriented:
 * call {@link #write(short[], int, int)} repeatedly and {@link #finish()} once at the
 * end; frames are emitted as soon as they complete, so the stream never buffers a file.
 *
 * <p>Each subframe tries every fixed order and several LPC orders (Levinson-Durbin),
 * keeping whichever costs the fewest bits, with Rice partition orders chosen by
 * estimated bit cost. Residuals are Rice-coded with per-partition parameters, and
 * verbatim is the fallback when nothing compresses. Stereo streams pick the cheapest
 * of independent, left-side, right-side and mid-side coding.
 */
public final class FlacEncoder implements AutoCloseable {

    private static final int BLOCK = 4096;   // fixed blocksize -> fixed-blocksize stream
    private static final int MAX_LPC = 12;
    private static final int PRECISION = 13; // LPC coefficient precision in bits

    /**
     * CRC-8 table for frame headers, polynomial 0x07, processed most significant bit first.
     */
    private static final int[] CRC8 = new int[256];

    /**
     * CRC-16 table for whole frames, polynomial 0x8005, most significant bit first.
     */
    private static final int[] CRC16 = new int[256];

    static {
        // Each entry is the CRC of one byte, found by shifting it through eight steps and XORing
        // the polynomial whenever the top bit falls out.
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 0x80) != 0 ? ((c << 1) ^ 0x07) & 0xFF : (c << 1) & 0xFF;
            }
            CRC8[i] = c;
            // The 16-bit table starts each byte in the high half, so the top bit tested is bit 15.
            int d = i << 8;
            for (int k = 0; k < 8; k++) {
                d = (d & 0x8000) != 0 ? ((d << 1) ^ 0x8005) & 0xFFFF : (d << 1) & 0xFFFF;
            }
            CRC16[i] = d;
        }
    }

    /**
     * Stays open until finish() or close(); finish() also writes to it by absolute position to
     * patch STREAMINFO.
     */
    private final FileChannel ch;
    private final int rate, channels;

    private final int[][] block;   // frame samples [channel][sample]
    /**
     * Samples per channel currently buffered in block; a frame is encoded when it reaches BLOCK.
     */
    private int fill;
    private long frameNumber;
    private long totalSamples;
    /**
     * minFrame starts at MAX_VALUE so the first frame sets it, and writeStreamInfo emits 0 while
     * no frame exists.
     */
    private int minFrame = Integer.MAX_VALUE, maxFrame;
    private final MessageDigest md5;
    /**
     * Two bytes per sample per channel: 4096 samples times 8 channels times 2 bytes is exactly
     * 65536, the largest block this holds.
     */
    private final byte[] md5Buf = new byte[1 << 16];

    private final BitWriter bw = new BitWriter(BLOCK * 24);
    private final BitWriter trial = new BitWriter(BLOCK * 3);
    private final int[] residual = new int[BLOCK];
    private final int[] bestResidual = new int[BLOCK];
    private final long[] side = new long[BLOCK];
    /**
     * Mid and side candidates for stereo decorrelation, rebuilt for every frame.
     */
    private final int[] mid = new int[BLOCK];
    private final int[] sideI = new int[BLOCK];
    private final double[] window = new double[BLOCK];
    private final double[] autoc = new double[MAX_LPC + 1];
    /**
     * lpc[i][1..i] holds the order-i predictor coefficients filled in by levinson().
     */
    private final double[][] lpc = new double[MAX_LPC + 1][MAX_LPC + 1];
    private final int[] qcoef = new int[MAX_LPC];
    private final int[] bestCoef = new int[MAX_LPC];

    /**
     * Byte offset of the STREAMINFO block header, which finish() rewrites.
     */
    private final int streamInfoAt;
    private boolean finished;

    public FlacEncoder(Path out, int sampleRate, int channels,
                       Metadata metadata) throws IOException {
        // The frame header stores channels minus one in 3 bits, hence the 1 to 8 limit.
        if (channels < 1 || channels > 8) throw new IllegalArgumentException("FLAC supports 1-8 channels");
        this.rate = sampleRate;
        this.channels = channels;
        this.block = new int[channels][BLOCK];
        try { md5 = MessageDigest.getInstance("MD5"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        // Hann window applied before autocorrelation.
        for (int i = 0; i < BLOCK; i++) {
            // Zero at both ends and near 1 in the middle, which tapers the block edges before
            // autocorrelation.
            window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (BLOCK - 1.0));
        }

        ch = FileChannel.open(out, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        BitWriter h = new BitWriter(256);
        h.bits('f', 8);
        h.bits('L', 8);
        h.bits('a', 8);
        h.bits('C', 8);
        this.streamInfoAt = 4;  // STREAMINFO block header follows the 4-byte marker
        // STREAMINFO carries the last-block flag only when no comment block follows it.
        boolean hasTags = metadata != null && !metadata.isEmpty();
        // At this point no frame exists, nothing is finished and totals are zero, so sizes, sample
        // count and digest are written as zeros.
        writeStreamInfo(h, hasTags ? 0 : 1);
        if (hasTags) writeComments(h, metadata);
        write(h.array(), h.size());
    }

    /**
     * The body is 34 bytes: 2+2 block sizes, 3+3 frame sizes, 8 bytes packing rate (20 bits),
     * channels (3), bits per sample (5) and total samples (36), then a 16-byte MD5.
     */
    private void writeStreamInfo(BitWriter h, int lastBit) {
        h.bits(lastBit, 1);                             // last block
        h.bits(0, 7);                                   // type STREAMINFO
        h.bits(34, 24);                                 // length 34
        h.bits(BLOCK, 16);                              // min block
        h.bits(BLOCK, 16);                              // max block
        h.bits(minFrame == Integer.MAX_VALUE ? 0 : minFrame, 24);
        h.bits(maxFrame, 24);
        h.bits(rate, 20);
        h.bits(channels - 1, 3);
        h.bits(15, 5);                                  // 16 bps
        // Total samples is a 36-bit field, split into its top 4 bits and low 32 bits.
        h.bits(totalSamples >>> 32, 4);
        h.bits(totalSamples & 0xFFFFFFFFL, 32);
        // digest() resets the MessageDigest, so it runs only once the stream is finished; finish()
        // guards against a second call.
        byte[] sum = finished ? md5.digest() : new byte[16];
        for (byte b : sum) h.bits(b & 0xFF, 8);
    }

    /** VORBIS_COMMENT metadata block. */
    private static void writeComments(BitWriter h, Metadata m) {
        // Only non-null fields become "KEY=value" entries, encoded in UTF-8.
        List<byte[]> c = new ArrayList<>();
        if (m.title() != null) c.add(("TITLE=" + m.title()).getBytes(StandardCharsets.UTF_8));
        if (m.artist() != null) c.add(("ARTIST=" + m.artist()).getBytes(StandardCharsets.UTF_8));
        if (m.date() != null) c.add(("DATE=" + m.date()).getBytes(StandardCharsets.UTF_8));
        if (m.comment() != null) c.add(("COMMENT=" + m.comment()).getBytes(StandardCharsets.UTF_8));
        byte[] vendor = "Velocity Prime".getBytes(StandardCharsets.UTF_8);
        // Vendor length field plus vendor bytes plus count field, 4+14+4 = 22 bytes, then each
        // comment adds a 4-byte length and its bytes.
        int len = 4 + vendor.length + 4;            // vendor + comment count
        for (byte[] b : c) len += 4 + b.length;
        // Always the last metadata block, since it is written only after STREAMINFO.
        h.bits(1, 1);                               // last block
        h.bits(4, 7);                               // type VORBIS_COMMENT
        h.bits(len, 24);
        // Vorbis comment lengths are little-endian, unlike the big-endian FLAC fields around them.
        le32(h, vendor.length);
        for (byte b : vendor) h.bits(b & 0xFF, 8);
        le32(h, c.size());
        for (byte[] b : c) { le32(h, b.length); for (byte x : b) h.bits(x & 0xFF, 8); }
    }

    private static void le32(BitWriter h, int v) {
        h.bits(v & 0xFF, 8);
        h.bits((v >>> 8) & 0xFF, 8);
        h.bits((v >>> 16) & 0xFF, 8);
        h.bits((v >>> 24) & 0xFF, 8);
    }

    /**
     * A channel write can consume fewer bytes than remain, so it repeats until the buffer is
     * drained.
     */
    private void write(byte[] data, int n) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(data, 0, n);
        while (bb.hasRemaining()) ch.write(bb);
    }

    /** Feed interleaved 16-bit samples. */
    public void write(short[] pcm, int off, int frames) throws IOException {
        // Copies in chunks of whatever fits: with fill 4000 and 200 frames, 96 go in, a frame is
        // encoded, then the other 104 start the next block.
        int i = 0;
        while (i < frames) {
            int take = Math.min(frames - i, BLOCK - fill);
            for (int s = 0; s < take; s++) {
                // off indexes pcm directly in shorts, while i and s count whole frames of
                // interleaved channels.
                int base = off + (i + s) * channels;
                for (int c = 0; c < channels; c++) block[c][fill + s] = pcm[base + c];
            }
            fill += take; i += take;
            // Encoding happens only on a full block, so every frame except the one flushed by
            // finish() holds exactly 4096 samples.
            if (fill == BLOCK) encodeBlock();
        }
    }

    private void encodeBlock() throws IOException {
        final int n = fill;
        // Returns without a frame when the sample count was an exact multiple of BLOCK and
        // finish() has nothing left.
        if (n == 0) return;
        int m = 0;
        // MD5 covers the raw interleaved samples as little-endian 16-bit values, taken before any
        // stereo decorrelation.
        for (int s = 0; s < n; s++) for (int c = 0; c < channels; c++) {
            int v = block[c][s];
            md5Buf[m++] = (byte) v; md5Buf[m++] = (byte) (v >> 8);
        }
        md5.update(md5Buf, 0, m);
        bw.reset();

        // Channel assignment: for stereo choose among independent, left-side,
        // right-side and mid-side using a fixed-order cost estimate.
        int assignment = channels - 1;
        int[][] subs = block;
        if (channels == 2) {
            long costL = estimate(block[0], n, 16);
            long costR = estimate(block[1], n, 16);
            for (int s = 0; s < n; s++) {
                // Side needs 17 bits, for example 32767 - (-32768) = 65535. Mid floors the
                // average; a decoder recovers the lost bit from side's parity.
                sideI[s] = block[0][s] - block[1][s];
                mid[s] = (block[0][s] + block[1][s]) >> 1;
            }
            long costS = estimate(sideI, n, 17);
            long costM = estimate(mid, n, 16);
            long ind = costL + costR, ls = costL + costS, rs = costR + costS, ms = costM + costS;
            long best = Math.min(Math.min(ind, ls), Math.min(rs, ms));
            // On ties the checks prefer left-side, then right-side, then mid-side, so independent
            // wins only when strictly cheapest. Codes 8, 9 and 10 are the FLAC assignments.
            if (best == ls) { assignment = 8; subs = new int[][]{block[0], sideI}; }
            else if (best == rs) { assignment = 9; subs = new int[][]{sideI, block[1]}; }
            else if (best == ms) { assignment = 10; subs = new int[][]{mid, sideI}; }
        }

        int headerStart = 0;
        bw.bits(0xFFF8, 16);                // fixed-blocksize sync
        // Code 0xC means 4096 samples; 0x7 means the block size minus one follows as a 16-bit
        // field.
        bw.bits(n == BLOCK ? 0xC : 0x7, 4); // 4096, or explicit 16-bit final block size
        bw.bits(rateCode(), 4);
        bw.bits(assignment, 4);
        bw.bits(4, 3);                      // 16 bits per sample
        bw.bits(0, 1);
        // A fixed-blocksize stream numbers frames, not samples.
        utf8(bw, frameNumber);
        if (n != BLOCK) bw.bits(n - 1, 16);
        int rc = rateCode();
        // Rates without a table code are stored after the header, for example 12000 as code 0xC
        // with byte 12.
        if (rc == 0xC) bw.bits(rate / 1000, 8);
        else if (rc == 0xD) bw.bits(rate, 16);
        else if (rc == 0xE) bw.bits(rate / 10, 16);

        int crc8 = 0;
        byte[] buf = bw.array();
        // The header is byte-aligned here (32 fixed bits, whole UTF-8 bytes, whole optional
        // fields), so the CRC-8 runs over complete bytes.
        for (int i = headerStart; i < bw.size(); i++) crc8 = CRC8[(crc8 ^ buf[i]) & 0xFF];
        bw.bits(crc8, 8);

        for (int c = 0; c < subs.length; c++) {
            int bps = 16;
            // The side channel is the one that needs 17 bits in each decorrelated assignment.
            if ((assignment == 8 && c == 1) || (assignment == 9 && c == 0)
                    || (assignment == 10 && c == 1)) bps = 17;
            subframe(subs[c], n, bps);
        }
        // Padding to a byte boundary lets the CRC-16 cover whole bytes and starts the footer on a
        // byte.
        bw.align();
        int crc16 = 0;
        buf = bw.array();
        // The CRC-16 covers the whole frame, including the header and its CRC-8.
        for (int i = 0; i < bw.size(); i++) crc16 = ((crc16 << 8) & 0xFFFF) ^ CRC16[((crc16 >> 8) ^ buf[i]) & 0xFF];
        bw.bits(crc16, 16);
        write(bw.array(), bw.size());

        // Frame sizes are in bytes, including the CRC-16 just written.
        minFrame = Math.min(minFrame, bw.size());
        maxFrame = Math.max(maxFrame, bw.size());
        totalSamples += n;
        frameNumber++;
        fill = 0;
    }

    /**
     * Common rates map to table codes; others fall back to explicit kHz (8 bits), Hz (16 bits) or
     * tens of Hz (16 bits).
     */
    private int rateCode() {
        return switch (rate) {
            case 88200 -> 0x1; case 176400 -> 0x2; case 192000 -> 0x3;
            case 8000 -> 0x4; case 16000 -> 0x5; case 22050 -> 0x6; case 24000 -> 0x7;
            case 32000 -> 0x8; case 44100 -> 0x9; case 48000 -> 0xA; case 96000 -> 0xB;
            default -> rate % 1000 == 0 && rate / 1000 < 256 ? 0xC : (rate < 65536 ? 0xD : 0xE);
        };
    }

    /** FLAC frame-number UTF-8 variant (up to 36 bits). */
    private static void utf8(BitWriter w, long v) {
        // For v = 200: two bytes, lead 0xC0, first byte 0xC0 | 3 = 0xC3, then 0x80 | 8 = 0x88.
        if (v < 0x80) { w.bits(v, 8); return; }
        int bytes = v < 0x800 ? 2 : v < 0x10000 ? 3 : v < 0x200000 ? 4
                  : v < 0x4000000 ? 5 : v < 0x80000000L ? 6 : 7;
        // Sets as many leading one bits as there are bytes, for example 0xC0 for two and 0xFE for
        // seven.
        int lead = (0xFF00 >> bytes) & 0xFF;
        w.bits(lead | (int) (v >>> (6 * (bytes - 1))), 8);
        for (int i = bytes - 2; i >= 0; i--) w.bits(0x80 | (int) ((v >>> (6 * i)) & 0x3F), 8);
    }

    /** Estimate the cheapest fixed-order coding cost in bits. */
    private long estimate(int[] x, int n, int bps) {
        // Reuses the shared residual array, which subframe() later recomputes, so its contents
        // after this call mean nothing.
        long best = Long.MAX_VALUE;
        for (int order = 0; order <= 4; order++) {
            fixedResidual(x, n, order, residual);
            best = Math.min(best, riceCost(residual, n, order));
        }
        return best;
    }

    private static void fixedResidual(int[] x, int n, int order, int[] r) {
        // Warm-up positions are zeroed; cost functions skip them and they are written verbatim.
        for (int i = 0; i < order && i < n; i++) r[i] = 0;
        switch (order) {
            // Order 0 is the signal itself; order k is the k-th difference, with binomial
            // coefficients.
            case 0 -> System.arraycopy(x, 0, r, 0, n);
            case 1 -> { for (int i = 1; i < n; i++) r[i] = x[i] - x[i - 1]; }
            case 2 -> { for (int i = 2; i < n; i++) r[i] = x[i] - 2 * x[i - 1] + x[i - 2]; }
            case 3 -> { for (int i = 3; i < n; i++) r[i] = x[i] - 3 * x[i - 1] + 3 * x[i - 2] - x[i - 3]; }
            default -> { for (int i = 4; i < n; i++) r[i] = x[i] - 4 * x[i - 1] + 6 * x[i - 2] - 4 * x[i - 3] + x[i - 4]; }
        }
    }

    /**
     * Zigzag maps signed to unsigned (0→0, -1→1, 1→2, -2→3). k is the smallest parameter up to 14
     * with count·2^(k+1) ≥ sum. For count 100 and sum 1000, k = 3 and the cost is 125 + 400 = 525
     * bits.
     */
    private static long riceCost(int[] r, int n, int warmup) {
        long sum = 0;
        for (int i = warmup; i < n; i++) sum += (r[i] << 1) ^ (r[i] >> 31);
        int count = Math.max(1, n - warmup);
        int k = 0;
        while (k < 14 && ((long) count << (k + 1)) < sum) k++;
        return (sum >> k) + (long) count * (k + 1);
    }

    private void subframe(int[] x, int n, int bps) {
        boolean constant = true;
        // A block of one repeated value is coded as a CONSTANT subframe holding that single
        // sample.
        for (int i = 1; i < n && constant; i++) constant = x[i] == x[0];
        if (constant) {
            bw.bits(0, 1);
            bw.bits(0, 6);
            bw.bits(0, 1);
            bw.bits(x[0], bps);
            return;
        }

        // Starting at the verbatim size means a predictor is kept only when it is strictly
        // smaller.
        long bestBits = (long) n * bps;
        int bestType = -1, bestOrder = 0, bestShift = 0, bestPrec = 0;

        for (int order = 0; order <= 4 && order < n; order++) {
            fixedResidual(x, n, order, residual);
            // Eight header bits, the warm-up samples, then the cheapest Rice partitioning of the
            // residual.
            long bits = 8 + (long) order * bps + residualBits(residual, n, order, null);
            if (bits < bestBits) {
                bestBits = bits; bestType = 0; bestOrder = order;
                // Copied because the next order overwrites the residual array.
                System.arraycopy(residual, 0, bestResidual, 0, n);
            }
        }

        // LPC is tried only for blocks longer than 24 samples.
        if (n > MAX_LPC * 2) {
            for (int lag = 0; lag <= MAX_LPC; lag++) {
                double s = 0;
                for (int k = lag; k < n; k++) s += x[k] * window[k] * x[k - lag] * window[k - lag];
                autoc[lag] = s;
            }
            // A zero-energy windowed signal gives no usable predictor.
            if (autoc[0] > 0) {
                levinson();
                // Only even orders are tried, each quantized and checked separately.
                for (int order : new int[]{2, 4, 6, 8, 10, 12}) {
                    int shift = quantize(order);
                    if (shift < 0 || !lpcResidual(x, n, order, shift)) continue;
                    // LPC adds 4 precision bits, 5 shift bits and 13 bits per coefficient over the
                    // fixed cost.
                    long bits = 8 + (long) order * bps + 4 + 5 + order * PRECISION
                              + residualBits(residual, n, order, null);
                    if (bits < bestBits) {
                        bestBits = bits; bestType = 1; bestOrder = order; bestShift = shift; bestPrec = PRECISION;
                        System.arraycopy(qcoef, 0, bestCoef, 0, order);
                        System.arraycopy(residual, 0, bestResidual, 0, n);
                    }
                }
            }
        }

        if (bestType < 0) {                  // nothing beat verbatim
            bw.bits(0, 1);
            bw.bits(1, 6);
            bw.bits(0, 1);
            for (int i = 0; i < n; i++) bw.bits(x[i], bps);
            return;
        }
        bw.bits(0, 1);
        // Fixed types are 001xxx with the order; LPC types are 1xxxxx with order minus one, for
        // example 0x27 for order 8.
        bw.bits(bestType == 0 ? (8 | bestOrder) : (0x20 | (bestOrder - 1)), 6);
        bw.bits(0, 1);
        for (int i = 0; i < bestOrder; i++) bw.bits(x[i], bps);
        if (bestType == 1) {
            // Precision is stored minus one, so 13 is written as 12.
            bw.bits(bestPrec - 1, 4);
            bw.bits(bestShift, 5);
            for (int i = 0; i < bestOrder; i++) bw.bits(bestCoef[i], bestPrec);
        }
        // Repeats the partition choice of the estimate, this time writing it to the frame.
        residualBits(bestResidual, n, bestOrder, bw);
    }

    /**
     * Solves the normal equations order by order. Each step finds a reflection coefficient k,
     * updates the coefficients from the previous order and shrinks the error by 1 - k².
     */
    private void levinson() {
        final double[] err = new double[MAX_LPC + 1];
        // Levinson is ill-conditioned near singular windows; a tiny floor on the
        // initial error keeps the recursion away from division blow-ups.
        err[0] = autoc[0] * (1.0 + 1e-9);
        final double[] prev = new double[MAX_LPC + 1];
        for (int i = 1; i <= MAX_LPC; i++) {
            double acc = autoc[i];
            for (int j = 1; j < i; j++) acc -= prev[j] * autoc[i - j];
            // A zero error would divide by zero; k = 0 keeps the remaining orders unchanged.
            double k = err[i - 1] == 0 ? 0 : acc / err[i - 1];
            double[] cur = lpc[i];
            cur[i] = k;
            // Reads only prev, the order i-1 result, so writing cur cannot corrupt inputs still
            // needed.
            for (int j = 1; j < i; j++) cur[j] = prev[j] - k * prev[i - j];
            err[i] = err[i - 1] * (1 - k * k);
            System.arraycopy(cur, 0, prev, 0, i + 1);
        }
    }

    /** Quantize LPC coefficients into qcoef with a FLAC shift; -1 = won't fit. */
    private int quantize(int order) {
        double[] c = lpc[order];
        double max = 0;
        for (int i = 1; i <= order; i++) max = Math.max(max, Math.abs(c[i]));
        if (max <= 0 || Double.isNaN(max)) return -1;
        // Largest signed 13-bit magnitude, 4095.
        int limit = (1 << (PRECISION - 1)) - 1;
        int shift = 0;
        while (shift < 15 && max * (1 << (shift + 1)) <= limit) shift++;
        double err = 0;
        for (int i = 0; i < order; i++) {
            // Error feedback carries each rounding error into the next coefficient so the total
            // error stays small.
            double v = c[i + 1] * (1 << shift) + err;
            int q = (int) Math.round(v);
            // Clamps to -4096..4095, the signed 13-bit range.
            q = Math.max(-limit - 1, Math.min(limit, q));
            err = v - q;
            qcoef[i] = q;
        }
        return shift;
    }

    private boolean lpcResidual(int[] x, int n, int order, int shift) {
        for (int i = 0; i < order; i++) residual[i] = 0;
        for (int i = order; i < n; i++) {
            long sum = 0;
            for (int j = 0; j < order; j++) sum += (long) qcoef[j] * x[i - j - 1];
            // The shift floors the prediction, matching how a decoder rebuilds the sample from the
            // same integers.
            long r = x[i] - (sum >> shift);
            if (r > 0x1FFFFFFF || r < -0x20000000) return false;  // residual must stay within +-2^29
            residual[i] = (int) r;
        }
        return true;
    }

    /** Choose a partition order/parameters and optionally write the residual. */
    private long residualBits(int[] r, int n, int order, BitWriter out) {
        int bestPart = 0;
        long bestCost = Long.MAX_VALUE;
        int maxPart = 0;
        while (maxPart < 8 && (n >> (maxPart + 1)) << (maxPart + 1) == n && (n >> (maxPart + 1)) > order) maxPart++;
        for (int po = 0; po <= maxPart; po++) {
            // Two method bits plus four partition-order bits.
            long cost = 6;          // method + order fields
            int parts = 1 << po;
            int size = n >> po;
            for (int p = 0; p < parts; p++) {
                // The first partition skips the warm-up samples, which are not part of the
                // residual.
                int start = p == 0 ? order : p * size;
                int end = (p + 1) * size;
                long[] cp = partitionCost(r, start, end);
                cost += 4 + cp[0];
            }
            if (cost < bestCost) { bestCost = cost; bestPart = po; }
        }
        // With no writer, only the cost is needed, which is how estimates are made.
        if (out == null) return bestCost;

        // Parameters above 14 need the 5-bit form (method 1), since 15 is the escape code in the
        // 4-bit form.
        boolean wide = false;
        int parts = 1 << bestPart, size = n >> bestPart;
        int[] params = new int[parts];
        for (int p = 0; p < parts; p++) {
            int start = p == 0 ? order : p * size, end = (p + 1) * size;
            long[] cp = partitionCost(r, start, end);
            params[p] = (int) cp[1];
            if (params[p] > 14) wide = true;
        }
        out.bits(wide ? 1 : 0, 2);
        out.bits(bestPart, 4);
        for (int p = 0; p < parts; p++) {
            int start = p == 0 ? order : p * size, end = (p + 1) * size;
            int k = params[p];
            out.bits(k, wide ? 5 : 4);
            for (int i = start; i < end; i++) {
                // Each value is written as its zigzag quotient in unary followed by its low k
                // bits.
                int u = (r[i] << 1) ^ (r[i] >> 31);
                out.unary(u >>> k);
                if (k > 0) out.bits(u & ((1 << k) - 1), k);
            }
        }
        return bestCost;
    }

    private static long[] partitionCost(int[] r, int start, int end) {
        long sum = 0;
        // The mask keeps each zigzagged residual unsigned, so very large values still add
        // positively.
        for (int i = start; i < end; i++) sum += (((r[i] << 1) ^ (r[i] >> 31)) & 0xFFFFFFFFL);
        int count = Math.max(1, end - start);
        int bestK = 0; long best = Long.MAX_VALUE;
        // The guess matches riceCost's threshold rule; the loop then picks the exact cheapest k
        // among guess - 1, guess and guess + 1. The result is {bits, k}.
        int guess = 0; while (guess < 30 && ((long) count << (guess + 1)) < sum) guess++;
        for (int k = Math.max(0, guess - 1); k <= Math.min(30, guess + 1); k++) {
            long bits = (long) count * (k + 1) + (sum >> k);
            if (bits < best) { best = bits; bestK = k; }
        }
        return new long[]{best, bestK};
    }

    /** Rewrite STREAMINFO with final min/max/totals/MD5, then close. Idempotent. */
    public void finish() throws IOException {
        // Repeat calls return here, so the digest is taken and STREAMINFO patched only once.
        if (finished) return;
        encodeBlock();
        // Set before writeStreamInfo so the real MD5 goes in instead of zeros.
        finished = true;
        BitWriter h = new BitWriter(64);
        writeStreamInfo(h, 0);
        byte[] hdr = h.array();
        // Skip the first header byte so the last-block flag written at open stays as is.
        ByteBuffer bb = ByteBuffer.wrap(hdr, 1, h.size() - 1);
        // Position 5 is just past the header byte that holds the last-block flag and type.
        long p = streamInfoAt + 1;
        while (bb.hasRemaining()) p += ch.write(bb, p);
        ch.force(false);
        ch.close();
    }

    /**
     * Checks isOpen, so calling it after finish() does nothing.
     */
    @Override public void close() throws IOException {
        if (ch.isOpen()) ch.close();          // without finish(), STREAMINFO keeps its placeholder values
    }
}
