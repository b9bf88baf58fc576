package com.ixrolio.velocityprime;

import com.ixrolio.velocityprime.download.DownloadOptions;
import com.ixrolio.velocityprime.download.DownloadTask;
import com.ixrolio.velocityprime.download.Downloader;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.ixrolio.velocityprime.model.Playlist;
import com.ixrolio.velocityprime.model.VideoInfo;
import com.ixrolio.velocityprime.model.VideoSummary;
import com.ixrolio.velocityprime.net.Bandwidth;
import com.ixrolio.velocityprime.net.Http;
import com.ixrolio.velocityprime.net.LocalStreamServer;
import com.ixrolio.velocityprime.net.MediaStream;
import com.ixrolio.velocityprime.net.NetworkOptions;
import com.ixrolio.velocityprime.net.StreamSource;
import com.ixrolio.velocityprime.player.PlayerOptions;
import com.ixrolio.velocityprime.player.VelocityPlayer;
import com.ixrolio.velocityprime.youtube.Captions;
import com.ixrolio.velocityprime.youtube.ClientProfile;
import com.ixrolio.velocityprime.youtube.InnerTube;
import com.ixrolio.velocityprime.youtube.Listings;
import com.ixrolio.velocityprime.youtube.VideoIds;
import com.ixrolio.velocityprime.youtube.VideoResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point: resolves videos into playable stream descriptions, searches YouTube,
 * fetches playlists and captions, and runs players and downloads.
 *
 * <p>Players and downloads created by the instance share its executor. {@link #close()}
 * closes them, stops the local stream server and shuts the executor down.</p>
 */
public final class Velocity implements AutoCloseable {

    /** Library version. */
    public static final String VERSION = "2.0.0";

    /**
     * Resolution, listings and captions all go through this one Http instance.
     */
    private final Http http;
    private final InnerTube innerTube;
    private final VideoResolver resolver;
    private final Listings listings;
    private final Captions captions;
    private final ExecutorService executor;

    private final Bandwidth bandwidth = new Bandwidth();
    /**
     * Players and downloads to close with this instance. It is a concurrent set because downloads
     * remove themselves from their own completion callbacks.
     */
    private final Set<AutoCloseable> owned = ConcurrentHashMap.newKeySet();
    private final Object serverLock = new Object();
    /**
     * Volatile so server() can return an already started server without taking serverLock.
     */
    private volatile LocalStreamServer server;
    private volatile boolean closed;

    private Velocity(Builder b) {
        this.http = new Http(b.network);
        this.innerTube = new InnerTube(http, b.language, b.region);
        // The executor must exist before the resolver, which is handed it.
        this.executor = newExecutor();
        this.resolver = new VideoResolver(innerTube, b.clients, executor, b.verifyStreams, b.cacheTtl.toMillis());
        this.listings = new Listings(innerTube);
        this.captions = new Captions(http);
    }

    /** An instance with default network settings and client profiles. */
    public static Velocity create() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    private static ExecutorService newExecutor() {
        var n = new AtomicInteger();
        // Core size 0 with a SynchronousQueue means tasks are never queued. Each task takes an
        // idle thread or gets a new one, up to 128 running at once. The 129th concurrent task is
        // refused by the default rejection policy. Idle threads exit after 30 seconds, and daemon
        // threads never keep the JVM alive.
        var ex = new ThreadPoolExecutor(
                0, 128, 30, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                r -> { Thread t = new Thread(r, "velocity-prime-" + n.incrementAndGet()); t.setDaemon(true); return t; });
        ex.allowCoreThreadTimeOut(true);
        return ex;
    }

    // --- resolution -------------------------------------------------------

    /** Fetch a video from a URL or an ID. Throws {@link VelocityException}. */
    public VideoInfo resolve(String urlOrId) {
        return resolve(urlOrId, VideoResolver.Extras.ALL);
    }

    /** Fetch a video, choosing which extras to include. */
    public VideoInfo resolve(String urlOrId, VideoResolver.Extras extras) {
        // Only the first check happens here. The resolver call itself is not guarded against a
        // concurrent close().
        ensureOpen();
        return resolver.resolve(VideoIds.parse(urlOrId), extras, true);
    }

    /** Non-blocking {@link #resolve}. */
    public CompletableFuture<VideoInfo> resolveAsync(String urlOrId) {
        ensureOpen();
        // Runs on the shared executor, so it is refused while 128 tasks are already running or
        // after close().
        return CompletableFuture.supplyAsync(() -> resolve(urlOrId), executor);
    }

    /**
     * Re-resolve a video's streams, e.g. after its stream URLs start failing. For playback,
     * {@link #source} picks the fresh stream itself.
     */
    public VideoInfo refresh(VideoInfo info) {
        ensureOpen();
        return resolver.resolve(info.id(), VideoResolver.Extras.STREAMS_ONLY, false);
    }

    // --- listings ---------------------------------------------------------

    /** Search YouTube. */
    public List<VideoSummary> search(String query, int limit) {
        ensureOpen();
        // Null or blank queries are rejected, and a limit of zero or less is raised to 1.
        if (query == null || query.isBlank())
            throw new VelocityException(VelocityException.Reason.INVALID_INPUT, "Empty search");
        return listings.search(query.trim(), Math.max(1, limit));
    }

    /** Fetch a playlist by ID or by a URL carrying one, capped at {@code limit} items. */
    public Playlist playlist(String urlOrId, int limit) {
        ensureOpen();
        // Accepts anything from which VideoIds.findPlaylist can extract a playlist ID. Otherwise
        // it reports INVALID_INPUT, naming the input.
        String id = VideoIds.findPlaylist(urlOrId).orElseThrow(() -> new VelocityException(
                VelocityException.Reason.INVALID_INPUT, "Not a playlist URL or ID: " + urlOrId));
        return listings.playlist(id, Math.max(1, limit));
    }

    // --- captions ---------------------------------------------------------

    public List<Captions.Cue> captions(CaptionTrack track, String translateTo) {
        ensureOpen();
        return captions.fetch(track, translateTo);
    }

    public String captions(CaptionTrack track, Captions.Format format, String translateTo) {
        ensureOpen();
        return captions.fetch(track, format, translateTo);
    }

    // --- streaming access -------------------------------------------------

    /**
     * Open a stream as a sequential byte stream. HLS streams are not supported here.
     */
    public MediaStream openStream(VideoInfo info, MediaFormat format) {
        ensureOpen();
        if (format.isHls())
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    "HLS streams can't be opened as raw bytes; use the player or a download");
        return new MediaStream(http, source(info, format), 0, bandwidth);
    }

    /**
     * A local address serving {@code format}; HLS formats return their own URL. Stays valid until
     * {@link #releaseLocalUrl} or {@link #close}.
     */
    public String localUrl(VideoInfo info, MediaFormat format) {
        ensureOpen();
        // HLS URLs are returned as they are and never registered, so releasing one later removes
        // nothing.
        if (format.isHls()) return format.url();
        return server().register(source(info, format));
    }

    /** Stop serving a URL returned by {@link #localUrl}. */
    public void releaseLocalUrl(String url) {
        // Neither checks ensureOpen() nor starts the server. If no server was ever started,
        // nothing is registered and the call does nothing.
        LocalStreamServer s = server;
        if (s != null && url != null) s.unregister(url);
    }

    /**
     * A stream source that re-resolves the video for a fresh stream when asked to refresh.
     * It keeps only the video ID and the current format, not the whole resolution.
     */
    public StreamSource source(VideoInfo info, MediaFormat format) {
        // Does not check ensureOpen(). A closed instance only fails once the source is asked to
        // refresh.
        return new RefreshingSource(info, format);
    }

    private final class RefreshingSource implements StreamSource {
        private final String videoId;
        private volatile MediaFormat current;

        RefreshingSource(VideoInfo info, MediaFormat format) {
            this.videoId = info.id();
            this.current = format;
        }

        @Override
        public MediaFormat format() {
            return current;
        }

        /**
         * Synchronized so concurrent refreshes of one source resolve and swap the format one at a
         * time.
         */
        @Override
        public synchronized MediaFormat refresh() {
            VideoInfo fresh = resolver.resolve(videoId, VideoResolver.Extras.STREAMS_ONLY, false);
            MediaFormat old = current;
            // First choice is the same itag, protocol, DRC flag and audio track. Otherwise the
            // nearest format of the same protocol, container and audio/video mix wins. The score
            // is height difference × 1000 plus bitrate difference in 10 kb/s steps, capped at 999,
            // so height always dominates. For an old 720p stream at 2.5 Mb/s, a 720p stream at 1
            // Mb/s scores 150, while a 1080p stream at 2.5 Mb/s scores 360000.
            MediaFormat match = fresh.formats().stream()
                    .filter(f -> f.itag() == old.itag() && f.protocol() == old.protocol()
                            && f.drc() == old.drc() && Objects.equals(f.audioTrackId(), old.audioTrackId()))
                    .findFirst()
                    .or(() -> fresh.formats().stream()
                            .filter(f -> f.protocol() == old.protocol() && f.hasVideo() == old.hasVideo()
                                    && f.hasAudio() == old.hasAudio() && f.container().equals(old.container()))
                            .min(Comparator.comparingInt(
                                    f -> Math.abs(f.height() - old.height()) * 1000
                                            + (int) Math.min(999, Math.abs(f.bitrate() - old.bitrate()) / 10_000))))
                    .orElseThrow(() -> new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                            "Stream itag " + old.itag() + " is gone"));
            // A fallback format of a different known size would not line up with the bytes
            // already read.
            if (match.contentLength() != old.contentLength() && old.contentLength() > 0
                    && match.itag() != old.itag())
                throw new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                        "Stream itag " + old.itag() + " changed while refreshing");
            // The format is replaced only after both checks pass. A failed refresh leaves the
            // previous format in place.
            current = match;
            return match;
        }
    }

    /** The shared local stream server, started on first use. */
    LocalStreamServer server() {
        // Fast path without the lock once the server exists. The lock plus the second null check
        // ensure only one server is ever started.
        LocalStreamServer s = server;
        if (s != null) return s;
        synchronized (serverLock) {
            if (server == null) {
                // Checked inside the lock, so no server is started once closed is already set.
                ensureOpen();
                try {
                    server = new LocalStreamServer(http, executor, bandwidth);
                } catch (IOException e) {
                    throw new VelocityException(VelocityException.Reason.IO,
                            "Could not start the local stream server: " + e.getMessage(), e);
                }
            }
            return server;
        }
    }

    // --- players ----------------------------------------------------------

    /** Create a player bound to this instance; close it individually, or let {@link #close()} handle it. */
    public VelocityPlayer player(PlayerOptions options) {
        ensureOpen();
        VelocityPlayer p = new VelocityPlayer(this, options);
        // The player stays tracked until forget() or close(); nothing here removes it
        // automatically.
        owned.add(p);
        return p;
    }

    // --- downloads --------------------------------------------------------

    /** Start a background download; the returned task is registered until it finishes (or is cancelled). */
    public DownloadTask download(String urlOrId, DownloadOptions options) {
        ensureOpen();
        DownloadTask t = new Downloader(this, http, bandwidth).start(urlOrId, options, executor);
        owned.add(t);
        // Removed on completion, whether normal, failed or cancelled, so finished downloads don't
        // pile up in owned.
        t.result().whenComplete((r, e) -> owned.remove(t));
        return t;
    }

    // --- plumbing ---------------------------------------------------------

    /** Estimated network speed in bits/s. */
    public double estimatedBandwidth() {
        return bandwidth.bitsPerSecond();
    }

    public Http http() { return http; }

    public ExecutorService executor() { return executor; }

    public List<ClientProfile> clients() { return resolver.clients(); }

    /** Drop the resolver's caches. */
    public void clearCache() { resolver.clearCache(); }

    /** Stop tracking a closeable created by this instance. */
    public void forget(AutoCloseable c) { owned.remove(c); }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Velocity is closed");
    }

    @Override
    public void close() {
        // Repeated calls return at once. Setting closed first makes ensureOpen() reject new work
        // while the rest shuts down.
        if (closed) return;
        closed = true;
        // Iterates over a copy because downloads remove themselves from owned as they complete.
        List<AutoCloseable> all = new ArrayList<>(owned);
        for (AutoCloseable c : all) {
            // One failing close is logged at debug level and does not stop the rest.
            try { c.close(); } catch (Exception e) { VelocityLog.debug("Close failed: " + e.getMessage()); }
        }
        owned.clear();
        LocalStreamServer s = server;
        if (s != null) s.close();
        // Last, so owned objects and the server close before running tasks are interrupted.
        executor.shutdownNow();
    }

    // --- configuration ----------------------------------------------------

    public static final class Builder {
        private NetworkOptions network = NetworkOptions.defaults();
        private List<ClientProfile> clients = ClientProfile.defaults();
        private String language = "en";
        private String region = "US";
        private boolean verifyStreams = true;
        private Duration cacheTtl = Duration.ofMinutes(30);

        private Builder() {}

        public Builder network(NetworkOptions options) { network = Objects.requireNonNull(options); return this; }

        /** Client profile fallback order. */
        public Builder clients(List<ClientProfile> profiles) {
            // A null list fails here with a NullPointerException, as does any null element in
            // List.copyOf.
            if (profiles.isEmpty()) throw new IllegalArgumentException("Need at least one client profile");
            clients = List.copyOf(profiles);
            return this;
        }

        /** Load client profiles from a JSON file. */
        public Builder clientsFile(Path json) {
            try {
                return clients(ClientProfile.fromFile(json));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Builder language(String hl) { language = Objects.requireNonNull(hl); return this; }

        public Builder region(String gl) { region = Objects.requireNonNull(gl); return this; }

        /** Whether to verify stream URLs when resolving. On by default. */
        public Builder verifyStreams(boolean verify) { verifyStreams = verify; return this; }

        /** How long a resolution stays cached. Default 30 minutes. */
        public Builder cacheTtl(Duration ttl) { cacheTtl = Objects.requireNonNull(ttl); return this; }

        public Velocity build() { return new Velocity(this); }
    }
}
