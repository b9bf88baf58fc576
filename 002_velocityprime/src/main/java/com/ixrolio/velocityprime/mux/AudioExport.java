/*
 * Exports the first audio track found across a job's demuxers as a 16-bit PCM WAV or FLAC file.
 * run picks the track and seeks near the clip start when the demuxer has a seek index. It then
 * decodes each packet, trims samples to the clip window and discard padding, converts floats to
 * shorts and hands them to the Sink that open chose. Output goes to a sibling .tmp file that is
 * moved over the target only after the sink finishes, and a failure closes and deletes that file.
 */
package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.AudioDecoders;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Audio-only export: decodes the audio track to 16-bit PCM and writes it to a
 * WAV or FLAC file, optionally clipped. Broken packets are skipped rather than
 * failing the whole export.
 */
public final class AudioExport {

    /** Supported export formats. */
    public static final Set<String> FORMATS = Set.of("wav", "flac");

    private AudioExport() {}

    /**
     * clipStart and clipEnd are seconds; a clipEnd not above the clamped start means the export
     * runs to the end of the track.
     */
    public record Job(
            List<Demuxer> inputs, Path output, String format, Metadata metadata,
            double clipStart, double clipEnd,
            BooleanSupplier cancelled, LongConsumer progressMs) {

        /**
         * Copies the input list and swaps null callbacks for no-ops, so run can call them without
         * null checks.
         */
        public Job {
            inputs = List.copyOf(inputs);
            if (cancelled == null) cancelled = () -> false;
            if (progressMs == null) progressMs = ms -> {};
        }
    }

    /** Whichever container this job writes. */
    private interface Sink {
        void write(short[] pcm, int frames) throws IOException;

        void finish() throws IOException;

        void close() throws IOException;
    }

    /** Decodes the audio track and writes it to {@link Job#output()}. */
    public static void run(Job job) throws IOException {
        // Use the first audio track found across all inputs.
        Demuxer demuxer = null;
        Track track = null;
        for (var d : job.inputs()) {
            for (var t : d.tracks()) {
                if (t.isAudio() && track == null) {
                    track = t;
                    demuxer = d;
                }
            }
        }
        if (track == null)
            throw new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                    "No audio track to export");

        double start = Math.max(0.0, job.clipStart());
        double end = job.clipEnd() > start ? job.clipEnd() : Double.MAX_VALUE;
        // Seeking only skips to the segment holding start; exact trimming still happens per packet
        // below.
        if (start > 0) {
            var idx = demuxer.index();
            if (idx != null && idx.size() > 0)
                demuxer.seekToSegment(idx.offset(idx.segmentAt(start)));
        }

        // E.g. output song.flac writes song.flac.tmp beside it, so a failed or cancelled run
        // leaves no half-written file under the final name.
        Path tmp = job.output().resolveSibling(job.output().getFileName() + ".tmp");
        try (var dec = AudioDecoders.create(track)) {
            int rate = dec.sampleRate(), ch = dec.channels();
            Sink sink = open(job.format(), tmp, rate, ch, job.metadata());
            boolean ok = false;
            try {
                // Sized for the decoder's largest frame count times channels so one decode fits;
                // pcm has the same length so conversion cannot overrun it.
                float[] buf = new float[dec.maxFrames() * ch];
                short[] pcm = new short[buf.length];
                var p = new Packet();
                long lastReport = -1;
                int errors = 0;
                while (demuxer.read(p)) {
                    if (p.track != track.id()) continue;
                    if (job.cancelled().getAsBoolean())
                        throw new VelocityException(VelocityException.Reason.CANCELLED, "Cancelled");
                    double t0 = (double) p.pts / track.timescale();
                    if (t0 >= end) break;

                    int frames;
                    try {
                        frames = dec.decode(p.data, 0, p.size, buf);
                    } catch (RuntimeException e) {
                        // Skip broken packets, but give up after too many.
                        if (++errors > 50) {
                            // The 51st failure aborts with DECODE_FAILED; earlier ones are logged
                            // and the packet dropped.
                            throw new VelocityException(VelocityException.Reason.DECODE_FAILED,
                                    "Audio keeps failing to decode: " + e.getMessage(), e);
                        }
                        VelocityLog.debug("Skipping a broken audio packet: " + e.getMessage());
                        continue;
                    }
                    // Trim to the clip range and drop the packet's discard padding.
                    int from = 0, to = frames;
                    // Example: rate 48000, start 10.0 s, packet at t0 9.99 s gives from =
                    // round(0.01*48000) = 480 frames skipped, capped at frames.
                    if (t0 < start) from = (int) Math.min(frames, Math.round((start - t0) * rate));
                    double t1 = t0 + (double) frames / rate;
                    if (t1 > end) to = (int) Math.max(from, Math.round((end - t0) * rate));
                    // discardNs is nanoseconds; e.g. 5,000,000 ns at 48000 Hz removes 240 frames
                    // from the tail, never going below from.
                    if (p.discardNs > 0) to = (int) Math.max(from, to - p.discardNs * rate / 1_000_000_000L);
                    if (to <= from) continue;

                    int n = 0;
                    for (int i = from * ch; i < to * ch; i++) {
                        // Scales by 32768 and clamps, so 1.0 becomes 32767 and -1.0 stays -32768.
                        float v = buf[i] * 32768.0F;
                        pcm[n++] = (short) (v >= Short.MAX_VALUE ? Short.MAX_VALUE
                                : v <= Short.MIN_VALUE ? Short.MIN_VALUE : Math.round(v));
                    }
                    sink.write(pcm, to - from);
                    // Progress is media time since the clip start, reported once it is at least
                    // 500 ms past the last report, so the first report comes at 499 ms since
                    // lastReport starts at -1.
                    long ms = (long) ((t0 - start) * 1000);
                    if (ms - lastReport >= 500) {
                        lastReport = ms;
                        job.progressMs().accept(Math.max(0, ms));
                    }
                }
                sink.finish();
                ok = true;
            } finally {
                // Only the failure path closes the sink and removes the partial temp file; the
                // success path calls finish alone.
                if (!ok) {
                    sink.close();
                    Files.deleteIfExists(tmp);
                }
            }
        }
        // Runs only after the decoder is closed and the sink finished, replacing any existing file
        // at the target.
        Files.move(tmp, job.output(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Sink open(String format, Path out, int rate, int ch, Metadata meta)
            throws IOException {
        if (format.equals("wav")) {
            var w = new WavWriter(out, rate, ch);
            return new Sink() {
                @Override public void write(short[] pcm, int frames) throws IOException {
                    // WAV takes a count of interleaved samples while FLAC takes frames, hence
                    // frames * ch here only.
                    w.write(pcm, 0, frames * ch);
                }

                @Override public void finish() throws IOException {
                    w.finish();
                }

                @Override public void close() throws IOException {
                    w.close();
                }
            };
        }
        if (format.equals("flac")) {
            var f = new FlacEncoder(out, rate, ch, meta);
            return new Sink() {
                @Override public void write(short[] pcm, int frames) throws IOException {
                    f.write(pcm, 0, frames);
                }

                @Override public void finish() throws IOException {
                    f.finish();
                }

                @Override public void close() throws IOException {
                    f.close();
                }
            };
        }
        // Format matching is exact and case-sensitive, against the lowercase names in FORMATS.
        throw new VelocityException(VelocityException.Reason.UNSUPPORTED, "Can't export ." + format);
    }
}
