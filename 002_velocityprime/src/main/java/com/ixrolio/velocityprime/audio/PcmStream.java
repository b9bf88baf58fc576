package com.ixrolio.velocityprime.audio;

import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.AudioDecoders;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.net.Http;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

/**
 * Streams the first supported audio track of a file, URL, in-memory blob or custom source as mixed,
 * resampled, interleaved float PCM. Other tracks are ignored.
 *
 * <p>Output is interleaved float PCM at a chosen {@link #sampleRate()}/{@link #channels()}. Rate
 * conversion is a band-limited polyphase sinc resampler and channel count is mixed to mono or stereo
 * (or kept as-is).
 *
 * <pre>{@code
 * try (PcmStream music = PcmStream.open(Path.of("song.mp3"), 48_000, 2)) {
 *     float[] buf = new float[48_000 * 2];
 *     int frames;
 *     while ((frames = music.read(buf, 0, buf.length / 2)) >= 0) { ... }
 * }
 * }</pre>
 */
public final class PcmStream implements AutoCloseable {

    /** Opens a fresh demuxer (re-called when the demuxer can't seek back). */
    @FunctionalInterface
    public interface Opener {
        /**
         * The stream closes every demuxer it gets from here, including ones replaced by a reopen.
         */
        Demuxer open() throws IOException;
    }

    private final Opener opener;

    private Demuxer demuxer;
    private Track track;
    private AudioDecoder decoder;

    private final int srcRate, srcChannels;
    private final int outRate, outChannels;

    private final Resampler resampler;

    private final Packet packet = new Packet();
    private float[] decoded;
    private float[] mixed;
    private float[] resampled;
    private float[] queue = new float[1 << 14];
    private int queueStart, queueEnd;

    private long dropBefore = Long.MIN_VALUE;

    private long inFrames, outFrames;
    private long producedFrames;
    private double basePosition;
    private boolean eof;
    private boolean loop;
    private boolean closed;
    private float[] shortScratch;
    private float[][] stereoMatrix;

    private PcmStream(Opener opener, int rate, int channels) throws IOException {
        this.opener = opener;
        openDemuxer();
        this.srcRate = decoder.sampleRate();
        this.srcChannels = decoder.channels();
        this.outRate = rate > 0 ? rate : srcRate;
        this.outChannels = channels > 0 ? channels : srcChannels;
        // Mixing can only produce mono or stereo. A wider output is accepted only when it matches
        // the source, in which case mix() copies samples unchanged.
        if (outChannels > 2 && outChannels != srcChannels)
            throw new IllegalArgumentException(
                    "Can mix down to 1 or 2 channels, or keep the source's " + srcChannels);
        // Resampling runs after mixing, so the resampler works on the output channel count.
        this.resampler = new Resampler(srcRate, outRate, outChannels);
    }

    /** Opens a fresh demuxer+track+decoder and installs them; on failure the demuxer isn't leaked. */
    private void openDemuxer() throws IOException {
        Demuxer d = opener.open();
        try {
            // The first audio track with a supported codec wins. When audio exists but none of it
            // is supported, the error names the first audio track's codec tag.
            Track t = d.tracks().stream().filter(Track::isAudio)
                    .filter(x -> AudioDecoders.supports(x.codec())).findFirst().orElseThrow(() ->
                            new IOException(d.tracks().stream().anyMatch(Track::isAudio)
                                    ? "This audio format isn't supported yet: "
                                    + d.tracks().stream().filter(Track::isAudio).findFirst().get().codecTag()
                                    : "No audio track"));
            AudioDecoder dec = AudioDecoders.create(t);
            this.demuxer = d;
            this.track = t;
            // The old decoder is closed only after the new one was created, so a failed create
            // leaves it in place.
            if (decoder != null)
                decoder.close();
            this.decoder = dec;
            // Sized for the decoder's largest packet and only ever grown, so a reopen reuses it.
            int max = dec.maxFrames() * dec.channels();
            if (decoded == null || decoded.length < max)
                decoded = new float[max];
        } catch (IOException | RuntimeException e) {
            d.close();
            throw e;
        }
    }

    /** Opens {@code file} at its native rate/channels. */
    public static PcmStream open(Path file) throws IOException {
        return open(file, 0, 0);
    }

    /** Opens {@code file} resampled to {@code sampleRate} (0 = native) and mixed to {@code channels}
     *  (0 = native). */
    public static PcmStream open(Path file, int sampleRate, int channels) throws IOException {
        return new PcmStream(() -> Demuxers.open(file), sampleRate, channels);
    }

    /** Opens an audio URL at the requested rate/channels (0 = native). */
    public static PcmStream openUrl(String url, Http http,
                                    int sampleRate, int channels) throws IOException {
        return new PcmStream(() -> Demuxers.openUrl(url, http, 0), sampleRate, channels);
    }

    /** Opens an in-memory media blob at the requested rate/channels (0 = native). The opener re-opens
     *  over {@code bytes} directly whenever the stream has to be reopened. */
    public static PcmStream open(byte[] bytes, int sampleRate, int channels) throws IOException {
        return new PcmStream(() -> Demuxers.open(MediaInput.of(bytes)), sampleRate, channels);
    }

    /** Wraps a custom source: {@code opener} yields a fresh demuxer on each (re)open. */
    public static PcmStream open(Opener opener, int sampleRate, int channels) throws IOException {
        return new PcmStream(opener, sampleRate, channels);
    }

    public int sampleRate() {
        return outRate;
    }

    public int channels() {
        return outChannels;
    }

    public int sourceRate() {
        return srcRate;
    }

    public int sourceChannels() {
        return srcChannels;
    }

    /** Codec name of the decoded track (e.g. "mp3", "flac"), or its codec tag when the codec is unknown. */
    public String format() {
        return track.codec() != null ? track.codec().name().toLowerCase(Locale.ROOT)
                : track.codecTag();
    }

    /** Duration in seconds, or -1 for live/unknown streams. */
    public double durationSeconds() {
        double d = track.durationSeconds();
        return d > 0 ? d : -1;
    }

    /** Current playback position in seconds. */
    public double position() {
        // Example: after seek(10) and 96000 frames read at 48 kHz this gives 12.0.
        return basePosition + (double) producedFrames / outRate;
    }

    /** Loop at end-of-stream: the stream rewinds (in place where the demuxer can seek) and keeps
     *  producing instead of returning -1. */
    public void setLooping(boolean loop) {
        this.loop = loop;
    }

    // ---- read -------------------------------------------------------------------------------

    /**
     * Fills {@code out} with up to {@code frames} interleaved frames starting at {@code off}. Returns the
     * frames written, or -1 at end of stream. Fewer than requested are returned only at the end.
     */
    public int read(float[] out, int off, int frames) throws IOException {
        if (closed)
            throw new IOException("Stream closed");
        // Counts are in samples from here on. With looping on, eof is never set, so this keeps
        // filling until the request is met.
        int want = frames * outChannels;
        while (queueEnd - queueStart < want && !eof)
            fill();
        int have = Math.min(want, queueEnd - queueStart);
        // Reached only once eof is set and the queue is empty.
        if (have == 0)
            return -1;
        // Keep whole frames only.
        have -= have % outChannels;
        System.arraycopy(queue, queueStart, out, off, have);
        queueStart += have;
        int n = have / outChannels;
        producedFrames += n;
        return n;
    }

    /**
     * Like {@link #read}, but writes clamped 16-bit samples. Returns the frames written, or -1 at end
     * of stream.
     */
    public int readShorts(short[] out, int off, int frames) throws IOException {
        float[] tmp = scratch(frames * outChannels);
        int n = read(tmp, 0, frames);
        // A -1 result converts nothing.
        for (int i = 0, m = Math.max(0, n) * outChannels; i < m; i++) {
            float v = tmp[i] * 32768f;
            // Example: 1.0 scales to 32768 and is clamped to 32767, while -1.0 gives -32768.
            out[off + i] = (short) (v >= 32767f ? 32767 : v <= -32768f ? -32768 : Math.round(v));
        }
        return n;
    }

    /** Lazily grown conversion buffer for {@link #readShorts}. */
    private float[] scratch(int n) {
        if (shortScratch == null || shortScratch.length < n)
            shortScratch = new float[n];
        return shortScratch;
    }

    // ---- seek ---------------------------------------------------------------------------------------

    /** Seeks to {@code seconds} (clamped at 0). Decoded audio before the target is trimmed off, so
     *  output starts at the requested frame. */
    public void seek(double seconds) throws IOException {
        double t = Math.max(0, seconds);
        if (!demuxer.seekTo(t)) {
            // The demuxer can't seek: reopen from the start and let the pre-roll trim skip ahead.
            demuxer.close();
            // Cleared before reopening so close() skips the already closed demuxer if
            // openDemuxer() fails.
            demuxer = null;
            openDemuxer();
        }
        // Decoder, resampler and queue still hold audio from the old position and must be emptied
        // before the first new packet.
        decoder.reset();
        resampler.reset();
        queueStart = queueEnd = 0;
        inFrames = 0;
        outFrames = 0;
        eof = false;
        // Target in source frames, e.g. 2.5 s at 44100 Hz gives 110250. fill() drops everything
        // before it.
        dropBefore = Math.round(t * srcRate);
        basePosition = t;
        producedFrames = 0;
    }

    /** Rewinds to the start for looping; the clock is re-based so the position reads 0 once the
     *  audio still queued has been read. */
    private void restart() throws IOException {
        // Unlike seek(), the resampler and queue are left alone, so the loop point plays without a
        // gap.
        if (!demuxer.seekTo(0)) {
            demuxer.close();
            demuxer = null;
            openDemuxer();
        }
        decoder.reset();
        // Packets lying wholly before time 0 are dropped, as after a seek.
        dropBefore = 0;
        int queued = (queueEnd - queueStart) / outChannels;
        // Example: 480000 frames read and 1000 queued at 48 kHz gives about -10.0208 s. position()
        // then reaches 0 just as the queued frames run out and the first looped frame is next.
        basePosition = -(producedFrames + queued) / (double) outRate;
    }

    // ---- pipeline -----------------------------------------------------------------------------------

    /** Decodes one packet into {@link #queue} (or flushes at EOF). */
    private void fill() throws IOException {
        // At end of stream with looping on, restart() rewinds and read() calls fill() again.
        if (!demuxer.read(packet)) {
            if (loop) {
                restart();
                return;
            }
            eof = true;
            // Drained frames must pass the resampler before its zero padding, or they would land
            // after it.
            int tail = decoder.drain(decoded);
            if (tail > 0)
                push(decoded, 0, tail);
            flushResampler();
            return;
        }
        // Packets of other tracks are skipped.
        if (packet.track != track.id())
            return;
        int frames;
        try {
            frames = decoder.decode(packet.data, 0, packet.size, decoded);
        } catch (RuntimeException e) {
            return; // a corrupt packet costs its own span, not the stream
        }
        if (frames <= 0)
            return;
        // Presentation frame of the packet's first sample (after the demuxer's start trim), for pre-roll trimming.
        long start = packet.pts == Long.MIN_VALUE ? Long.MIN_VALUE
                : packet.pts * srcRate / Math.max(1L, track.timescale()) - demuxer.startTrim(track);
        // start is in source frames: pts 90000 at timescale 90000 and 48 kHz gives 48000 before
        // the demuxer's trim. The timescale is floored at 1 to avoid division by zero.
        int from = 0;
        int to = frames;
        // A packet without pts is pushed whole and, through the reset below, ends any pending seek
        // trim.
        if (start != Long.MIN_VALUE) {
            // Negative start means the leading samples lie before presentation time 0 and are cut.
            if (start < 0)
                from = (int) Math.min(frames, -start);
            // A packet ending at or before the target is dropped whole and the trim stays pending.
            if (dropBefore != Long.MIN_VALUE && start + frames <= dropBefore)
                return;
            // Example: target 110250, start 110000 and 1152 frames give from = 250.
            if (dropBefore != Long.MIN_VALUE && start < dropBefore)
                from = Math.max(from, (int) (dropBefore - start));
        }
        // discardNs trims from the packet's end: 10 ms at 48 kHz is 480 frames. to never falls
        // below from.
        if (packet.discardNs > 0)
            to = Math.max(from, frames - (int) Math.round(packet.discardNs * srcRate / 1e9));
        if (to <= from)
            return;
        // The first packet that reaches the target ends trimming.
        dropBefore = Long.MIN_VALUE;
        push(decoded, from, to - from);
    }

    /** Mixes channels, resamples, and appends to the output queue. */
    private void push(float[] src, int fromFrame, int frames) {
        int need = frames * outChannels;
        if (mixed == null || mixed.length < need)
            mixed = new float[need];
        mix(src, fromFrame, frames, mixed);
        int max = resampler.maxOutput(frames) * outChannels;
        if (resampled == null || resampled.length < max)
            resampled = new float[max];
        int n = resampler.process(mixed, frames, resampled);
        // inFrames counts source frames actually pushed, after trimming. flushResampler() scales
        // it to the expected output length.
        inFrames += frames;
        outFrames += n;
        append(resampled, n * outChannels);
    }

    /** At EOF: feed filter tail padding, keeping only as much output as brings the total up to the
     *  input frame count scaled by the rate ratio. */
    private void flushResampler() {
        // Passthrough keeps no history, so there is nothing to flush.
        if (outRate == srcRate)
            return;
        // Example: 44100 frames in, converted from 44100 to 48000 Hz, expects 48000 out.
        long expected = Math.round((double) inFrames * outRate / srcRate);
        int pad = Resampler.tail();
        float[] zeros = new float[pad * outChannels];
        int max = resampler.maxOutput(pad) * outChannels;
        if (resampled == null || resampled.length < max)
            resampled = new float[max];
        int n = resampler.process(zeros, pad, resampled);
        // Padding output beyond that total is silence past the end and is dropped. If the total
        // was already reached, nothing is kept.
        int keep = (int) Math.max(0, Math.min(n, expected - outFrames));
        outFrames += keep;
        append(resampled, keep * outChannels);
    }

    private void append(float[] src, int n) {
        // Compacts only when the append would overflow. Otherwise the queue grows to double its
        // size or to fit, whichever is larger.
        if (queueStart > 0 && queueEnd + n > queue.length) {
            System.arraycopy(queue, queueStart, queue, 0, queueEnd - queueStart);
            queueEnd -= queueStart;
            queueStart = 0;
        }
        if (queueEnd + n > queue.length)
            queue = Arrays.copyOf(queue, Math.max(queue.length * 2, queueEnd + n));
        System.arraycopy(src, 0, queue, queueEnd, n);
        queueEnd += n;
    }

    // ---- channel mixing ----------------------------------------------------------------------

    private void mix(float[] in, int fromFrame, int frames, float[] out) {
        final int sc = srcChannels, oc = outChannels;
        int base = fromFrame * sc;
        // This is also the only path for more than two output channels, which the constructor
        // allows only when they match the source.
        if (sc == oc) {
            System.arraycopy(in, base, out, 0, frames * sc);
            return;
        }
        if (oc == 1) { // any layout → mono: uniform average
            // Example: stereo samples 0.5 and 0.3 give 0.4.
            float g = 1f / sc;
            for (int i = 0; i < frames; i++) {
                float s = 0;
                for (int c = 0; c < sc; c++)
                    s += in[base + i * sc + c];
                out[i] = s * g;
            }
            return;
        }
        if (sc == 1) { // mono → stereo
            for (int i = 0; i < frames; i++) {
                float v = in[base + i];
                out[2 * i] = v;
                out[2 * i + 1] = v;
            }
            return;
        }
        // Remaining case: three or more source channels folded to stereo.
        float[][] m = stereoMatrix(sc);
        for (int i = 0; i < frames; i++) {
            float l = 0, r = 0;
            int p = base + i * sc;
            for (int c = 0; c < sc; c++) {
                l += m[0][c] * in[p + c];
                r += m[1][c] * in[p + c];
            }
            out[2 * i] = l;
            out[2 * i + 1] = r;
        }
    }

    private float[][] stereoMatrix(int sc) {
        // Built once, since srcChannels is fixed for the stream's life.
        if (stereoMatrix == null)
            stereoMatrix = stereoDownmix(sc);
        return stereoMatrix;
    }

    /** Stereo fold-down matrix as {left weights, right weights}, one weight per source channel: front
     *  pair → 1, centre and rear centre → 0.707 on both sides, rear/side → 0.707 on their side, LFE →
     *  dropped. Weights are scaled down when a side's sum exceeds 1. Channel counts without a known
     *  layout alternate between front left and front right. */
    public static float[][] stereoDownmix(int sc) {
        // h is about 0.707, the equal-power weight.
        final float h = (float) Math.sqrt(0.5);
        float[] l = new float[sc], r = new float[sc];
        String[] layout = switch (sc) {
            case 3 -> new String[]{"FL", "FR", "FC"};
            case 4 -> new String[]{"FL", "FR", "BL", "BR"};         // quad
            case 5 -> new String[]{"FL", "FR", "FC", "BL", "BR"};
            case 6 -> new String[]{"FL", "FR", "FC", "LFE", "BL", "BR"}; // 5.1
            case 7 -> new String[]{"FL", "FR", "FC", "LFE", "BC", "SL", "SR"};
            case 8 -> new String[]{"FL", "FR", "FC", "LFE", "BL", "BR", "SL", "SR"};
            default -> null;
        };
        for (int c = 0; c < sc; c++) {
            // With no known layout, 2 channels map straight through and 1 channel feeds the left
            // side only.
            String ch = layout != null ? layout[c] : (c % 2 == 0 ? "FL" : "FR");
            switch (ch) {
                case "FL" -> l[c] = 1;
                case "FR" -> r[c] = 1;
                case "FC" -> { l[c] = h; r[c] = h; }
                case "BL", "SL" -> l[c] = h;
                case "BR", "SR" -> r[c] = h;
                case "BC" -> { l[c] = h; r[c] = h; }
                default -> { } // LFE
            }
        }
        // Only the left sum is measured, and the right side gets the same gain. For 5.1 the left
        // sum is 1 + 0.707 + 0.707 ≈ 2.414, so FL ends near 0.414 and FC near 0.293.
        float sum = 0;
        for (float v : l)
            sum += v;
        float g = sum > 1 ? 1f / sum : 1f; // /(1+sqrt2) for 5.1; only scale when it can clip
        for (int c = 0; c < sc; c++) {
            l[c] *= g;
            r[c] *= g;
        }
        return new float[][]{l, r};
    }

    @Override
    public void close() throws IOException {
        // Repeat calls do nothing. The demuxer is closed even if closing the decoder throws.
        if (closed)
            return;
        closed = true;
        try {
            if (decoder != null)
                decoder.close();
        } finally {
            if (demuxer != null)
                demuxer.close();
        }
    }
}
