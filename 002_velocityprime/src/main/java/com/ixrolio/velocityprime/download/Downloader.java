package com.ixrolio.velocityprime.download;

import com.ixrolio.velocityprime.Velocity;
import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.model.FormatSelector;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.ixrolio.velocityprime.model.Selection;
import com.ixrolio.velocityprime.model.VideoInfo;
import com.ixrolio.velocityprime.mux.AudioExport;
import com.ixrolio.velocityprime.mux.Metadata;
import com.ixrolio.velocityprime.mux.Remuxer;
import com.ixrolio.velocityprime.net.Bandwidth;
import com.ixrolio.velocityprime.net.Http;
import com.ixrolio.velocityprime.net.MediaStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;

/**
 * Runs downloads: turns a {@link DownloadOptions} and a format {@link Selection}
 * into files on disk.
 *
 * <p>Two delivery paths:
 *
 * <ul>
 *   <li><b>Download, then convert.</b> Each stream of the selection is downloaded
 *       to its own part file over several connections (video on the caller's
 *       thread, audio on a background thread). A single stream already in the
 *       requested container is moved into place; otherwise the parts are merged
 *       or converted with the pure-Java core.</li>
 *   <li><b>Convert on the fly (clip ranges).</b> The streams are opened as a
 *       {@link MediaInput}, demuxed, and only the requested range is written
 *       into the output container.</li>
 * </ul>
 *
 * <p>Resume state is a checkpoint file beside each part (base64 completed-chunk
 * bitmap); a partial file left by an interrupted run picks up where it stopped.
 * On failure up to two further selection candidates are tried before the failure
 * surfaces.
 */
public final class Downloader {

    private final Velocity velocity;
    private final Http http;
    private final Bandwidth bandwidth;

    public Downloader(Velocity velocity, Http http, Bandwidth bandwidth) {
        this.velocity = velocity;
        this.http = http;
        this.bandwidth = bandwidth;
    }

    public DownloadTask start(String input, DownloadOptions options, ExecutorService executor) {
        DownloadTask task = new DownloadTask();
        CompletableFuture.runAsync(() -> {
            try {
                task.future().complete(run(input, options, task));
            } catch (VelocityException e) {
                // Any failure after a cancel is reported as CANCELLED, keeping the real cause.
                task.future().completeExceptionally(task.isCancelled()
                        ? new VelocityException(VelocityException.Reason.CANCELLED, "Download cancelled", e)
                        : e);
            } catch (RuntimeException | Error e) {
                // Unexpected exceptions are wrapped, so the future always completes.
                task.future().completeExceptionally(
                        new VelocityException(VelocityException.Reason.UNKNOWN, "Download failed: " + e, e));
            }
        }, executor);
        return task;
    }

    /**
     * A throwing listener is logged and ignored, so it can't abort the download.
     */
    private void report(DownloadTask task, DownloadOptions o, DownloadProgress p) {
        task.update(p);
        try {
            o.progress().accept(p);
        } catch (RuntimeException e) {
            VelocityLog.warn("Progress listener threw", e);
        }
    }

    private Path run(String input, DownloadOptions o, DownloadTask task) {
        report(task, o, new DownloadProgress(DownloadProgress.Stage.RESOLVING, 0, -1, 0, -1));
        VideoInfo info = velocity.resolve(input);
        checkCancel(task);
        if (info.live()) {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    "Recording live streams isn't in Velocity Prime yet; it needs the HLS demuxer (see PLAN.md)");
        }
        // Copied into a mutable list so HLS candidates can be removed.
        List<Selection> choices = new ArrayList<>(adjustSelector(o).candidates(info));

        // HLS streams can't be downloaded by either delivery path.
        choices.removeIf(Selection::isHls);
        if (choices.isEmpty()) {
            throw new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                    "No stream of " + info.id() + " matches " + o.selector());
        }

        VelocityException last = null;
        int tries = 0;
        for (Selection sel : choices) {
            // At most three attempts: the first candidate plus two more.
            if (tries++ >= 3) {
                break; // best match plus at most two fallbacks
            }
            Path out = outputPath(info, sel, o);
            // An existing output counts as done without any network work; captions are still
            // written next to it.
            if (Files.exists(out) && !o.overwrite()) {
                VelocityLog.info("Already downloaded: " + out);
                saveCaptions(info, out, o, task);
                report(task, o, new DownloadProgress(DownloadProgress.Stage.DONE, 1, 1, 0, 0));
                return out;
            }
            try {
                Files.createDirectories(out.toAbsolutePath().getParent());
                if (o.isClip()) {
                    viaIndex(info, sel, out, o, task);
                } else {
                    viaParts(info, sel, out, o, task);
                }
                saveCaptions(info, out, o, task);
                report(task, o, new DownloadProgress(DownloadProgress.Stage.DONE, 1, 1, 0, 0));
                return out;
            } catch (VelocityException e) {
                // Cancellation and disk errors end the run, because another stream would hit the
                // same disk or the same cancel. Only other failures fall through to the next
                // candidate.
                if (task.isCancelled() || e.reason() == VelocityException.Reason.CANCELLED
                        || e.reason() == VelocityException.Reason.IO) {
                    throw e;
                }
                VelocityLog.warn("Download of " + sel.describe() + " failed, trying another stream: "
                        + e.getMessage());
                last = e;
            } catch (IOException e) {
                if (task.isCancelled()) {
                    throw new VelocityException(VelocityException.Reason.CANCELLED, "Download cancelled", e);
                }
                throw new VelocityException(VelocityException.Reason.IO,
                        "Couldn't write " + out + ": " + e.getMessage(), e);
            }
        }
        throw last != null ? last
                : new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                "Nothing could be downloaded");
    }

    /**
     * Narrows the selector to streams that can be written into the requested output format.
     */
    private FormatSelector adjustSelector(DownloadOptions o) {
        FormatSelector s = o.selector();
        String f = o.format();
        if (f == null) {
            return s;
        }
        if (o.isAudioFormat()) {
            s = s.mode(FormatSelector.Mode.AUDIO_ONLY);
            return switch (f) {
                // Raw compressed audio files: only the matching codec qualifies.
                case "m4a", "aac" -> s.allowCodecs(EnumSet.of(Codec.AAC)).container("mp4");
                case "opus", "ogg" -> s.allowCodecs(EnumSet.of(Codec.OPUS)).container("webm");
                // Any other audio format: AAC preferred, Opus allowed.
                default -> s.preferCodecs(Codec.AAC).allowCodecs(EnumSet.of(Codec.AAC, Codec.OPUS));
            };
        }
        if (f.equals("webm")) {
            return s.allowCodecs(EnumSet.of(Codec.VP9, Codec.AV1, Codec.OPUS)).container("webm");
        }
        if (f.equals("mp4") || f.equals("mov")) {
            // AAC first for the MP4 family.
            return s.preferCodecs(Codec.AAC).container("mp4");
        }
        return s;
    }

    // ------------------------------------------------------------ output path

    Path outputPath(VideoInfo info, Selection sel, DownloadOptions o) {
        String ext = o.format() != null ? o.format() : naturalExtension(sel);
        Path base = o.output();
        // Counts as a directory if it exists as one, ends in a separator, or its last name has no
        // dot. "downloads/music" is a directory; "song.m4a" is a file.
        boolean isDir = Files.isDirectory(base)
                || base.toString().endsWith("/") || base.toString().endsWith("\\")
                || !base.getFileName().toString().contains(".");
        if (!isDir) {
            return base; // the caller named the file — trust the extension they chose
        }
        MediaFormat v = sel.video();
        String name = o.template()
                .replace("{title}", safe(info.title() == null ? info.id() : info.title()))
                .replace("{id}", info.id())
                .replace("{author}", safe(info.author() == null ? "unknown" : info.author()))
                .replace("{height}", v == null ? "audio" : v.height() + "p")
                .replace("{date}", info.uploadDate() == null ? "" : info.uploadDate().replaceAll("[^0-9-]", ""))
                .replace("{ext}", ext);
        return base.resolve(name);
    }

    private static String naturalExtension(Selection sel) {
        if (sel.video() == null) {
            MediaFormat a = sel.audio();
            // Audio from webm becomes .opus, anything else .m4a.
            return a.container().equals("webm") ? "opus" : "m4a";
        }
        if (sel.single()) {
            return sel.primary().container();
        }
        MediaFormat v = sel.video();
        MediaFormat a = sel.audio();
        // Video and audio in different containers fall back to mkv.
        return v.container().equals(a.container()) ? v.container() : "mkv";
    }

    /** Keeps a title usable as a filename on common platforms. */
    static String safe(String name) {
        // Example: "a/b: c." becomes "a_b_ c". Separators and reserved characters become "_",
        // whitespace runs collapse, and trailing dots are stripped. A result that ends up empty
        // becomes "video".
        String s = name
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .replaceAll("\\s+", " ")
                .trim();
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        // Capped at 150 characters, then trimmed again in case the cut leaves a trailing space.
        if (s.length() > 150) {
            s = s.substring(0, 150).trim();
        }
        return s.isEmpty() ? "video" : s;
    }

    private static String extensionOf(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // Lowercased, so ".MP4" matches "mp4". A name without a dot gives "".
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static Metadata metadata(VideoInfo info, DownloadOptions o) {
        if (!o.metadata()) {
            return Metadata.NONE;
        }
        return new Metadata(info.title(), info.author(), info.uploadDate(), info.url());
    }

    /** The streams a selection turns into, in file order — video, then audio. */
    private static List<MediaFormat> streams(Selection sel) {
        List<MediaFormat> streams = new ArrayList<>();
        if (sel.video() != null) {
            streams.add(sel.video());
        }
        // Checks identity, so a single format that carries both video and audio is fetched once.
        if (sel.audio() != null && sel.audio() != sel.video()) {
            streams.add(sel.audio());
        }
        return streams;
    }

    // ----------------------------------------------- downloader-owned delivery

    /**
     * Downloads each stream of the selection to its own part file — in parallel,
     * each over as many connections as it gets, with chunk-level resume and
     * cooperative cancellation — then either moves a single stream into place or
     * converts the parts with the pure-Java core into the asked container.
     */
    private void viaParts(VideoInfo info, Selection sel, Path out, DownloadOptions o, DownloadTask task)
            throws IOException {
        List<MediaFormat> streams = streams(sel);
        long need = 0;
        for (MediaFormat f : streams) {
            need += Math.max(0, f.contentLength());
        }
        // Leaves room for the part files plus a converted copy, plus a margin. For example, 500
        // MiB of streams needs 1000 + 32 = 1032 MiB. Streams of unknown length count as 0.
        checkSpace(out, need * 2 + 32 * 1024 * 1024);

        // A positive per-download connection count overrides the client default.
        int conns = o.connections() > 0 ? o.connections() : http.options().connections();
        List<Path> parts = new ArrayList<>();
        AtomicLong done = new AtomicLong();
        // -1 marks an unknown total; ETA is then not computed.
        long total = need > 0 ? need : -1;
        Progress meter = new Progress(task, o, total, done);
        try {
            if (streams.size() == 1) {
                parts.add(fetchPart(info, streams.get(0), out, conns, task, done, meter));
            } else {
                // Audio on a background thread, video on the caller's; audio keeps a
                // quarter of the connections.
                int audioConns = Math.max(1, conns / 4);
                int videoConns = Math.max(1, conns - audioConns);
                AtomicReference<Throwable> err = new AtomicReference<>();
                // Carries the audio result out of the lambda; it is read only after join(), which
                // makes the write visible.
                Path[] audioPart = new Path[1];
                // The audio stream has its own task, so stopping it doesn't mark the whole run
                // cancelled; a cancel of the run is passed on to it.
                DownloadTask audioTask = new DownloadTask();
                Runnable link = audioTask::cancel;
                task.whenCancelled(link);
                Thread audioThread = new Thread(() -> {
                    try {
                        audioPart[0] = fetchPart(info, streams.get(1), out, audioConns, audioTask, done, meter);
                    } catch (Throwable t) {
                        err.set(t);
                    }
                }, "velocity-prime-download-audio");
                // Daemon threads don't keep the JVM alive if the caller exits mid-download.
                audioThread.setDaemon(true);
                audioThread.start();
                Path videoPart;
                try {
                    videoPart = fetchPart(info, streams.get(0), out, videoConns, task, done, meter);
                } catch (RuntimeException | IOException e) {
                    // Aborts the audio workers too. Their checkpoints keep the chunks they already
                    // finished.
                    audioTask.cancel(); // stop the sibling's workers — resume state keeps their progress
                    join(audioThread);
                    task.removeCancelHook(link);
                    throw e;
                }
                join(audioThread);
                task.removeCancelHook(link);
                // An audio failure is rethrown only after video has finished and the audio thread
                // has been joined.
                Throwable t = err.get();
                if (t instanceof IOException io) {
                    throw io;
                }
                if (t instanceof RuntimeException re) {
                    throw re;
                }
                if (t instanceof Error er) {
                    throw er;
                }
                parts.add(videoPart);
                parts.add(audioPart[0]);
            }
        } finally {
            // Stops the meter even on failure, so no progress reports arrive after this method
            // ends.
            meter.stop();
        }
        checkCancel(task);

        String ext = extensionOf(out);
        String natural = naturalExtension(sel);
        // A single stream already in the requested container can be finalized without
        // re-muxing — metadata was off, so there is nothing to embed.
        boolean asIs = streams.size() == 1 && !o.metadata()
                && (ext.equals(natural) || ext.equals("m4a") && natural.equals("m4a"));
        if (asIs) {
            Files.move(parts.get(0), out, StandardCopyOption.REPLACE_EXISTING);
            // The part itself was moved away, so only its checkpoint is left to delete.
            deleteState(parts.get(0));
            return;
        }
        List<Demuxer> demuxers = new ArrayList<>();
        try {
            for (Path p : parts) {
                demuxers.add(Demuxers.open(p));
            }
            convert(demuxers, out, ext, info, o, task, 0, 0,
                    streams.size() > 1 ? DownloadProgress.Stage.MERGING : DownloadProgress.Stage.CONVERTING);
        } finally {
            closeAll(demuxers);
        }
        // Parts and checkpoints are deleted only after a successful conversion; on failure they
        // stay behind for resume.
        for (Path p : parts) {
            Files.deleteIfExists(p);
            deleteState(p);
        }
    }

    /**
     * Runs the pure-Java conversion — audio-layout outputs go to {@link AudioExport},
     * everything else through {@link Remuxer} — reporting progress in milliseconds of playback.
     */
    private void convert(List<Demuxer> demuxers, Path out, String ext, VideoInfo info, DownloadOptions o,
                         DownloadTask task, double from, double to, DownloadProgress.Stage stage)
            throws IOException {
        // A clip uses to minus from. Otherwise the length runs from the start point to the end of
        // the video: from=30, to=90 gives 60000 ms.
        double length = (to > from) ? (to - from) : info.durationSeconds() - from;
        long totalMs = length > 0 ? (long) (length * 1000) : -1;
        report(task, o, new DownloadProgress(stage, 0, totalMs, 0, -1));
        // The speed field takes bytes per second, converted from the shared bandwidth figure in
        // bits.
        LongConsumer progress = ms -> report(task, o, new DownloadProgress(stage, ms, totalMs,
                (long) Math.max(0, bandwidth.bitsPerSecond() / 8.0), -1));
        boolean wantVideo = !o.isAudioFormat();
        // AudioExport is checked first, so an extension listed by both writers goes to
        // AudioExport. An empty extension matches neither and is reported as unsupported.
        if (AudioExport.FORMATS.contains(ext)) {
            AudioExport.run(new AudioExport.Job(demuxers, out, ext, metadata(info, o),
                    from, to, task::isCancelled, progress));
        } else if (Remuxer.FORMATS.contains(ext)) {
            Remuxer.run(new Remuxer.Job(demuxers, out, ext, metadata(info, o), wantVideo, true,
                    from, to, task::isCancelled, progress));
        } else {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED, "Can't write ." + ext + " files");
        }
    }

    /**
     * The clip path: each stream is opened as a {@link MediaStream}, demuxed directly,
     * and converted into the requested container, limited to
     * {@code [startSeconds, endSeconds]}.
     */
    private void viaIndex(VideoInfo info, Selection sel, Path out, DownloadOptions o, DownloadTask task)
            throws IOException {
        List<Demuxer> demuxers = new ArrayList<>();
        List<MediaStream> open = new CopyOnWriteArrayList<>();
        // Cancelling aborts every open stream, which unblocks demuxer reads that are waiting on
        // the network.
        Runnable hook = () -> open.forEach(MediaStream::abort);
        task.whenCancelled(hook);
        try {
            for (MediaFormat f : streams(sel)) {
                MediaStream ms = velocity.openStream(info, f);
                open.add(ms);
                demuxers.add(Demuxers.open(MediaInput.of(ms)));
            }
            String ext = extensionOf(out);
            convert(demuxers, out, ext, info, o, task, o.startSeconds(), o.endSeconds(),
                    DownloadProgress.Stage.DOWNLOADING);
        } finally {
            // The hook is removed before closing, so a late cancel doesn't abort streams that are
            // already closed.
            task.removeCancelHook(hook);
            closeAll(demuxers);
            open.forEach(MediaStream::close);
        }
        checkCancel(task);
    }

    private static void closeAll(List<Demuxer> ds) {
        for (Demuxer d : ds) {
            try {
                d.close();
            } catch (IOException e) {
                VelocityLog.debug("Close failed: " + e.getMessage());
            }
        }
    }

    /**
     * Fetches one stream into its part file over {@code conns} workers. Chunks are
     * independent ranged reads; a checkpoint file records finished chunks so an
     * interrupted run continues rather than restarts.
     */
    private Path fetchPart(VideoInfo info, MediaFormat f, Path out, int conns,
                           DownloadTask task, AtomicLong done, Progress meter) throws IOException {
        // Part name example: output "clip.mp4" with itag 137 gives "clip.mp4.f137.part", or
        // "clip.mp4.f137d.part" when drc is set.
        Path part = out.resolveSibling(out.getFileName() + ".f" + f.itag() + (f.drc() ? "d" : "") + ".part");
        Path stateFile = part.resolveSibling(part.getFileName() + ".state");
        long total = f.contentLength();
        // With no advertised length, one stream is opened just to ask for it.
        if (total <= 0) {
            try (MediaStream probe = velocity.openStream(info, f)) {
                total = probe.resolveLength();
            }
        }
        if (total <= 0) {
            // The sequential path truncates the part and keeps no checkpoint, so an interrupted
            // unknown-length download starts over.
            sequential(info, f, part, task, done); // length unknown: nothing parallel to do
            return part;
        }
        int chunk = http.options().chunkSize();
        // Ceiling division, so a short tail still gets its own chunk: 25 MiB at 10 MiB per chunk
        // gives 3.
        int chunks = (int) ((total + chunk - 1) / chunk);
        BitSet finished = loadState(stateFile, total, chunk, chunks, part);
        for (int i = finished.nextSetBit(0); i >= 0; i = finished.nextSetBit(i + 1)) {
            // Credits bytes from chunks a previous run finished, so progress and ETA start from
            // the resumed point. The last chunk may be short: total 25 MiB with 10 MiB chunks
            // gives chunks 0 and 1 at 10 MiB each and chunk 2 at 5 MiB.
            done.addAndGet(Math.min(chunk, total - (long) i * chunk));
        }
        meter.start();
        long size = total;
        try (FileChannel ch = FileChannel.open(part,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ)) {
            // Only ever shrinks the file; positional writes grow it back up to the expected
            // length.
            if (ch.size() != size) {
                ch.truncate(Math.min(ch.size(), size)); // drop anything past the expected length
            }
            AtomicInteger next = new AtomicInteger();
            AtomicReference<Throwable> err = new AtomicReference<>();
            List<MediaStream> open = new CopyOnWriteArrayList<>();
            Runnable cancelHook = () -> open.forEach(MediaStream::abort);
            task.whenCancelled(cancelHook);
            // Never more workers than unfinished chunks. If all chunks are already finished, one
            // worker starts and finds nothing to claim.
            int workers = Math.max(1, Math.min(conns, chunks - finished.cardinality()));
            List<Thread> threads = new ArrayList<>();
            for (int w = 0; w < workers; w++) {
                Thread t = new Thread(() -> {
                    byte[] buf = new byte[256 * 1024];
                    try (MediaStream ms = velocity.openStream(info, f)) {
                        open.add(ms);
                        // Any worker's error stops the others after their current chunk.
                        while (err.get() == null && !task.isCancelled()) {
                            int idx = claim(next, finished, chunks);
                            if (idx < 0) {
                                break;
                            }
                            long pos = (long) idx * chunk;
                            long end = Math.min(size, pos + chunk);
                            // Each chunk seeks, because claimed chunks need not follow one
                            // another.
                            ms.seek(pos);
                            while (pos < end) {
                                // Reads never go past the chunk's end, so neighbouring chunks are
                                // never overwritten.
                                int n = ms.read(buf, 0, (int) Math.min(buf.length, end - pos));
                                if (n < 0) {
                                    throw new IOException("Stream ended early at byte " + pos + " of " + size);
                                }
                                // Writes at an absolute position, so all workers share one channel
                                // without moving its position.
                                ch.write(ByteBuffer.wrap(buf, 0, n), pos);
                                pos += n;
                                done.addAndGet(n);
                            }
                            // Marking and saving happen under the same lock that claim() uses, so
                            // a chunk is recorded only after all of its bytes have been written,
                            // and checkpoints don't interleave.
                            synchronized (finished) {
                                finished.set(idx);
                                saveState(stateFile, size, chunk, finished);
                            }
                        }
                    } catch (Throwable x) {
                        // Once the task is cancelled, aborted reads fail on purpose; those
                        // failures are not recorded, so the outcome is CANCELLED rather than
                        // NETWORK. Only the first real error is kept.
                        if (!task.isCancelled()) {
                            err.compareAndSet(null, x);
                        }
                    }
                }, "velocity-prime-download-" + f.itag() + "-" + w);
                t.setDaemon(true);
                t.start();
                threads.add(t);
            }
            for (Thread t : threads) {
                join(t);
            }
            task.removeCancelHook(cancelHook);
            // Cancellation is checked before worker errors, so a cancelled run always surfaces as
            // CANCELLED.
            checkCancel(task);
            Throwable t = err.get();
            if (t instanceof VelocityException ve) {
                throw ve;
            }
            if (t instanceof IOException io) {
                throw new VelocityException(VelocityException.Reason.NETWORK, "Download failed: " + io.getMessage(), io);
            }
            if (t != null) {
                throw new VelocityException(VelocityException.Reason.UNKNOWN, "Download failed: " + t, t);
            }
            // Also covers workers that exited without an error while chunks were still unclaimed
            // or unfinished.
            if (finished.cardinality() < chunks) {
                throw new VelocityException(VelocityException.Reason.NETWORK, "Download stopped before finishing");
            }
            // Flushes the data (not the file metadata) before the part is handed on.
            ch.force(false);
        }
        return part;
    }

    /**
     * Claims the next unfinished chunk index, skipping chunks a previous run already
     * completed; returns -1 when none are left.
     */
    private static int claim(AtomicInteger next, BitSet finished, int chunks) {
        // next only moves forward, so each index is handed out at most once. Indexes already set
        // in finished are skipped rather than returned.
        for (;;) {
            int i = next.getAndIncrement();
            if (i >= chunks) {
                return -1;
            }
            synchronized (finished) {
                if (!finished.get(i)) {
                    return i;
                }
            }
        }
    }

    /** Fallback for streams served without a length: one connection, read to the end. */
    private void sequential(VideoInfo info, MediaFormat f, Path part, DownloadTask task, AtomicLong done)
            throws IOException {
        try (MediaStream ms = velocity.openStream(info, f);
             FileChannel ch = FileChannel.open(part,
                     StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            Runnable hook = ms::abort;
            task.whenCancelled(hook);
            try {
                byte[] buf = new byte[256 * 1024];
                int n;
                // Stops at end of stream and also on a zero-length read.
                while ((n = ms.read(buf, 0, buf.length)) > 0) {
                    ch.write(ByteBuffer.wrap(buf, 0, n));
                    done.addAndGet(n);
                }
            } finally {
                task.removeCancelHook(hook);
            }
        }
        checkCancel(task);
    }

    // ----------------------------------------------------------------- resume

    private static BitSet loadState(Path stateFile, long total, int chunk, int chunks, Path part) {
        try {
            if (Files.exists(stateFile) && Files.exists(part)) {
                // The state file holds "total:chunk-size:base64-bitmap"; for example, chunks 0 to 2
                // done of a 26214400-byte stream in 10 MiB chunks reads "26214400:10485760:Bw==".
                String[] s = Files.readString(stateFile, StandardCharsets.US_ASCII).trim().split(":", 3);
                // The state is used only if it was written for the same total length and chunk
                // size; anything else starts from an empty bitmap.
                if (s.length == 3 && Long.parseLong(s[0]) == total && Integer.parseInt(s[1]) == chunk) {
                    BitSet b = BitSet.valueOf(Base64.getDecoder().decode(s[2]));
                    // Drops bits at or past the chunk count, which a damaged state file could hold,
                    // so they can't mark chunks that don't exist.
                    b.clear(chunks, Math.max(chunks, b.length()));
                    return b;
                }
            }
        } catch (IOException | RuntimeException e) {
            VelocityLog.debug("Ignoring bad resume state " + stateFile + ": " + e.getMessage());
        }
        return new BitSet(chunks);
    }

    private static void saveState(Path stateFile, long total, int chunk, BitSet done) {
        try {
            // Written to a temp file and then moved, so the state file is replaced whole rather
            // than rewritten in place.
            Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            Files.writeString(tmp, total + ":" + chunk + ":" + Base64.getEncoder().encodeToString(done.toByteArray()),
                    StandardCharsets.US_ASCII);
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Losing a checkpoint costs re-downloading a chunk or two; failing the
            // download over it would be worse.
            VelocityLog.debug("Couldn't save resume state: " + e.getMessage());
        }
    }

    private static void deleteState(Path part) {
        try {
            Files.deleteIfExists(part.resolveSibling(part.getFileName() + ".state"));
        } catch (IOException ignored) {
            // best-effort cleanup of our own checkpoint
        }
    }

    private static void checkSpace(Path out, long bytes) {
        try {
            Path dir = out.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            long free = Files.getFileStore(dir).getUsableSpace();
            // A zero reading is not treated as a full disk. The VelocityException thrown here is
            // not caught below, so it reaches run() with reason IO.
            if (free > 0 && free < bytes) {
                throw new VelocityException(VelocityException.Reason.IO,
                        "Not enough disk space: need about " + (bytes >> 20) + " MiB, have " + (free >> 20) + " MiB");
            }
        } catch (IOException e) {
            VelocityLog.debug("Couldn't check free space: " + e.getMessage());
        }
    }

    private void saveCaptions(VideoInfo info, Path out, DownloadOptions o, DownloadTask task) {
        if (o.captionLanguage() == null) {
            return;
        }
        Optional<CaptionTrack> track = info.caption(o.captionLanguage());
        if (track.isEmpty()) {
            VelocityLog.warn("No " + o.captionLanguage() + " captions for " + info.id());
            return;
        }
        report(task, o, new DownloadProgress(DownloadProgress.Stage.CAPTIONS, 0, -1, 0, -1));
        String ext = switch (o.captionFormat()) {
            case VTT -> "vtt";
            case SRT -> "srt";
            case TEXT -> "txt";
            case JSON -> "json";
        };
        String name = out.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        Path file = out.resolveSibling(stem + "." + track.get().languageCode() + "." + ext);
        try {
            Files.writeString(file,
                    velocity.captions(track.get(), o.captionFormat(), null),
                    StandardCharsets.UTF_8);
        } catch (IOException | VelocityException e) {
            VelocityLog.warn("Couldn't save captions: " + e.getMessage());
        }
    }

    private static void checkCancel(DownloadTask task) {
        if (task.isCancelled()) {
            throw new VelocityException(VelocityException.Reason.CANCELLED, "Download cancelled");
        }
    }

    private static void join(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the joined thread may still be running when this
            // returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reports overall progress for a run whose byte counts come from several
     * places at once — parallel workers, two concurrent streams — as smoothed
     * speed and an ETA, four times per second.
     */
    private final class Progress {
        private final DownloadTask task;
        private final DownloadOptions options;
        private final long total;
        private final AtomicLong done;
        private Thread thread;

        Progress(DownloadTask task, DownloadOptions options, long total, AtomicLong done) {
            this.task = task;
            this.options = options;
            this.total = total;
            this.done = done;
        }

        /**
         * Idempotent: each fetchPart calls it, so two parallel streams share one reporter thread.
         */
        synchronized void start() {
            if (thread != null) {
                return;
            }
            thread = new Thread(() -> {
                long lastBytes = done.get();
                long lastTime = System.nanoTime();
                double speed = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long b = done.get();
                    long t = System.nanoTime();
                    double inst = (b - lastBytes) * 1e9 / Math.max(1, t - lastTime);
                    // Exponential smoothing: a speed of 1000 followed by a reading of 2000 gives
                    // 1300. The first reading is taken as is.
                    speed = (speed == 0) ? inst : speed * 0.7 + inst * 0.3; // smooth the jitter
                    lastBytes = b;
                    lastTime = t;
                    // ETA is in seconds (bytes left divided by bytes per second), or -1 when the
                    // total is unknown or the speed is near zero.
                    long eta = (total > 0 && speed > 1) ? (long) ((total - b) / speed) : -1;
                    report(task, options, new DownloadProgress(DownloadProgress.Stage.DOWNLOADING,
                            b, total, (long) speed, eta));
                }
            }, "velocity-prime-download-progress");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Always sends a final report with speed and ETA at 0, even if start() was never called.
         */
        synchronized void stop() {
            if (thread != null) {
                thread.interrupt();
                join(thread);
                thread = null;
            }
            report(task, options, new DownloadProgress(DownloadProgress.Stage.DOWNLOADING,
                    done.get(), total, 0, 0));
        }
    }
}
