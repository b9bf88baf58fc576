package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.internal.JsonPath;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.model.Chapter;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.ixrolio.velocityprime.model.Thumbnail;
import com.ixrolio.velocityprime.model.VideoInfo;
import com.ixrolio.velocityprime.net.Http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Turns a video id into a {@link VideoInfo}: runs the client ladder, verifies the returned
 * adaptive streams actually answer, merges optional metadata from a second client, falls back to
 * the description for chapters, and caches results.
 */
public final class VideoResolver {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long DEMOTE_MS = 30 * 60 * 1000;
    /**
     * 64 × 1024 = 65,536 bytes.
     */
    private static final int PROBE_BYTES = 64 * 1024;

    private final InnerTube innerTube;
    private final List<ClientProfile> clients;
    private final ExecutorService executor;
    private final boolean verifyStreams;
    private final long cacheTtlMs;

    private final Map<String, VideoInfo> cache = new ConcurrentHashMap<>();
    /** Clients that failed with a client-side error are demoted for a while instead of retried. */
    private final Map<String, Long> demotedUntil = new ConcurrentHashMap<>();

    /** What to resolve beyond the core stream data. */
    public record Extras(boolean metadata, boolean captions, boolean hls) {
        /** Everything, for the full media info model. */
        public static final Extras ALL = new Extras(true, true, true);
        /** Streams only, including HLS variants. */
        public static final Extras STREAMS_ONLY = new Extras(false, false, true);
    }

    public VideoResolver(InnerTube innerTube, List<ClientProfile> clients, ExecutorService executor,
                         boolean verifyStreams, long cacheTtlMs) {
        this.innerTube = innerTube;
        // The copy is immutable, so clients() can hand it out directly.
        this.clients = List.copyOf(clients);
        this.executor = executor;
        this.verifyStreams = verifyStreams;
        this.cacheTtlMs = cacheTtlMs;
    }

    /** The configured client ladder (read only). */
    public List<ClientProfile> clients() {
        return clients;
    }

    /** Drops all cached resolutions. */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Resolves a video, using the cache when allowed.
     *
     * @param videoId    video id
     * @param useCache   whether the cache may satisfy the request
     */
    public VideoInfo resolve(String videoId, Extras extras, boolean useCache) {
        String key = videoId + "|" + extras;
        if (useCache) {
            VideoInfo hit = cache.get(key);
            // A hit must be younger than cacheTtlMs and must not be isExpired(600L). The key is
            // the id together with the Extras, so a hit only serves a call with the same Extras.
            if (hit != null && System.currentTimeMillis() - hit.resolvedAt() < cacheTtlMs
                    && !hit.isExpired(600L)) {
                return hit;
            }
        }
        VideoInfo info = resolveFresh(videoId, extras);
        // A TTL of 0 or less disables storing. The age check above would reject any entry anyway.
        if (cacheTtlMs > 0) {
            cache.put(key, info);
        }
        return info;
    }

    /**
     * The metadata future runs on the executor. A failure in the stream ladder does not cancel it.
     */
    private VideoInfo resolveFresh(String videoId, Extras extras) {
        // fire the metadata client racing in background, the stream ladder runs on the caller
        var metadata = extras.metadata()
                ? CompletableFuture.supplyAsync(() -> metadataResponse(videoId), executor) : null;

        List<VelocityException> failures = new ArrayList<>();
        // failures accumulates over every round so summarize can choose from all attempts.
        Attempt ok = tryClients(videoId, ordered(), failures, extras.hls());

        // a bot check is usually a flagged visitor ID, not the video: renew it and try once more
        if (ok == null && failures.stream().anyMatch(e -> e.reason() == VelocityException.Reason.BLOCKED)) {
            VelocityLog.info("Bot check from YouTube; retrying with a new visitor ID");
            innerTube.resetVisitorData();
            // ordered() is re-evaluated here, so clients demoted in the first round are left out
            // of this retry.
            ok = tryClients(videoId, ordered(), failures, extras.hls());
        }

        // last resort: retry the clients we recently demoted
        if (ok == null) {
            // Only stream clients that are demoted right now, which includes those demoted moments
            // ago in this call.
            List<ClientProfile> skipped = clients.stream()
                    .filter(c -> c.streams() && isDemoted(c)).toList();
            if (!skipped.isEmpty()) {
                ok = tryClients(videoId, skipped, failures, extras.hls());
            }
        }
        if (ok == null) {
            throw summarize(videoId, failures);
        }

        // merge optional pieces
        List<CaptionTrack> captions = PlayerParser.captions(ok.response);
        // Other clients are asked only when captions were requested and the winning response had
        // none.
        if (extras.captions() && captions.isEmpty()) {
            captions = captionsFromOtherClients(videoId, ok.client);
        }
        Map<String, Object> meta = null;
        if (metadata != null) {
            try {
                // Waits at most 15 seconds. A timeout or failure leaves meta null, and build then
                // uses only the stream response.
                meta = metadata.get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                VelocityLog.debug("Metadata lookup failed: " + e.getMessage());
            }
        }
        return build(videoId, ok, meta, captions);
    }

    private record Attempt(ClientProfile client, Map<String, Object> response,
                           List<MediaFormat> formats, String hlsUrl) {
    }

    /**
     * Walks the client order and returns the first client that yields working formats, or null
     * when every client is exhausted. Bookkeeping (failures list, demotions) is maintained here.
     */
    private Attempt tryClients(String videoId, List<ClientProfile> order,
                               List<VelocityException> failures, boolean wantHls) {
        int notFound = 0;
        for (ClientProfile client : order) {
            try {
                Attempt a = attempt(client, videoId, wantHls);
                // Success lifts any demotion, so a client that recovers in the last-resort round
                // returns to the normal order.
                demotedUntil.remove(client.key());
                VelocityLog.debug("Resolved " + videoId + " with " + client.key()
                        + " (" + a.formats.size() + " formats)");
                return a;
            } catch (VelocityException e) {
                VelocityLog.debug("Client " + client.key() + " failed for " + videoId + ": " + e.getMessage());
                failures.add(e);
                // Reasons in the first two cases never demote the client. CANCELLED propagates out
                // of resolve. Every other reason demotes the client for DEMOTE_MS.
                switch (e.reason()) {
                    // every client is likely to fail the same way: stop after two, save the requests
                    case LOGIN_REQUIRED, GEO_BLOCKED, NOT_STARTED, DRM -> {
                        // The count includes the failure just added, and failures is shared across
                        // all rounds of one resolve. Earlier rounds therefore count too.
                        if (count(failures, e.reason()) >= 2) return null;
                    }
                    // confirm a not-found with a second client before giving up
                    case NOT_FOUND -> { if (++notFound >= 2) return null; }
                    case CANCELLED -> throw e;
                    // client-side problem (bot check, outdated version, no formats): demote
                    default -> demotedUntil.put(client.key(), System.currentTimeMillis() + DEMOTE_MS);
                }
            }
        }
        return null;
    }

    /** One client, end to end: call, status checks, formats, stream verification, HLS merge. */
    private Attempt attempt(ClientProfile client, String videoId, boolean wantHls) {
        Map<String, Object> resp = innerTube.player(client, videoId);
        PlayerParser.checkPlayable(resp, client.key());

        String responseId = JsonPath.str(resp, "videoDetails", "videoId");
        // A response without videoDetails.videoId is accepted.
        if (responseId != null && !responseId.equals(videoId)) {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    client.key() + " returned a different video (" + responseId + ")");
        }

        // Mutable copy for the same reason: verified and the HLS merge both extend or replace this
        // list.
        List<MediaFormat> formats = new ArrayList<>(PlayerParser.formats(resp, client));
        String hls = JsonPath.str(resp, "streamingData", "hlsManifestUrl");
        boolean live = JsonPath.bool(resp, false, "videoDetails", "isLive");

        // Live streams skip verification. HLS is merged for them below.
        if (!formats.isEmpty() && verifyStreams && !live) {
            formats = verified(client, formats);
        }

        // merge HLS variants when asked for, for live streams, or when nothing else is usable
        if (hls != null && (wantHls || live || formats.isEmpty())) {
            try {
                Http.Response m = innerTube.http().get(hls, Map.of("User-Agent", client.userAgent()));
                if (m.ok()) {
                    formats.addAll(PlayerParser.hlsVariants(m.text(), hls, client));
                } else {
                    VelocityLog.debug(client.key() + " HLS manifest HTTP " + m.status());
                }
            } catch (VelocityException e) {
                VelocityLog.debug(client.key() + " HLS manifest failed: " + e.getMessage());
            }
        }

        if (formats.isEmpty()) {
            // Only the presence of the field matters; it chooses the error message.
            boolean sabrOnly = JsonPath.get(resp, "streamingData", "serverAbrStreamingUrl") != null;
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    client.key() + (sabrOnly ? " only offers SABR streams" : " returned no usable streams"));
        }
        return new Attempt(client, resp, formats, hls);
    }

    /**
     * Checks that the returned stream URLs actually answer. When adaptive streams are blocked
     * (PO token enforcement) but muxed streams still work, keeps the muxed ones.
     */
    private List<MediaFormat> verified(ClientProfile client, List<MediaFormat> formats) {
        // Only the largest non-muxed format over 4 MiB is probed, as a sample for all adaptive
        // streams. Smaller adaptive formats are never judged.
        MediaFormat adaptive = formats.stream()
                .filter(f -> !f.isMuxed() && f.contentLength() > 4 * 1024 * 1024)
                .max(Comparator.comparingLong(MediaFormat::contentLength))
                .orElse(null);
        if (adaptive == null || probe(adaptive)) {
            return formats; // adaptive works, or there are no adaptive samples to judge by
        }
        List<MediaFormat> muxed = formats.stream().filter(MediaFormat::isMuxed).toList();
        if (!muxed.isEmpty() && probe(muxed.get(0))) {
            VelocityLog.info(client.key() + ": adaptive streams are blocked, using muxed streams only");
            // Copied into a mutable list because attempt may still addAll HLS variants; toList()
            // is unmodifiable.
            return new ArrayList<>(muxed);
        }
        throw new VelocityException(VelocityException.Reason.BLOCKED,
                client.key() + " stream URLs are refused (PO token enforced)");
    }

    /** True when a ranged GET of the stream answers with real media bytes. */
    public boolean probe(MediaFormat f) {
        long len = f.contentLength();
        // Example: len 10,000,000 exceeds 2 × 65,536, so start is 5,000,000 and end is
        // min(9,999,999, 5,065,535) = 5,065,535. Streams of 131,072 bytes or less are probed from
        // offset 0.
        long start = len > 2 * PROBE_BYTES ? Math.max(0, len / 2) : 0;
        // When the length is unknown (0 or less), the range is 0 to 65,535. Otherwise end is
        // clamped to the last byte, so a 100,000-byte stream gets 0 to 65,535.
        long end = len > 0 ? Math.min(len - 1, start + PROBE_BYTES - 1) : start + PROBE_BYTES - 1;
        // There are at most two tries. A 403, 404 or 410 ends probing at once; any other status or
        // I/O error gets a second try.
        for (int attempt = 0; attempt < 2; attempt++) {
            try (var in = innerTube.http().openRange(f.url(),
                    Map.of("User-Agent", f.userAgent()), start, end)) {
                // One byte of body is enough to count the stream as answering.
                return readSome(in) > 0;
            } catch (Http.StatusException e) {
                VelocityLog.debug("Probe of itag " + f.itag() + " (" + f.client() + ") got HTTP " + e.status());
                if (e.status() == 403 || e.status() == 404 || e.status() == 410) return false;
            } catch (IOException e) {
                VelocityLog.debug("Probe of itag " + f.itag() + " failed: " + e.getMessage());
            }
        }
        return false;
    }

    private static int readSome(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        // Stops once PROBE_BYTES is reached or read returns 0 or -1. The last read can overshoot
        // by up to one buffer.
        while (total < PROBE_BYTES && (n = in.read(buf)) > 0) {
            total += n;
        }
        return total;
    }

    // --- client ordering and demotion ---------------------------------------

    /** Configured clients that can answer stream requests and are not currently demoted. */
    private List<ClientProfile> ordered() {
        List<ClientProfile> fresh = new ArrayList<>();
        for (ClientProfile c : clients) {
            if (c.streams() && !isDemoted(c)) fresh.add(c);
        }
        return fresh;
    }

    private boolean isDemoted(ClientProfile c) {
        Long until = demotedUntil.get(c.key());
        return until != null && until > System.currentTimeMillis();
    }

    private static long count(List<VelocityException> list, VelocityException.Reason r) {
        return list.stream().filter(e -> e.reason() == r).count();
    }

    /** Picks the most informative failure among all client attempts. */
    private static VelocityException summarize(String videoId, List<VelocityException> failures) {
        // The first reason in this order found among the failures wins, and its earliest exception
        // supplies the headline. The detail still lists every failure.
        var priority = new VelocityException.Reason[]{
                VelocityException.Reason.NOT_FOUND, VelocityException.Reason.LOGIN_REQUIRED,
                VelocityException.Reason.GEO_BLOCKED, VelocityException.Reason.NOT_STARTED,
                VelocityException.Reason.DRM, VelocityException.Reason.BLOCKED,
                VelocityException.Reason.NETWORK, VelocityException.Reason.UNSUPPORTED,
                VelocityException.Reason.UNKNOWN
        };
        StringBuilder detail = new StringBuilder();
        for (VelocityException e : failures) {
            detail.append("\n  - ").append(e.getMessage());
        }
        // Failures are empty only when no round tried any client.
        if (failures.isEmpty()) detail.append("\n  - no stream clients are configured");
        for (VelocityException.Reason r : priority) {
            for (VelocityException e : failures) {
                if (e.reason() == r) {
                    return new VelocityException(r,
                            "Could not play " + videoId + ": " + firstLine(e.getMessage()) + detail, e);
                }
            }
        }
        // Reached only when no failure carries a listed reason.
        return new VelocityException(VelocityException.Reason.UNSUPPORTED,
                "Could not play " + videoId + detail);
    }

    private static String firstLine(String s) {
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl);
    }

    // --- metadata and captions from a second client -------------------------

    private Map<String, Object> metadataResponse(String videoId) {
        // Returns the first metadata client's response that does not throw, or null when none
        // does.
        for (ClientProfile c : clients) {
            if (!c.metadata()) continue;
            try {
                return innerTube.player(c, videoId);
            } catch (RuntimeException e) {
                VelocityLog.debug("Metadata client " + c.key() + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    private List<CaptionTrack> captionsFromOtherClients(String videoId, ClientProfile used) {
        for (ClientProfile c : clients) {
            // Skips the client whose response already had no captions.
            if (!c.captions() || c.key().equals(used.key())) continue;
            try {
                var tracks = PlayerParser.captions(innerTube.player(c, videoId));
                if (!tracks.isEmpty()) return tracks;
            } catch (RuntimeException e) {
                VelocityLog.debug("Caption client " + c.key() + " failed: " + e.getMessage());
            }
        }
        return List.of();
    }

    // --- assemble the final model -------------------------------------------

    private VideoInfo build(String videoId, Attempt a, Map<String, Object> meta,
                            List<CaptionTrack> captions) {
        Map<String, Object> d = JsonPath.obj(a.response, "videoDetails");
        Map<String, Object> mf = meta == null ? null
                : JsonPath.obj(meta, "microformat", "playerMicroformatRenderer");
        Map<String, Object> md = meta == null ? null : JsonPath.obj(meta, "videoDetails");

        String title = first(JsonPath.str(d, "title"), JsonPath.str(md, "title"),
                JsonPath.text(JsonPath.get(mf, "title")));
        String description = first(JsonPath.str(d, "shortDescription"),
                JsonPath.str(md, "shortDescription"), JsonPath.text(JsonPath.get(mf, "description")));
        long duration = JsonPath.lng(d, -1, "lengthSeconds");
        if (duration <= 0) duration = JsonPath.lng(mf, -1, "lengthSeconds");

        List<Thumbnail> thumbs = PlayerParser.thumbnails(JsonPath.get(d, "thumbnail"));
        if (thumbs.isEmpty()) thumbs = PlayerParser.thumbnails(JsonPath.get(mf, "thumbnail"));
        if (thumbs.isEmpty()) {
            // Guarantees a non-empty thumbnail list even when neither response has one.
            thumbs = List.of(new Thumbnail("https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg", 480, 360));
        }

        List<String> keywords = new ArrayList<>();
        for (Object k : JsonPath.list(d, "keywords")) {
            if (k instanceof String s) keywords.add(s);
        }

        boolean live = JsonPath.bool(d, false, "isLive");
        List<Chapter> chapters = PlayerParser.chaptersFromDescription(description, duration);

        // The earliest positive expiresAt among the chosen formats, or 0 when none report one.
        long expires = a.formats.stream().mapToLong(MediaFormat::expiresAt)
                .filter(x -> x > 0).min().orElse(0);

        return new VideoInfo(
                videoId, title,
                first(JsonPath.str(d, "author"), JsonPath.str(mf, "ownerChannelName")),
                first(JsonPath.str(d, "channelId"), JsonPath.str(mf, "externalChannelId")),
                description,
                duration,
                Math.max(JsonPath.lng(d, -1, "viewCount"), JsonPath.lng(mf, -1, "viewCount")),
                JsonPath.lng(mf, -1, "likeCount"),
                JsonPath.str(mf, "category"),
                JsonPath.str(mf, "publishDate"),
                JsonPath.str(mf, "uploadDate"),
                keywords,
                live,
                JsonPath.bool(d, false, "isLiveContent"),
                JsonPath.bool(d, false, "isUpcoming"),
                JsonPath.bool(mf, false, "isUnlisted"),
                JsonPath.bool(mf, true, "isFamilySafe"),
                thumbs,
                a.formats, a.hlsUrl, captions, chapters,
                a.client.key(),
                System.currentTimeMillis(), expires);
    }

    @SafeVarargs
    private static <T> T first(T... values) {
        for (T v : values) {
            // Strings count only when non-empty. Other values count when non-null. Returns null
            // when none qualify.
            if (v instanceof String s ? !s.isEmpty() : v != null) return v;
        }
        return null;
    }
}
