/*
 * Implements the velocity command-line tool. The first argument picks a command, and the remaining
 * arguments are parsed by Args against the FLAGS set. Logging and the IPv4 preference are
 * configured next, and then a Velocity is built from the global network and client options. The
 * matching command method receives the Velocity and the parsed Args, and returns an exit code.
 * Every exception a command throws is turned into a message on err and a numeric exit code in run.
 * Commands write results to out and diagnostics, progress and hints to err, so the results can be
 * piped.
 */
package com.ixrolio.velocityprime.cli;

import com.ixrolio.velocityprime.Velocity;
import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.codec.hw.HardwareVideo;
import com.ixrolio.velocityprime.download.DownloadOptions;
import com.ixrolio.velocityprime.download.DownloadProgress;
import com.ixrolio.velocityprime.download.DownloadTask;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.model.Chapter;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.model.FormatSelector;
import com.ixrolio.velocityprime.model.Playlist;
import com.ixrolio.velocityprime.model.Selection;
import com.ixrolio.velocityprime.model.VideoInfo;
import com.ixrolio.velocityprime.net.NetworkOptions;
import com.ixrolio.velocityprime.player.PixelFormat;
import com.ixrolio.velocityprime.player.PlayerListener;
import com.ixrolio.velocityprime.player.PlayerOptions;
import com.ixrolio.velocityprime.player.PlayerState;
import com.ixrolio.velocityprime.player.PlayerStats;
import com.ixrolio.velocityprime.player.SilentAudioSink;
import com.ixrolio.velocityprime.player.SystemAudioSink;
import com.ixrolio.velocityprime.player.VelocityPlayer;
import com.ixrolio.velocityprime.youtube.Captions;
import com.ixrolio.velocityprime.youtube.ClientProfile;
import com.ixrolio.velocityprime.youtube.VideoIds;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The {@code velocity} command-line tool.
 */
public final class VelocityCli {

    /**
     * Every name this class reads with args.flag appears here, in both long and one-letter
     * spellings (verbose/v, quiet/q, help/h). Args receives the set when it parses the arguments
     * after the command.
     */
    private static final Set<String> FLAGS = Set.of(
            "json", "verbose", "v", "quiet", "q", "ipv4", "slow", "no-video", "no-audio",
            "loop", "overwrite", "audio-only", "no-metadata", "hdr", "no-hwaccel",
            "paused", "headless", "help", "h", "version", "yes", "y", "no-verify", "all");

    /**
     * Receives command results, such as URLs, JSON, tables and saved paths.
     */
    private final PrintStream out;
    /**
     * Receives log lines, progress lines, warnings, hints and error messages, keeping them apart
     * from the output on out.
     */
    private final PrintStream err;

    /**
     * The streams are passed in rather than taken from System, so run can be driven with any pair
     * of streams.
     */
    private VelocityCli(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public static void main(String[] argv) {
        // Wraps the raw descriptors in auto-flushing UTF-8 streams, so titles and captions print
        // the same whatever the platform's default charset is. The explicit flushes before
        // System.exit make sure nothing buffered is lost.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        int code = new VelocityCli(out, err).run(argv);
        out.flush();
        err.flush();
        System.exit(code);
    }

    /**
     * Returns the process exit code instead of exiting, leaving main to call System.exit. With no
     * arguments at all it prints help and returns 0.
     */
    int run(String[] argv) {
        if (argv.length == 0) {
            help();
            return 0;
        }
        // Lowercased with Locale.ROOT, so "INFO" and "info" both select the same command under any
        // default locale.
        String cmd = argv[0].toLowerCase(Locale.ROOT);
        // Drops the command word, so positional(0) inside a command is the first word after the
        // command name.
        String[] rest = java.util.Arrays.copyOfRange(argv, 1, argv.length);
        Args args;
        try {
            // A parse failure is reported as bad input, exit code 2, before any logging or network
            // setup happens.
            args = new Args(rest, FLAGS);
        } catch (IllegalArgumentException e) {
            err.println("velocity: " + e.getMessage());
            return 2;
        }
        configureLogging(args);
        // Set before build, so the preference is already in place when the Velocity and its
        // network code are created.
        if (args.flag("ipv4")) {
            System.setProperty("java.net.preferIPv4Addresses", "true");
        }
        // Help can be requested as the command or as a flag on any command. For example, "velocity
        // download x --help" prints help and returns 0 without building a Velocity.
        if (cmd.equals("help") || cmd.equals("--help") || cmd.equals("-h") || args.flag("help", "h")) {
            help();
            return 0;
        }
        if (cmd.equals("version") || cmd.equals("--version")) {
            out.println("Velocity 2.0.0 (Java " + System.getProperty("java.version") + ")");
            return 0;
        }
        // The Velocity is closed by try-with-resources once the command returns or throws,
        // including after serve's blocking wait.
        try (Velocity velocity = build(args)) {
            int code = switch (cmd) {
                case "info" -> info(velocity, args);
                case "formats" -> formats(velocity, args);
                case "url", "urls" -> urls(velocity, args);
                case "download", "dl", "get" -> download(velocity, args);
                case "play" -> play(velocity, args);
                case "serve" -> serve(velocity, args);
                case "captions", "subs", "subtitles" -> captions(velocity, args);
                case "search" -> search(velocity, args);
                case "playlist" -> playlist(velocity, args);
                case "clients" -> clients(velocity, args);
                case "doctor" -> doctor(velocity, args);
                default -> {
                    err.println("velocity: unknown command '" + cmd + "'. Try 'velocity help'.");
                    yield 2;
                }
            };
            // Leftover options are reported only when the command succeeded, so they never appear
            // alongside an error message.
            List<String> unknown = args.unknown();
            if (!unknown.isEmpty() && code == 0) {
                err.println("velocity: ignored options " + unknown);
            }
            return code;
        } catch (VelocityException e) {
            err.println("velocity: " + e.getMessage());
            if (!e.hint().isEmpty()) {
                err.println("hint: " + e.hint());
            }
            return exitCode(e);
        } catch (java.util.concurrent.CompletionException e) {
            Throwable c = e.getCause();
            if (c instanceof VelocityException ve) {
                err.println("velocity: " + ve.getMessage());
                if (!ve.hint().isEmpty()) {
                    err.println("hint: " + ve.hint());
                }
                return exitCode(ve);
            }
            err.println("velocity: " + c);
            return 1;
        } catch (IllegalArgumentException e) {
            err.println("velocity: " + e.getMessage());
            return 2;
        } catch (IOException e) {
            err.println("velocity: " + e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 130;
        }
    }

    /**
     * Maps failure reasons onto the exit codes listed at the end of the help text. Any reason not
     * listed here falls to 1.
     */
    private static int exitCode(VelocityException e) {
        return switch (e.reason()) {
            case INVALID_INPUT -> 2;
            case NOT_FOUND -> 3;
            case LOGIN_REQUIRED, GEO_BLOCKED, DRM, NOT_STARTED -> 4;
            case BLOCKED, NETWORK -> 5;
            case DECODE_FAILED -> 6;
            case CANCELLED -> 130;
            default -> 1;
        };
    }

    /**
     * If both -v and -q are given, verbose wins and the level is DEBUG. Otherwise the level is
     * ERROR with -q, and WARN when neither is given.
     */
    private void configureLogging(Args args) {
        boolean verbose = args.flag("verbose", "v");
        boolean quiet = args.flag("quiet", "q");
        VelocityLog.Level level = verbose ? VelocityLog.Level.DEBUG
                : quiet ? VelocityLog.Level.ERROR : VelocityLog.Level.WARN;
        VelocityLog.setLevel(level);
        // Each log line goes to err prefixed by its lowercase level, for example "[warn] message".
        // A stack trace is printed only in verbose mode and only when the log call carried an
        // error.
        VelocityLog.setSink((l, message, error) -> {
            err.println("[" + l.name().toLowerCase(Locale.ROOT) + "] " + message);
            if (error != null && verbose) {
                error.printStackTrace(err);
            }
        });
    }

    /**
     * Builds the Velocity from the global options. The network options start from the
     * slow-connection preset with --slow, or from the defaults otherwise, and each given option
     * then replaces one setting.
     */
    private Velocity build(Args args) {
        Velocity.Builder builder = Velocity.builder();
        NetworkOptions net = args.flag("slow") ? NetworkOptions.slowConnection() : NetworkOptions.defaults();
        String proxy = args.get("proxy");
        if (proxy != null) {
            String p = proxy.replaceFirst("^[a-z][a-z0-9]*://", "");
            boolean socks = proxy.startsWith("socks");
            // Splits at the last colon, so everything before it is the host and everything after
            // it must parse as the port number.
            int colon = p.lastIndexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("--proxy needs host:port");
            }
            net = net.withProxy(new java.net.Proxy(socks ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP,
                    java.net.InetSocketAddress.createUnresolved(p.substring(0, colon),
                            Integer.parseInt(p.substring(colon + 1)))));
        }
        String retries = args.get("retries");
        if (retries != null) {
            net = net.withRetries(Integer.parseInt(retries));
        }
        String timeout = args.get("timeout");
        if (timeout != null) {
            // Args.parseTime yields seconds, so "--timeout 20s" gives 20000 ms. The second
            // duration passed is twice the first, here 40 s.
            java.time.Duration t = java.time.Duration.ofMillis((long) (Args.parseTime(timeout) * 1000));
            net = net.withTimeouts(t, t.multipliedBy(2));
        }
        builder.network(net);
        String clients = args.get("clients");
        if (clients != null) {
            builder.clientsFile(java.nio.file.Paths.get(clients));
        }
        String lang = args.get("lang");
        if (lang != null) {
            builder.language(lang);
        }
        String region = args.get("region");
        if (region != null) {
            builder.region(region);
        }
        if (args.flag("no-verify")) {
            builder.verifyStreams(false);
        }
        return builder.build();
    }

    /**
     * Returns the first word after the command. If there is none it throws
     * IllegalArgumentException, which run reports with exit code 2.
     */
    private String input(Args args, String what) {
        String in = args.positional(0);
        if (in == null) {
            throw new IllegalArgumentException("Missing " + what + ". Try 'velocity help'.");
        }
        return in;
    }

    /**
     * Starts from -f/--quality if given, otherwise from base, and then narrows the selector in
     * this order: height, fps, codecs, audio language, audio-only mode, HDR. Because audio-only is
     * applied late, it sets the mode whatever -f chose.
     */
    private FormatSelector selector(Args args, FormatSelector base) {
        String f = args.get("f", "quality");
        FormatSelector s = f == null ? base : FormatSelector.parse(f);
        if (f == null && base.mode() != FormatSelector.Mode.VIDEO_AND_AUDIO) {
            s = base;
        }
        String maxH = args.get("max-height", "res");
        if (maxH != null) {
            // Accepts both "720" and "720p", since any "p" is removed before parsing.
            s = s.maxHeight(Integer.parseInt(maxH.replace("p", "")));
        }
        String fps = args.get("max-fps");
        if (fps != null) {
            s = s.maxFps(Double.parseDouble(fps));
        }
        String codec = args.get("codec");
        if (codec != null) {
            // "--codec h264,vp9" becomes a preference array in the order written.
            java.util.List<Codec> list = new java.util.ArrayList<>();
            for (String c : codec.split(",")) {
                list.add(Codec.parse(c));
            }
            s = s.preferCodecs(list.toArray(new Codec[0]));
        }
        String lang = args.get("audio-lang");
        if (lang != null) {
            s = s.audioLanguage(lang);
        }
        if (args.flag("audio-only")) {
            s = s.mode(FormatSelector.Mode.AUDIO_ONLY);
        }
        if (args.flag("hdr")) {
            s = s.allowHdr(true);
        }
        return s;
    }

    // --- commands ---

    private int info(Velocity velocity, Args args) {
        VideoInfo info = velocity.resolve(input(args, "video URL or ID"));
        if (args.flag("json")) {
            // The JSON map is copied into a LinkedHashMap, so removing "formats" leaves the map
            // from toJson untouched and keeps the key order. The stream list is included only with
            // --all.
            Map<Object, Object> m = new LinkedHashMap<>((Map<?, ?>) info.toJson());
            if (!args.flag("all")) {
                m.remove("formats");
            }
            out.println(com.ixrolio.velocityprime.internal.Json.pretty(m));
            return 0;
        }
        out.println(info.title());
        out.println("  " + info.url());
        out.println("  by " + info.author()
                + (info.channelId() == null ? "" : "  (" + info.channelId() + ")"));
        // Live videos show LIVE instead of a duration. A negative view or like count is left out
        // of the line rather than printed.
        out.println("  " + (info.live() ? "LIVE" : PlayerWindow.time(info.durationSeconds()))
                + "   " + (info.viewCount() >= 0 ? String.format(Locale.ROOT, "%,d views", info.viewCount()) : "")
                + (info.likeCount() >= 0 ? String.format(Locale.ROOT, "   %,d likes", info.likeCount()) : ""));
        if (info.publishDate() != null) {
            out.println("  published " + info.publishDate()
                    + (info.category() == null ? "" : "   " + info.category()));
        }
        out.println("  " + info.formats().size() + " streams via " + info.client()
                + "   best: " + safeBest(info));
        if (!info.captions().isEmpty()) {
            java.util.List<String> langs = new java.util.ArrayList<>();
            for (CaptionTrack c : info.captions()) {
                langs.add(c.languageCode() + (c.autoGenerated() ? "(auto)" : ""));
            }
            out.println("  captions: " + String.join(", ", langs));
        }
        if (!info.chapters().isEmpty()) {
            out.println("  chapters:");
            for (Chapter c : info.chapters()) {
                out.println("    " + PlayerWindow.time(c.startSeconds()) + "  " + c.title());
            }
        }
        if (info.description() != null && !info.description().isBlank()) {
            String d = info.description().strip();
            out.println();
            // The description is cut at 600 characters with "..." unless --all is given.
            out.println(d.length() > 600 && !args.flag("all") ? d.substring(0, 600) + "..." : d);
        }
        return 0;
    }

    /**
     * Describes the default best selection, or returns "none" when selecting fails with a
     * VelocityException, so info and doctor still finish for videos with no usable stream.
     */
    private static String safeBest(VideoInfo info) {
        try {
            return FormatSelector.best().select(info).describe();
        } catch (VelocityException e) {
            return "none";
        }
    }

    /**
     * Prints one row per stream with fixed-width columns, or with --json prints the full stream
     * list.
     */
    private int formats(Velocity velocity, Args args) {
        VideoInfo info = velocity.resolve(input(args, "video URL or ID"));
        if (args.flag("json")) {
            out.println(com.ixrolio.velocityprime.internal.Json.pretty(info.formats()));
            return 0;
        }
        out.println(info.title());
        out.printf(Locale.ROOT, "%-6s %-5s %-12s %-6s %-9s %-10s %-10s %s%n",
                "itag", "type", "quality", "fps", "codec", "size", "bitrate", "notes");
        for (com.ixrolio.velocityprime.model.MediaFormat f : info.formats()) {
            // The checks run in order: HLS first, then muxed audio+video, then video-only;
            // anything else is audio.
            String type = f.isHls() ? "hls" : f.isMuxed() ? "av" : f.hasVideo() ? "video" : "audio";
            String q = f.hasVideo()
                    ? (f.qualityLabel() != null ? f.qualityLabel() : f.height() + "p")
                    : (f.sampleRate() / 1000.0 + "kHz");
            String codec = f.hasVideo() ? String.valueOf(f.videoCodec()) : String.valueOf(f.audioCodec());
            if (f.isMuxed()) {
                codec = codec + "+" + f.audioCodec();
            }
            // Size in MiB with one decimal, for example 52428800 bytes gives "50.0MiB". A length
            // of zero or less prints "-".
            String size = f.contentLength() > 0
                    ? String.format(Locale.ROOT, "%.1fMiB", f.contentLength() / 1048576.0) : "-";
            // Prefers the average bitrate and falls back to the nominal one. The value is shown in
            // whole kilobits, so 128000 prints "128k".
            long br = f.averageBitrate() > 0 ? f.averageBitrate() : f.bitrate();
            String notes = f.container()
                    + (f.drc() ? " stable-volume" : "")
                    + (f.hdr() ? " HDR" : "")
                    + (f.audioTrackName() != null ? " [" + f.audioTrackName()
                    + (f.defaultAudio() ? ", default" : "") + "]" : "");
            out.printf(Locale.ROOT, "%-6d %-5s %-12s %-6s %-9s %-10s %-10s %s%n",
                    f.itag(), type, q, f.hasVideo() ? String.valueOf(Math.round(f.fps())) : "",
                    codec, size, br / 1000 + "k", notes);
        }
        return 0;
    }

    /**
     * Prints the selected direct URLs on out, video first and then audio. The audio URL is skipped
     * when it is the same object as the video, as with a muxed stream.
     */
    private int urls(Velocity velocity, Args args) {
        VideoInfo info = velocity.resolve(input(args, "video URL or ID"));
        Selection selection = selector(args, FormatSelector.best()).select(info);
        if (args.flag("json")) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("video", selection.video());
            // In JSON the audio entry is null when the video stream already carries the audio.
            m.put("audio", selection.audio() == selection.video() ? null : selection.audio());
            m.put("userAgent", selection.primary().userAgent());
            m.put("expiresAt", selection.primary().expiresAt());
            out.println(com.ixrolio.velocityprime.internal.Json.pretty(m));
            return 0;
        }
        if (selection.video() != null) {
            out.println(selection.video().url());
        }
        if (selection.audio() != null && selection.audio() != selection.video()) {
            out.println(selection.audio().url());
        }
        err.println("User-Agent: " + selection.primary().userAgent());
        // expiresAt is compared against the current time in epoch seconds. For example, 21600
        // seconds left prints "6h". Integer division rounds down, and an expired link prints 0.
        err.println("These URLs only work from this IP and expire in about "
                + Math.max(0, (selection.primary().expiresAt() - System.currentTimeMillis() / 1000) / 3600)
                + "h. Fetch them in chunks (Range requests) or YouTube throttles you; 'velocity serve' does that for you.");
        return 0;
    }

    /**
     * Downloads each input in turn. Playlist inputs are first expanded into their video IDs. With
     * more than one item, a failed item is counted and the loop moves on to the next.
     */
    private int download(Velocity velocity, Args args) throws InterruptedException {
        java.util.List<String> inputs = new java.util.ArrayList<>(args.positional());
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("Missing video URL or ID. Try 'velocity help'.");
        }
        // The container format defaults to m4a with --audio-only and to mp4 otherwise.
        String format = args.get("format", "x");
        boolean audioOnly = args.flag("audio-only");
        if (format == null) {
            format = audioOnly ? "m4a" : "mp4";
        }
        FormatSelector sel = selector(args, FormatSelector.best());
        // The output defaults to the current directory, and --connections/-c defaults to 0. One
        // builder is shared by every item in the loop below.
        DownloadOptions.Builder ob = DownloadOptions.builder()
                .output(java.nio.file.Paths.get(args.getOr(".", "o", "output")))
                .format(format)
                .selector(sel)
                .overwrite(args.flag("overwrite"))
                .metadata(!args.flag("no-metadata"))
                .connections(args.getInt(0, "connections", "c"));
        String template = args.get("name");
        if (template != null) {
            ob.template(template);
        }
        String clip = args.get("clip");
        if (clip != null) {
            // "--clip 1:00-2:30" splits at the first '-' into a start and an end time. "1:00-" or
            // "1:00" alone passes 0 as the end.
            String[] p = clip.split("-", 2);
            ob.clip(Args.parseTime(p[0]), p.length > 1 && !p[1].isBlank() ? Args.parseTime(p[1]) : 0);
        }
        double live = args.getTime(0, "duration");
        if (live > 0) {
            ob.liveDuration(live);
        }
        String subs = args.get("captions", "subs");
        if (subs != null) {
            // The caption format name is uppercased, so "vtt" selects VTT. An unknown name makes
            // valueOf throw, which ends with exit code 2.
            ob.captions(subs, com.ixrolio.velocityprime.youtube.Captions.Format
                    .valueOf(args.getOr("srt", "captions-format").toUpperCase(Locale.ROOT)));
        }

        // playlists expand into their videos
        java.util.List<String> expanded = new java.util.ArrayList<>();
        for (String in : inputs) {
            // An input counts as a playlist only when VideoIds.find yields no video ID but a
            // playlist ID is found. Each playlist expands to at most --limit/-n videos, 1000 by
            // default.
            if (VideoIds.find(in).isEmpty() && VideoIds.findPlaylist(in).isPresent()) {
                Playlist pl = velocity.playlist(in, args.getInt(1000, "limit", "n"));
                err.println("Playlist: " + pl.title() + " (" + pl.videos().size() + " videos)");
                for (com.ixrolio.velocityprime.model.VideoSummary summary : pl.videos()) {
                    expanded.add(summary.id());
                }
                continue;
            }
            expanded.add(in);
        }

        int failures = 0;
        for (int i = 0; i < expanded.size(); i++) {
            String in = expanded.get(i);
            if (expanded.size() > 1) {
                err.println("[" + (i + 1) + "/" + expanded.size() + "] " + in);
            }
            // Each item gets its own progress line, so the throttle and the end-of-line state
            // never carry over between items.
            ProgressLine line = new ProgressLine(err, args.flag("quiet", "q"));
            // onProgress is set again on the shared builder before each build, so each task
            // reports to the line created just above.
            DownloadTask task = velocity.download(in, ob.onProgress(line::update).build());
            // The shutdown hook cancels only the current task when the process is interrupted, for
            // example with Ctrl+C.
            Thread hook = new Thread(task::cancel, "velocity-prime-cli-cancel");
            Runtime.getRuntime().addShutdownHook(hook);
            try {
                Path saved = task.await();
                line.finish();
                out.println(saved.toAbsolutePath());
            } catch (VelocityException e) {
                line.finish();
                // With a single input the exception is rethrown, so run can give its specific exit
                // code. With several inputs the failure is counted and the next item starts.
                if (expanded.size() == 1) {
                    throw e;
                }
                failures++;
                err.println("  failed: " + e.getMessage());
            } finally {
                try {
                    // The hook is removed after each item so hooks do not pile up across items.
                    // removeShutdownHook throws IllegalStateException once JVM shutdown has begun,
                    // and that case is ignored.
                    Runtime.getRuntime().removeShutdownHook(hook);
                } catch (IllegalStateException ignored) {
                    // shutting down
                }
            }
        }
        // Returns 1 if any item failed, even if all the others were saved.
        return failures == 0 ? 0 : 1;
    }

    /**
     * Draws one status line on err and redraws it in place. last holds the time of the last redraw
     * in milliseconds, and wrote records whether a line is open and still needs a newline.
     */
    private static final class ProgressLine {
        private final PrintStream err;
        private final boolean quiet;
        private long last;
        private boolean wrote;

        ProgressLine(PrintStream err, boolean quiet) {
            this.err = err;
            this.quiet = quiet;
        }

        /**
         * Synchronized so that a progress callback and finish cannot interleave their writes to
         * err. Nothing is drawn in quiet mode.
         */
        synchronized void update(DownloadProgress p) {
            if (quiet) {
                return;
            }
            long now = System.currentTimeMillis();
            // Redraws at most once every 200 ms, except that the DONE stage is always drawn so the
            // final state is shown.
            if (now - last < 200 && p.stage() != DownloadProgress.Stage.DONE) {
                return;
            }
            last = now;
            String text;
            switch (p.stage()) {
                case DOWNLOADING -> {
                    // && binds tighter than ||. The detailed form with sizes, speed and ETA is
                    // used when more than 100,000,000 bytes are done out of a known total, when
                    // the total exceeds that size, or when a speed is known. Otherwise only a
                    // percentage is shown, or the bare word when the total is unknown.
                    if (p.total() > 0 && p.done() > 100_000_000 || p.total() > 100_000_000 || p.bytesPerSecond() > 0) {
                        text = String.format(Locale.ROOT, "downloading %5.1f%%  %s / %s  %s/s  eta %s",
                                Math.max(0, p.fraction()) * 100.0,
                                mib(p.done()), p.total() > 0 ? mib(p.total()) : "?",
                                mib(p.bytesPerSecond()),
                                p.etaSeconds() >= 0 ? PlayerWindow.time(p.etaSeconds()) : "?");
                    } else {
                        text = p.total() > 0
                                ? String.format(Locale.ROOT, "downloading %5.1f%%",
                                Math.max(0, p.fraction()) * 100.0)
                                : "downloading";
                    }
                }
                // When the total is unknown, these stages show the done count divided by 1000 as
                // elapsed time, which treats done as milliseconds.
                case MERGING, CONVERTING, RECORDING -> text = p.stage().name().toLowerCase(Locale.ROOT)
                        + (p.total() > 0
                        ? String.format(Locale.ROOT, " %5.1f%%", Math.max(0, p.fraction()) * 100.0)
                        : "  " + PlayerWindow.time(p.done() / 1000.0));
                case DONE -> text = "done";
                default -> text = p.stage().name().toLowerCase(Locale.ROOT) + "...";
            }
            // The carriage return moves back to the start of the line. Padding to 78 characters
            // blanks out any leftover characters from a longer earlier text.
            err.print("\r" + pad(text));
            wrote = true;
        }

        /**
         * Ends the status line with a newline only if something was drawn, then resets, so calling
         * it twice prints only one newline.
         */
        synchronized void finish() {
            if (wrote) {
                err.println();
            }
            wrote = false;
        }

        /**
         * Uses GiB with two decimals from 1 << 30 bytes upward, and MiB with one decimal below
         * that. For example, 1610612736 gives "1.50GiB" and 5242880 gives "5.0MiB".
         */
        private static String mib(long b) {
            return b >= 1 << 30
                    ? String.format(Locale.ROOT, "%.2fGiB", b / (double) (1 << 30))
                    : String.format(Locale.ROOT, "%.1fMiB", b / 1048576.0);
        }

        private static String pad(String s) {
            return s.length() >= 78 ? s : s + " ".repeat(78 - s.length());
        }
    }

    /**
     * Plays one input either in a window or, when there is no video or no display, in a console
     * loop. It returns 1 if the player ended in the ERROR state.
     */
    private int play(Velocity velocity, Args args) throws InterruptedException {
        String in = input(args, "video URL, ID or file");
        // --audio-only also turns off video here.
        boolean noVideo = args.flag("no-video") || args.flag("audio-only");
        boolean headless = args.flag("headless") || GraphicsEnvironment.isHeadless();
        // The default selection is capped at 720 lines of height unless -f or --max-height says
        // otherwise. With --no-audio a silent sink is used instead of the system one.
        PlayerOptions.Builder pb = PlayerOptions.builder()
                .selector(selector(args, FormatSelector.best().maxHeight(720)))
                .video(!noVideo)
                .audio(!args.flag("no-audio"))
                .volume(args.getDouble(1.0, "volume") > 2.0
                        ? args.getDouble(100, "volume") / 100.0 : args.getDouble(1.0, "volume"))
                .speed(args.getDouble(1.0, "speed"))
                .loop(args.flag("loop"))
                .hardwareDecoding(!args.flag("no-hwaccel"))
                .autoplay(!args.flag("paused"))
                .pixelFormat(PixelFormat.BGR24)
                .heapFrames(true)
                .audioSink(args.flag("no-audio") ? SilentAudioSink::new : SystemAudioSink::new);
        // "--size 1280x720" caps the output at 1280 by 720. Without it, a display-backed run is
        // capped at the screen size, and a headless run gets no cap.
        String size = args.get("size");
        if (size != null) {
            String[] wh = size.toLowerCase(Locale.ROOT).split("x");
            pb.maxSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        } else if (!headless) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            pb.maxSize(screen.width, screen.height);
        }
        // An explicit --start/-t wins. Otherwise, URLs and paths that do not exist as files take
        // the start offset VideoIds extracts from the input, and existing local files start at 0.
        double start = args.get("start", "t") != null
                ? args.getTime(0, "start", "t")
                : (in.contains("://") || !Files.exists(Path.of(in)) ? VideoIds.startSeconds(in) : 0);

        try (VelocityPlayer player = velocity.player(pb.build())) {
            // Released when playback ends without --loop or when the player reports an error. The
            // headless loop below waits on it.
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            player.addListener(new PlayerListener() {
                @Override
                public void onEnded() {
                    if (!args.flag("loop")) {
                        done.countDown();
                    }
                }

                @Override
                public void onError(VelocityException e) {
                    err.println("velocity: " + e.getMessage());
                    done.countDown();
                }

                @Override
                public void onStreamChanged(Selection selection, String reason) {
                    err.println("switched to " + selection.describe() + " (" + reason + ")");
                }
            });
            // Blocks until loading finishes. A failure arrives as a CompletionException, which run
            // unwraps. info is null for a local file, so the file name serves as the title.
            VideoInfo info = player.load(in, start).join();
            String title = info != null ? info.title() : Path.of(in).getFileName().toString();
            err.println("Playing: " + title
                    + (info == null ? "" : info.live() ? "  [LIVE]" : "  [" + PlayerWindow.time(info.durationSeconds()) + "]"));

            if (noVideo || headless) {
                if (!noVideo) {
                    err.println("No display available, playing headless (frames are decoded but not shown).");
                }
                // A shutdown hook releases the latch when the process is interrupted.
                Thread hook = new Thread(done::countDown);
                Runtime.getRuntime().addShutdownHook(hook);
                double max = args.getTime(0, "for");
                // With --for the loop stops after that many seconds, for example "30s" sets a
                // deadline 30e9 ns ahead. Without it there is no deadline.
                long until = max > 0 ? System.nanoTime() + (long) (max * 1e9) : Long.MAX_VALUE;
                // Wakes every 500 ms to redraw the position, duration, state and stream line on
                // err, until the latch is released or the deadline passes.
                while (!done.await(500, TimeUnit.MILLISECONDS) && System.nanoTime() < until) {
                    player.frame(); // keep decode moving; discarded
                    if (!args.flag("quiet", "q")) {
                        err.print("\r" + PlayerWindow.time(player.position())
                                + (player.duration() > 0 ? " / " + PlayerWindow.time(player.duration()) : "")
                                + "  " + player.state().name().toLowerCase(Locale.ROOT)
                                + "  " + player.stats().streams() + "     ");
                    }
                }
                err.println();
                PlayerStats st = player.stats();
                err.println("frames " + st.presentedFrames() + ", dropped " + st.droppedFrames()
                        + ", stalls " + st.stalls() + ", restarts " + st.restarts());
                return player.state() == PlayerState.ERROR ? 1 : 0;
            }

            // The window listens to the player for its own updates. A second listener closes the
            // window when playback ends, unless --loop is set.
            PlayerWindow window = new PlayerWindow(player, title);
            player.addListener(window);
            player.addListener(new PlayerListener() {
                @Override
                public void onEnded() {
                    if (!args.flag("loop")) {
                        window.close();
                    }
                }
            });
            window.open();
            // Blocks until the window is closed, either by the user or by the end-of-playback
            // listener.
            window.awaitClose();
            return player.state() == PlayerState.ERROR ? 1 : 0;
        }
    }

    /**
     * Resolves and selects streams, prints the local URLs that velocity.localUrl returns with
     * sample player command lines, then blocks. Velocity stays open until the wait ends and is
     * closed by run afterwards.
     */
    private int serve(Velocity velocity, Args args) throws InterruptedException {
        VideoInfo info = velocity.resolve(input(args, "video URL or ID"));
        Selection selection = selector(args, FormatSelector.best()).select(info);
        out.println(info.title());
        String vu = selection.video() != null ? velocity.localUrl(info, selection.video()) : null;
        // A separate audio URL is made only when the audio stream is not the same object as the
        // video stream.
        String au = selection.audio() != null && selection.audio() != selection.video()
                ? velocity.localUrl(info, selection.audio()) : null;
        if (vu != null) {
            out.println("video: " + vu + "   (" + selection.video().describe() + ")");
        }
        if (au != null) {
            out.println("audio: " + au + "   (" + selection.audio().describe() + ")");
        }
        if (vu != null && au != null) {
            out.println();
            out.println("  mpv " + vu + " --audio-file=" + au);
            out.println("  vlc " + vu + " --input-slave=" + au);
            out.println("  two separate streams: use .velocity play., or open both URLs in mpv (--audio-file)");
        } else if (vu != null || au != null) {
            out.println();
            out.println("  ffplay " + (vu != null ? vu : au));
        }
        out.println();
        out.println("Serving on 127.0.0.1 only. URLs refresh themselves when YouTube's links expire. Ctrl+C to stop.");
        java.util.concurrent.CountDownLatch stop = new java.util.concurrent.CountDownLatch(1);
        // Shutdown, for example from Ctrl+C, releases the latch.
        Runtime.getRuntime().addShutdownHook(new Thread(stop::countDown));
        double max = args.getTime(0, "for");
        if (max > 0) {
            // "--for 30s" waits 30000 ms. Without --for, the wait lasts until shutdown.
            stop.await((long) (max * 1000), TimeUnit.MILLISECONDS);
        } else {
            stop.await();
        }
        return 0;
    }

    /**
     * Lists caption tracks or fetches one track's text. A video with no tracks returns 3, the same
     * code as not found.
     */
    private int captions(Velocity velocity, Args args) throws IOException {
        VideoInfo info = velocity.resolve(input(args, "video URL or ID"));
        if (info.captions().isEmpty()) {
            err.println("This video has no captions.");
            return 3;
        }
        // && binds tighter than ||. Listing mode applies with --all, or with --json when no
        // --lang/-l is given.
        if (args.flag("all") || args.get("lang", "l") == null && args.flag("json")) {
            if (args.flag("json")) {
                out.println(com.ixrolio.velocityprime.internal.Json.pretty(info.captions()));
            } else {
                for (CaptionTrack c : info.captions()) {
                    out.println(c.languageCode() + "\t" + c.name()
                            + (c.autoGenerated() ? "\t(auto)" : ""));
                }
            }
            return 0;
        }
        // The language defaults to "en". If no track matches, the first translatable track is
        // used, or else the first track. For example, "--lang de" on a video whose only
        // translatable track is English fetches the English track translated into German, unless
        // --translate is given.
        String lang = args.getOr("en", "lang", "l");
        CaptionTrack track = info.caption(lang).orElse(null);
        String translate = args.get("translate");
        if (track == null) {
            track = info.captions().stream().filter(CaptionTrack::translatable).findFirst()
                    .orElse(info.captions().get(0));
            if (translate == null) {
                translate = lang;
                err.println("No " + lang + " track; machine-translating " + track.languageCode() + ".");
            }
        }
        // Same uppercase valueOf mapping as the download captions format, but read from
        // --format/-x, defaulting to srt.
        Captions.Format fmt = Captions.Format.valueOf(
                args.getOr("srt", "format", "x").toUpperCase(Locale.ROOT));
        String text = velocity.captions(track, fmt, translate);
        // With -o/--output the text is written to that file as UTF-8 and its absolute path is
        // printed. Otherwise the text goes to out.
        String file = args.get("o", "output");
        if (file != null) {
            Files.writeString(java.nio.file.Paths.get(file), text, StandardCharsets.UTF_8);
            out.println(java.nio.file.Paths.get(file).toAbsolutePath());
        } else {
            out.print(text);
        }
        return 0;
    }

    private int search(Velocity velocity, Args args) {
        // All positional words are joined with single spaces into one query, so quoting the terms
        // is optional. Up to 10 results are returned unless -n/--limit says otherwise.
        String q = String.join(" ", args.positional());
        if (q.isBlank()) {
            throw new IllegalArgumentException("Missing search terms");
        }
        java.util.List<com.ixrolio.velocityprime.model.VideoSummary> results =
                velocity.search(q, args.getInt(10, "n", "limit"));
        if (args.flag("json")) {
            out.println(com.ixrolio.velocityprime.internal.Json.pretty(results));
            return 0;
        }
        int i = 1;
        for (com.ixrolio.velocityprime.model.VideoSummary summary : results) {
            // Each result takes two lines: a numbered title, then the ID, LIVE or the duration,
            // the author and the view count. Unknown values print empty.
            out.printf(Locale.ROOT, "%2d. %s%n    %s  %s  %s%s%n", i++, summary.title(), summary.id(),
                    summary.live() ? "LIVE" : summary.durationSeconds() >= 0 ? PlayerWindow.time(summary.durationSeconds()) : "",
                    summary.author() == null ? "" : summary.author(),
                    summary.viewCount() >= 0 ? String.format(Locale.ROOT, "  %,d views", summary.viewCount()) : "");
        }
        return 0;
    }

    private int playlist(Velocity velocity, Args args) {
        // Fetches up to -n/--limit entries, 200 by default. The header shows the fetched count
        // and, when the total is known, "of" the total.
        Playlist pl = velocity.playlist(input(args, "playlist URL or ID"), args.getInt(200, "n", "limit"));
        if (args.flag("json")) {
            out.println(com.ixrolio.velocityprime.internal.Json.pretty(pl));
            return 0;
        }
        out.println(pl.title() + (pl.author() == null ? "" : " - " + pl.author())
                + "  (" + pl.videos().size() + (pl.videoCount() > 0 ? " of " + pl.videoCount() : "") + " videos)");
        int i = 1;
        for (com.ixrolio.velocityprime.model.VideoSummary summary : pl.videos()) {
            out.printf(Locale.ROOT, "%3d. %s  %s  %s%n", i++, summary.id(),
                    summary.durationSeconds() >= 0 ? PlayerWindow.time(summary.durationSeconds()) : "     ",
                    summary.title());
        }
        return 0;
    }

    /**
     * Reads bytes from stdin up to '\n' and casts each byte to a char, so a multi-byte UTF-8
     * character becomes several chars and a trailing '\r' is kept. Returns null at end of input
     * with nothing read, or on IOException.
     */
    private String readLine() {
        try {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = System.in.read()) >= 0 && c != '\n') {
                b.append((char) c);
            }
            return c < 0 && b.length() == 0 ? null : b.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Serializes the client profiles as JSON. With -o/--output/--export it writes a UTF-8 file;
     * otherwise it prints to out.
     */
    private int clients(Velocity velocity, Args args) throws IOException {
        String json = ClientProfile.toJson(velocity.clients());
        String file = args.get("o", "output", "export");
        if (file != null) {
            Files.writeString(java.nio.file.Paths.get(file), json, StandardCharsets.UTF_8);
            out.println("Wrote " + java.nio.file.Paths.get(file).toAbsolutePath()
                    + ". Edit it and pass it back with --clients.");
        } else {
            out.println(json);
        }
        return 0;
    }

    private int doctor(Velocity velocity, Args args) {
        // Uses a built-in video ID when no input is given.
        String test = args.positional(0) == null ? "aqz-KE-bpKQ" : args.positional(0);
        int problems = 0;
        out.println("Velocity 2.0.0 on Java "
                + System.getProperty("java.version") + " (" + System.getProperty("os.name")
                + " " + System.getProperty("os.arch") + ")");
        out.println("[ok]   Pure Java decoders: H.264 (Baseline/Main/High), AAC-LC;"
                + " containers MP4/MOV/M4A, MKV/WebM; no FFmpeg needed");
        out.println("[info] GPU video decoding: " + HardwareVideo.status());
        try {
            GraphicsEnvironment.isHeadless();
            // Any Throwable from Java Sound, not just exceptions, is reported as a warning. Audio
            // problems are never counted as problems, so only a failed resolve makes doctor return
            // 1.
            boolean sound = javax.sound.sampled.AudioSystem.getMixerInfo().length > 0;
            out.println(sound ? "[ok]   Audio output available"
                    : "[warn] No audio device found; playback will be silent");
        } catch (Throwable t) {
            out.println("[warn] Java Sound unavailable (" + t.getClass().getSimpleName()
                    + "); playback will be silent");
        }
        // Times the resolve call alone, from nanoTime, reported in whole milliseconds.
        long t0 = System.nanoTime();
        try {
            VideoInfo info = velocity.resolve(test);
            out.printf(Locale.ROOT, "[ok]   Resolved %s via %s in %d ms: %s%n", info.id(), info.client(),
                    (System.nanoTime() - t0) / 1_000_000, info.title());
            out.println("       " + info.formats().size() + " streams, " + info.captions().size()
                    + " caption tracks, best " + safeBest(info));
        } catch (VelocityException e) {
            out.println("[FAIL] Couldn't resolve " + test + ": "
                    + e.getMessage().replace("\n", "\n       "));
            out.println("       hint: " + e.hint());
            problems++;
        }
        out.println("       client profiles: " + velocity.clients().stream()
                .map(ClientProfile::key).toList());
        out.println(problems == 0 ? "Everything looks fine." : problems + " problem(s) found.");
        return problems == 0 ? 0 : 1;
    }

    /**
     * The %s in the text block is filled with the version through formatted, and the result is
     * printed to out.
     */
    private void help() {
        out.println("""
                Velocity Prime %s - YouTube and media playback in pure Java

                usage: velocity <command> [options]

                commands
                  info <url>              title, channel, duration, views, captions, chapters (--json, --all)
                  formats <url>           every stream YouTube offers (--json)
                  url <url>               direct stream URLs for the chosen quality (--json)
                  play <url|file>         play in a window (YouTube, local files, http URLs; --no-video, --headless)
                  download <url|list...>  save to disk; playlists work too
                  serve <url>             local seekable URLs for VLC, mpv, or your own player
                  captions <url>          subtitles (--lang en --format srt|vtt|text|json --translate de -o file, --all to list)
                  search <terms>          search videos (-n 10, --json)
                  playlist <url>          list a playlist (-n 200, --json)
                  clients [-o file]       export InnerTube client profiles to tweak and load with --clients
                  doctor [url]            check decoders, audio, network and YouTube access

                stream choice (info/url/play/download/serve)
                  -f best|worst|audio|video|muxed|720p|itag:137+140
                  --max-height 720  --max-fps 30  --codec h264,vp9,av1,aac,opus  --audio-lang es  --hdr  --audio-only

                download
                  -o DIR|FILE  --format mp4|mkv|webm|mov|m4a|opus|ogg|flac|wav|aac  --name "{title} [{id}].{ext}"
                  --clip 1:00-2:30  --duration 10m (live)  --captions en [--captions-format srt]  -c 4 (connections)
                  --overwrite  --no-metadata

                play
                  --start 1:30  --volume 80  --speed 1.5  --loop  --paused  --size 1280x720  --no-audio  --for 30s
                  keys: space pause, arrows seek/volume, , . speed, 0-9 jump, f fullscreen, s stats, q quit

                global
                  --proxy host:port|socks5://host:port  --ipv4  --slow  --retries N  --timeout 20s
                  --clients FILE  --lang en  --region US  --no-verify  -v (verbose)  -q (quiet)

                Only public videos are supported. Exit codes: 0 ok, 2 bad input, 3 not found, 4 not available,
                5 network/blocked, 6 decode failed, 130 cancelled."""
                .formatted("2.0.0"));
    }
}
