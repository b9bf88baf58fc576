/*
 * Decodes Ogg Opus packets into interleaved 48 kHz float samples. The constructor turns the
 * OpusHead header into a stream count, a stereo-stream count and a channel mapping, and builds one
 * Stream state per elementary stream. decode walks the sub-packets of a multistream packet in
 * order. decodeStream splits each one into frames by its TOC code, and decodeFrame runs SILK, CELT
 * or both into that stream's out buffer. enqueue moves the decoded audio into the stream's FIFO.
 * emit then interleaves only as many samples as every FIFO holds, applying the mapping and gain,
 * and drops them from the FIFOs.
 */
package com.ixrolio.velocityprime.codec.opus;

import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.vorbis.VorbisDecoder;

import java.util.Arrays;

/**
 * Opus decoder: an Ogg Opus stream carries up to 255 elementary Opus streams. The first
 * {@code coupled} are stereo, the rest mono, and the channel mapping says which elementary stream's
 * channel each output channel reads. Every elementary stream is a sequence of TOC-framed packets,
 * each SILK, hybrid (SILK plus CELT) or CELT, decoded with that stream's own {@link Silk} and
 * {@link Celt} state.
 */
public final class OpusDecoder implements AudioDecoder {
    /** Samples per frame at 48 kHz for each TOC configuration. */
    private static final int[] FRAME_DURATION = {480, 960, 1920, 2880, 480, 960, 1920, 2880, 480, 960,
            1920, 2880, 480, 960, 480, 960, 120, 240, 480, 960, 120, 240, 480, 960, 120, 240, 480, 960,
            120, 240, 480, 960};
    /** Mode of a configuration: 0 = SILK, 1 = hybrid, 2 = CELT. */
    static final int MODE_SILK = 0, MODE_HYBRID = 1, MODE_CELT = 2;

    /** Longest packet the decoder accepts: 120 ms at 48 kHz. */
    private static final int MAX_SAMPLES = 120 * 48;

    private final int channels; /** Output channels (the Ogg mapping channel count). */
    private final int streams; /** Total elementary streams. */
    private final int coupled; /** Of which this many are stereo. */
    /**
     * Maps each output channel to a coded-channel index: below 2 * coupled it picks a channel of a
     * stereo stream, 255 means silence, and any other value picks a mono stream.
     */
    private final int[] mapping;
    /**
     * Linear output gain applied to every emitted sample, derived from the header's Q8 dB gain.
     */
    private final float gain;
    private final Stream[] stream;
    /** Vorbis-order mapping (family 1) or null. */
    private final int[] order;

    /**
     * Without a header that starts with "Op" and has at least 19 bytes, the layout is one stream,
     * stereo when channels > 1, and a non-positive channels value means 2. A header supplies the
     * channel count (byte 9), the signed little-endian gain (bytes 16-17) and the mapping family
     * (byte 18). Family 0 is limited to one or two channels. Any other family reads the stream and
     * coupled counts from bytes 19-20 and one mapping byte per channel from byte 21 on.
     */
    public OpusDecoder(byte[] head, int sampleRate, int channels) {
        int ch = channels > 0 ? channels : 2;
        int family = 0;
        int streams;
        int coupled;
        int[] map;
        int gain = 0;
        if (head != null && head.length >= 19 && head[0] == 'O' && head[1] == 'p') {
            ch = head[9] & 0xFF;
            // The cast to short sign-extends the 16-bit value, so bytes 0x00 0xFF give -256 (an
            // attenuation of 1 dB).
            gain = (short) ((head[16] & 0xFF) | (head[17] & 0xFF) << 8);
            family = head[18] & 0xFF;
            if (family != 0) {
                if (head.length < 21 + ch) {
                    throw new IllegalStateException("OpusHead channel mapping is truncated");
                }
                streams = head[19] & 0xFF;
                coupled = head[20] & 0xFF;
                map = new int[ch];
                for (int i = 0; i < ch; i++) {
                    map[i] = head[21 + i] & 0xFF;
                }
            } else {
                if (ch > 2) {
                    throw new IllegalStateException("Opus mapping family 0 can't have "
                            + ch + " channels");
                }
                streams = 1;
                coupled = ch > 1 ? 1 : 0;
                map = ch > 1 ? new int[] {0, 1} : new int[] {0};
            }
        } else {
            streams = 1;
            coupled = ch > 1 ? 1 : 0;
            map = ch > 1 ? new int[] {0, 1} : new int[] {0};
        }
        // Each coupled stream contributes two coded channels, so streams + coupled is the coded
        // channel count, and it must stay within the 255 values a mapping byte can name.
        if (ch < 1 || streams < 1 || coupled > streams || streams + coupled > 255) {
            throw new IllegalStateException("Bad Opus channel layout");
        }
        this.channels = ch;
        this.streams = streams;
        this.coupled = coupled;
        this.mapping = map;
        // Q8 dB divided by 256 gives dB, and 10^(dB / 20) gives amplitude, so the exponent is gain
        // / 5120. For example, -256 becomes 10^-0.05, about 0.891.
        this.gain = (float) Math.pow(10.0, gain / 5120.0); /** Q8 dB. */
        this.stream = new Stream[streams];
        for (int i = 0; i < streams; i++) {
            // The first coupled streams decode two channels each and the rest decode one, which
            // matches how emit indexes the mapping.
            this.stream[i] = new Stream(i < coupled ? 2 : 1);
        }
        // Family 1 reorders output channels through the per-count table VorbisDecoder.ORDER,
        // indexed by ch - 1. Other families, or more than eight channels, keep the mapping order.
        this.order = family == 1 && ch <= 8 ? VorbisDecoder.ORDER[ch - 1] : null;
    }

    @Override
    public int sampleRate() {
        return 48000;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public int maxFrames() {
        return MAX_SAMPLES;
    }

    /**
     * Each stream's packet is decoded and enqueued in turn. pos advances by the exact bytes
     * decodeStream reports, including any padding, so stream s + 1 starts right after stream s.
     * The return value is the number of samples per channel written to out, which can be 0 while
     * the FIFOs are uneven.
     */
    @Override
    public int decode(byte[] d, int off, int len, float[] out) {
        int pos = off;
        int end = off + len;
        for (int s = 0; s < streams; s++) {
            /** Every packet but the last one is self-delimiting. */
            boolean selfDelimited = s != streams - 1;
            pos += decodeStream(stream[s], d, pos, end - pos, selfDelimited);
            stream[s].enqueue();
        }
        return emit(out);
    }

    @Override
    public int drain(float[] out) {
        for (Stream st : stream) {
            st.filled = 0;
            flushResampler(st);
            st.enqueue();
        }
        return emit(out);
    }

    /**
     * samples is the smallest FIFO length, because a channel cannot be emitted past the shortest
     * stream. With every FIFO empty this returns 0 and writes nothing. out must hold samples *
     * channels floats, in interleaved order.
     */
    private int emit(float[] out) {
        int samples = Integer.MAX_VALUE;
        for (Stream st : stream) {
            samples = Math.min(samples, st.fifoLen);
        }
        if (samples <= 0 || samples == Integer.MAX_VALUE) {
            return 0;
        }
        for (int c = 0; c < channels; c++) {
            int src = order != null ? order[c] : c;
            int m = mapping[src];
            float[] from = null;
            // Example with coupled = 2: m = 3 reads stereo stream 1, channel 1. m = 4 reads mono
            // stream 4 - 2 = 2.
            if (m < 2 * coupled) {
                from = stream[m >> 1].fifo[m & 1];
            } else if (m != 255) {
                from = stream[m - coupled].fifo[0];
            }
            for (int i = 0; i < samples; i++) {
                out[i * channels + c] = from == null ? 0 : from[i] * gain;
            }
        }
        // Every stream drops the same count, so FIFOs stay aligned sample for sample across
        // streams.
        for (Stream st : stream) {
            st.dequeue(samples);
        }
        return samples;
    }

    /** Pull the SILK resampler so its buffered tail (and CELT's delayed tail, if any) lands in [out]. */
    private void flushResampler(Stream st) {
        // delayed counts samples the SILK resampler has not yet output. They are written at
        // out[filled], where this frame's data would continue. When no SILK rate is set, nothing
        // is pulled and delayed is left as it is.
        int n = st.delayed;
        if (st.silk.rate() == 0) {
            return;
        }
        st.silk.drain(st.out, st.filled, n);
        if (n > 0) {
            if (st.celtDelayLen > 0) {
                for (int c = 0; c < st.channels; c++) {
                    // Only the first min(n, celtDelayLen) samples receive the stored CELT overlap,
                    // but the whole delay is cleared afterwards.
                    for (int i = 0; i < Math.min(n, st.celtDelayLen); i++) {
                        st.out[c][st.filled + i] += st.celtDelay[c][i];
                    }
                }
                st.celtDelayLen = 0;
            }
            // A cross-fade left unfinished by a redundancy frame at a frame's end covers exactly
            // the samples the resampler was holding, so it is completed on the flushed tail.
            if (st.redundancyIdx != 0) {
                fadeIn(st, st.filled);
                st.redundancyIdx = 0;
            }
            st.filled += n;
        }
        st.delayed = 0;
    }

    /** Cross-fades the pending part of the redundancy frame into [st.out] at [at]. */
    private static void fadeIn(Stream st, int at) {
        // idx samples of the fade were already applied. The remaining 120 - idx samples continue
        // along both the window and the redundancy frame's second half, from offset idx.
        int idx = st.redundancyIdx;
        for (int c = 0; c < st.channels; c++) {
            for (int i = 0; i < 120 - idx; i++) {
                float w = CeltTables.WINDOW2[idx + i];
                st.out[c][at + i] = st.redundant[c][120 + idx + i] * w + st.out[c][at + i] * (1f - w);
            }
        }
    }

    /** The per-elementary-stream decoding state, all reused across packets. */
    private static final class Stream {
        /**
         * Either 1 or 2. Only that many rows of each two-row buffer are used.
         */
        final int channels;
        final Celt celt;
        final Silk silk;
        final OpusRange rc = new OpusRange();
        /** Decoded samples not yet pushed to the stream FIFO. */
        final float[][] out = new float[2][6784];
        final float[][] frame = new float[2][960]; /** Per-frame CELT scratch. */
        final float[][] redundant = new float[2][240]; /** Redundancy frame, start then end. */
        final int[] frameOff = new int[48]; /** Frame offsets inside the current packet. */
        final int[] frameSize = new int[48];
        int filled; /** Decoded samples sitting in the packet output, not yet consumed. */
        int delayed; /** The part of [filled] still held by the SILK resampler. */
        /** CELT overlap buffered to be summed into the next frame's start (hybrid). */
        final float[][] celtDelay = new float[2][960];
        int celtDelayLen;
        int redundancyIdx; /** >0 while a transition's CELT tail still needs faded in. */
        /**
         * Samples per channel awaiting emit. Because every stream is enqueued before emit runs,
         * the FIFO must absorb output that other streams have not yet matched.
         */
        final float[][] fifo;
        int fifoLen;

        Stream(int channels) {
            this.channels = channels;
            fifo = new float[2][13568];
            celt = new Celt(channels);
            silk = new Silk(channels);
        }

        /**
         * Appends this packet's filled samples to the FIFO. filled is not reset here, because
         * decodeStream and drain reset it before producing new output.
         */
        void enqueue() {
            for (int c = 0; c < channels; c++) {
                System.arraycopy(out[c], 0, fifo[c], fifoLen, filled);
            }
            fifoLen += filled;
        }

        /**
         * Shifts the remaining fifoLen - n samples to the front, so the FIFO always starts at
         * index 0. n must not exceed fifoLen.
         */
        void dequeue(int n) {
            for (int c = 0; c < channels; c++) {
                System.arraycopy(fifo[c], n, fifo[c], 0, fifoLen - n);
            }
            fifoLen -= n;
        }
    }

    /** Decodes one elementary-stream packet, appending audio to [st.out]. Returns bytes consumed. */
    private int decodeStream(Stream st, byte[] d, int off, int len, boolean selfDelimited) {
        // Reads the TOC byte: the low 2 bits give the frame-count code, bit 2 the stereo flag, and
        // the top 5 bits the configuration that indexes FRAME_DURATION. Self-delimited packets
        // carry an extra length before the frame data, which is what bounds them inside a
        // multistream packet. Every branch sets the frame offsets and sizes plus end, the end of
        // this sub-packet.
        if (len < 1) {
            throw new IllegalStateException("Empty Opus packet");
        }
        int p = off;
        int end = off + len;
        int toc = d[p++] & 0xFF;
        int code = toc & 3;
        boolean stereo = (toc & 4) != 0;
        int config = toc >>> 3;
        int padding = 0;
        int count;
        int[] fo = st.frameOff;
        int[] fs = st.frameSize;
        switch (code) {
            // Code 0 is one frame filling the packet, or with self-delimiting, exactly the coded
            // length.
            case 0: {
                count = 1;
                if (selfDelimited) {
                    int l = lacing16(d, p, end);
                    p += lacingBytes;
                    end = p + l;
                }
                fo[0] = p;
                fs[0] = end - p;
                break;
            }
            // Code 1 is two frames of equal size. The self-delimiting length is for one frame,
            // hence 2 * l. For example, a 41-byte remainder is odd and is rejected.
            case 1: {
                count = 2;
                if (selfDelimited) {
                    int l = lacing16(d, p, end);
                    p += lacingBytes;
                    end = p + 2 * l;
                }
                int total = end - p;
                if ((total & 1) != 0) {
                    throw new IllegalStateException("Odd Opus CBR packet");
                }
                fo[0] = p;
                fs[0] = total >> 1;
                fo[1] = p + fs[0];
                fs[1] = total >> 1;
                break;
            }
            // Code 2 is two frames with the first size coded explicitly. The second takes the
            // rest, or the coded self-delimiting length when present.
            case 2: {
                count = 2;
                int first = lacing16(d, p, end);
                p += lacingBytes;
                if (selfDelimited) {
                    int l = lacing16(d, p, end);
                    p += lacingBytes;
                    end = p + first + l;
                }
                fo[0] = p;
                fs[0] = first;
                fo[1] = p + first;
                fs[1] = end - p - first;
                if (fs[1] < 0) {
                    throw new IllegalStateException("Bad Opus frame sizes");
                }
                break;
            }
            default: {
                if (p >= end) {
                    throw new IllegalStateException("Truncated Opus packet");
                }
                // The frame-count byte packs the count in its low 6 bits, the padding flag in bit
                // 6 and the VBR flag in bit 7.
                int b = d[p++] & 0xFF;
                count = b & 63;
                boolean pad = (b & 64) != 0;
                boolean vbr = (b & 128) != 0;
                if (count == 0 || count > 48) {
                    throw new IllegalStateException("Bad Opus frame count");
                }
                if (pad) {
                    int nb;
                    // Padding length bytes chain: each 255 adds 254 and continues, and the first
                    // byte below 255 adds itself and ends the chain. For example, 255, 10 means
                    // 264 padding bytes, which sit at the packet's end and are skipped through
                    // end.
                    do {
                        if (p >= end) {
                            throw new IllegalStateException("Truncated Opus padding");
                        }
                        nb = d[p++] & 0xFF;
                        padding += nb == 255 ? 254 : nb;
                    } while (nb >= 255);
                }
                if (vbr) {
                    int total = 0;
                    // VBR codes count - 1 sizes, and the last frame takes whatever remains before
                    // the padding.
                    for (int i = 0; i < count - 1; i++) {
                        fs[i] = lacing16(d, p, end);
                        p += lacingBytes;
                        total += fs[i];
                    }
                    if (selfDelimited) {
                        int l = lacing16(d, p, end);
                        p += lacingBytes;
                        end = p + total + l + padding;
                    }
                    int bytes = end - p - padding;
                    if (total > bytes) {
                        throw new IllegalStateException("Bad Opus VBR sizes");
                    }
                    fo[0] = p;
                    for (int i = 1; i < count; i++) {
                        fo[i] = fo[i - 1] + fs[i - 1];
                    }
                    fs[count - 1] = bytes - total;
                } else {
                    int each;
                    // CBR frames share one size: either coded (self-delimited) or the payload
                    // divided evenly, where any remainder is rejected.
                    if (selfDelimited) {
                        each = lacing16(d, p, end);
                        p += lacingBytes;
                        end = p + count * each + padding;
                    } else {
                        int bytes = end - p - padding;
                        if (bytes < 0 || bytes % count != 0) {
                            throw new IllegalStateException("Bad Opus CBR sizes");
                        }
                        each = bytes / count;
                    }
                    for (int i = 0; i < count; i++) {
                        fo[i] = p + i * each;
                        fs[i] = each;
                    }
                }
                break;
            }
        }
        // A coded self-delimiting length can reach past the bytes this call was given, so end is
        // checked against off + len.
        if (end > off + len) {
            throw new IllegalStateException("Truncated Opus packet");
        }
        int duration = FRAME_DURATION[config];
        // 5760 samples is the most a packet may hold. For example, two 2880-sample frames fit,
        // while three are rejected.
        if (duration * count > MAX_SAMPLES) {
            throw new IllegalStateException("Opus packet longer than 120 ms");
        }
        int mode;
        int bandwidth; /** 0 narrow .. 4 full. SILK-only maxes at 2 (WB). */
        // Configs 0-11 are SILK with bandwidth 0-2, four durations each. Configs 12-15 are hybrid
        // with bandwidth 3 or 4. For CELT, config 20 gives (20 - 16) >> 2 = 1, which is bumped to
        // 2, and config 31 gives 3, bumped to 4.
        if (config < 12) {
            mode = MODE_SILK;
            bandwidth = config >> 2;
        } else if (config < 16) {
            mode = MODE_HYBRID;
            bandwidth = 3 + (config < 14 ? 0 : 1);
        } else {
            mode = MODE_CELT;
            bandwidth = (config - 16) >> 2;
            if (bandwidth != 0) {
                bandwidth++; /** CELT has no medium band. */
            }
        }
        // Before a CELT packet, or when the SILK rate would change, the resampler's held samples
        // are flushed first so they precede this packet's audio.
        st.filled = 0;
        if (st.silk.rate() != 0 && (mode == MODE_CELT
                || st.silk.rate() != Silk.rateFor(Math.min(bandwidth, 2)))) {
            flushResampler(st);
        }
        for (int i = 0; i < count; i++) {
            decodeFrame(st, d, fo[i], fs[i], mode, bandwidth, stereo, duration);
        }
        // Includes frame data, lacing and padding, which is what decode uses to advance to the
        // next stream.
        return end - off;
    }

    /**
     * Set by each lacing16 call and read right after it, so the two calls must stay paired. As
     * instance state, it also ties one decoder to one thread at a time.
     */
    private int lacingBytes;

    /** Reads one Opus 16-bit lacing value, storing its 1-2 byte length in [lacingBytes]. */
    private int lacing16(byte[] d, int p, int end) {
        if (p >= end) {
            throw new IllegalStateException("Truncated Opus packet");
        }
        // Values below 252 take one byte. Otherwise the second byte counts fours, so 253 followed
        // by 10 gives 253 + 40 = 293.
        int v = d[p] & 0xFF;
        lacingBytes = 1;
        if (v >= 252) {
            if (p + 1 >= end) {
                throw new IllegalStateException("Truncated Opus packet");
            }
            v += 4 * (d[p + 1] & 0xFF);
            lacingBytes = 2;
        }
        return v;
    }

    /** Decodes a single Opus frame of [size] bytes at [off], appending to [st.out] at [st.filled]. */
    private void decodeFrame(Stream st, byte[] d, int off, int size, int mode, int bandwidth,
                             boolean stereo, int duration) {
        float[][] out = st.out;
        // at is where this frame's first output sample goes. delayedBefore is how many of those
        // positions still await samples the resampler holds from earlier frames.
        int at = st.filled;
        int delayedBefore = st.delayed;
        if (size <= 1) {
            /** An empty or one-byte frame decodes to silence. */
            for (int c = 0; c < st.channels; c++) {
                Arrays.fill(out[c], at, at + duration, 0f);
            }
            st.filled += duration;
            return;
        }
        OpusRange rc = st.rc;
        rc.init(d, off, size);
        int coded = stereo ? 2 : 1;
        int silkSize;
        int samples = duration;
        if (mode == MODE_SILK || mode == MODE_HYBRID) {
            // The SILK decoder may output fewer samples than duration. The difference stays in its
            // resampler and is added to delayed.
            samples = st.silk.decode(rc, out, at, bandwidth, Math.min(bandwidth, 2), coded, duration);
            st.delayed += duration - samples;
        } else {
            /** CELT-only frames reset the SILK state. */
            st.silk.flush();
        }
        silkSize = size;
        /** An optional 5 ms CELT redundancy frame for mode transitions, stored at the end of the
         *  packet. */
        boolean redundancy = false;
        boolean redundancyPos = false;
        int redundancySize = 0;
        int consumed = rc.tell();
        // A redundancy flag is read only when enough bits remain. Hybrid frames code the flag,
        // while in SILK frames any spare room means a redundancy frame is present.
        if (mode == MODE_HYBRID && consumed + 37 <= size * 8) {
            redundancy = rc.log(12) != 0;
        } else if (mode == MODE_SILK && consumed + 17 <= size * 8) {
            redundancy = true;
        }
        if (redundancy) {
            redundancyPos = rc.log(1) != 0;
            // Hybrid frames code the size as 2 to 257 bytes. SILK frames take every byte past the
            // bits used, rounded up. For example, a 40-byte frame at tell 300 uses 38 bytes,
            // leaving 2.
            redundancySize = mode == MODE_HYBRID ? (int) rc.uint(256) + 2
                    : size - ((rc.tell() + 7) / 8);
            // The redundancy bytes sit at the packet's tail, so CELT's raw bits must end before
            // them.
            silkSize -= redundancySize;
            if (silkSize < 0) {
                throw new IllegalStateException("Bad Opus redundancy size");
            }
            if (redundancyPos) {
                redundancyFrame(st, d, off + silkSize, redundancySize, coded, bandwidth);
                st.celt.flush(); /** It wasn't in the normal prediction chain. */
            }
        }
        if (mode == MODE_CELT || mode == MODE_HYBRID) {
            // CELT raw bits are read backward from the end of the non-redundant part, while the
            // range coder keeps its state from the SILK layer.
            rc.rawInit(off + silkSize, silkSize);
            if (mode == MODE_CELT) {
                st.celt.decode(rc, out, at, coded, duration, 0, CeltTables.BAND_END[bandwidth]);
            } else {
                // In hybrid mode, the CELT overlap saved from the previous frame is added first.
                // Only samples SILK actually produced receive new CELT output, and the rest of the
                // CELT frame is saved. For example, with duration 960, samples 900 and no saved
                // overlap, 900 samples are added and 60 are stored.
                int dst = at;
                int celtOut = samples;
                if (st.celtDelayLen > 0) {
                    for (int c = 0; c < st.channels; c++) {
                        for (int i = 0; i < st.celtDelayLen; i++) {
                            out[c][dst + i] += st.celtDelay[c][i];
                        }
                    }
                    dst += st.celtDelayLen;
                    celtOut -= st.celtDelayLen;
                }
                /** CELT codes bands from 17 up; the lower bands come from SILK. */
                st.celt.decode(rc, st.frame, 0, coded, duration, 17, CeltTables.BAND_END[bandwidth]);
                for (int c = 0; c < st.channels; c++) {
                    for (int i = 0; i < celtOut; i++) {
                        out[c][dst + i] += st.frame[c][i];
                    }
                    System.arraycopy(st.frame[c], celtOut, st.celtDelay[c], 0, duration - celtOut);
                }
                st.celtDelayLen = duration - celtOut;
            }
        } else {
            // A SILK-only frame breaks CELT's continuity, so its state is reset before any later
            // CELT frame.
            st.celt.flush();
        }
        /** Finish a fade left pending by the previous frame. */
        if (st.redundancyIdx != 0) {
            fadeIn(st, at);
            st.redundancyIdx = 0;
        }
        if (redundancy) {
            if (!redundancyPos) {
                st.celt.flush();
                redundancyFrame(st, d, off + silkSize, redundancySize, coded, bandwidth);
                /** Cross-fade the redundancy frame's second half over the end of this frame; the part
                 *  still held by the resampler is faded in later. */
                int base = at + samples - 120 + delayedBefore;
                for (int c = 0; c < st.channels; c++) {
                    for (int i = 0; i < 120 - delayedBefore; i++) {
                        float w = CeltTables.WINDOW2[i];
                        out[c][base + i] = st.redundant[c][120 + i] * w + out[c][base + i] * (1f - w);
                    }
                }
                if (delayedBefore != 0) {
                    st.redundancyIdx = 120 - delayedBefore;
                }
            } else {
                /** The redundancy frame's first half replaces the frame start, then its second half
                 *  is cross-faded into the decoded signal. */
                for (int c = 0; c < st.channels; c++) {
                    // Here the window weights the decoded signal and the redundancy frame gets 1 -
                    // w, the reverse of the end-of-frame fade.
                    System.arraycopy(st.redundant[c], 0, out[c], at + delayedBefore, 120);
                    for (int i = 0; i < 120; i++) {
                        float w = CeltTables.WINDOW2[i];
                        int o = at + 120 + delayedBefore + i;
                        out[c][o] = out[c][o] * w
                                + st.redundant[c][120 + i] * (1f - w);
                    }
                }
            }
        }
        // Only the samples actually produced are counted. Samples held in the resampler enter
        // filled later through flushResampler.
        st.filled += samples;
    }

    private void redundancyFrame(Stream st, byte[] d, int off, int size, int coded, int bandwidth) {
        /** A separate range decoder over just the redundancy region, decoded as a 240-sample CELT frame. */
        OpusRange r = new OpusRange();
        r.init(d, off, size);
        st.celt.decode(r, st.redundant, 0, coded, 240, 0, CeltTables.BAND_END[bandwidth]);
    }

    @Override
    public void reset() {
        for (Stream s : stream) {
            s.celt.flush();
            s.silk.flush();
            s.silk.drain(s.out, 0, 0);
            s.delayed = 0;
            s.celtDelayLen = 0;
            s.redundancyIdx = 0;
            s.fifoLen = 0;
        }
    }
}
