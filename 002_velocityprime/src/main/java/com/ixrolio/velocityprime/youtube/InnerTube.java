/*
 * Sends InnerTube API requests that all share one client identity drawn from a ClientProfile. Each
 * endpoint method reads visitorData() once, builds a JSON body whose context block comes from
 * context(), and posts it through call(), which sends headers() built from the same profile and
 * visitor value, turns HTTP failures into VelocityException reasons and parses the JSON reply. The
 * visitor value is cached in volatile fields with a double-checked refresh under visitorLock; it
 * expires after the TTL or on resetVisitorData(). When every visitor lookup fails, requests go out
 * without any visitor fields.
 */
package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.internal.Json;
import com.ixrolio.velocityprime.internal.JsonPath;
import com.ixrolio.velocityprime.net.Http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * InnerTube — the YouTube API surface VelocityPrime speaks to.
 *
 * <p>Every request carries the same coherent client identity — context JSON,
 * {@code User-Agent} and {@code X-Youtube-Client-*} headers all come from one
 * {@link ClientProfile}.
 */
public final class InnerTube {

    private static final String API = "https://www.youtube.com/youtubei/v1/";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, so a cached visitor value is reused for six hours after
     * it was fetched.
     */
    private static final long VISITOR_TTL_MS = 6 * 60 * 60 * 1000L;
    /**
     * Captures the quoted value after "VISITOR_DATA": in the home page HTML, allowing whitespace
     * around the colon.
     */
    private static final Pattern VISITOR_IN_PAGE = Pattern.compile("\"VISITOR_DATA\"\\s*:\\s*\"([^\"]+)\"");

    private final Http http;
    private final String language;
    private final String region;

    /**
     * The volatile fields let the lock-free fast path in visitorData() see the latest write, while
     * this lock keeps concurrent refreshes from overlapping.
     */
    private final Object visitorLock = new Object();
    private volatile String visitorData;
    private volatile long visitorFetchedAt;

    public InnerTube(Http http, String language, String region) {
        this.http = http;
        this.language = language;
        this.region = region;
    }

    public Http http() {
        return http;
    }

    /** visitorData for the InnerTube context, cached for 6h. */
    public String visitorData() {
        // Reading the field once into a local means the null check and the returned value are the
        // same even if another thread resets it in between.
        String v = visitorData;
        if (v != null && System.currentTimeMillis() - visitorFetchedAt < VISITOR_TTL_MS) return v;
        synchronized (visitorLock) {
            // The check is repeated inside the lock so threads that waited behind a refresh reuse
            // its result instead of fetching again.
            if (visitorData != null && System.currentTimeMillis() - visitorFetchedAt < VISITOR_TTL_MS) {
                return visitorData;
            }
            // The fetch runs while holding the lock, so other callers block until all lookups
            // finish; a null result is cached but fails the non-null check, so the next call tries
            // again.
            String fresh = fetchVisitorData();
            visitorData = fresh;
            visitorFetchedAt = System.currentTimeMillis();
            return fresh;
        }
    }

    /** Drop the cached visitor so the next request fetches a fresh one. */
    public void resetVisitorData() {
        // The timestamp is cleared together with the value, so the next visitorData() call always
        // refetches.
        synchronized (visitorLock) {
            visitorData = null;
            visitorFetchedAt = 0;
        }
    }

    /** Three independent sources, tried in order — any one is enough, none is fatal. */
    private String fetchVisitorData() {
        // These headers are shared by the first and third sources, which both use plain GET
        // requests.
        Map<String, String> h = Map.of(
                "User-Agent", ClientProfile.WEB.userAgent(),
                "Cookie", consentCookie());
        try {
            Http.Response r = http.get("https://www.youtube.com/sw.js_data", h);
            if (r.ok()) {
                String t = r.text();
                // The reply starts with the four characters )]}' before the JSON, so they are cut
                // off before parsing.
                if (t.startsWith(")]}'")) t = t.substring(4);
                String v = JsonPath.str(Json.parse(t), 0, 2, 0, 0, 13);
                if (v != null && !v.isEmpty()) return v;
            }
        } catch (RuntimeException e) {
            VelocityLog.debug("sw.js_data visitor lookup failed: " + e.getMessage());
        }
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("context", context(ClientProfile.WEB, null));
            body.put("browseId", "FEwhat_to_watch");
            // This source does not check the status; it relies on finding
            // responseContext.visitorData in the reply body.
            Http.Response r = http.postJson(API + "visitor_id?prettyPrint=false",
                    headers(ClientProfile.WEB, null), Json.write(body));
            String v = JsonPath.str(Json.parse(r.text()), "responseContext", "visitorData");
            if (v != null && !v.isEmpty()) return v;
        } catch (RuntimeException e) {
            VelocityLog.debug("InnerTube visitor lookup failed: " + e.getMessage());
        }
        try {
            Http.Response r = http.get("https://www.youtube.com/?hl=en", h);
            Matcher m = VISITOR_IN_PAGE.matcher(r.text());
            if (m.find()) return m.group(1);
        } catch (RuntimeException e) {
            VelocityLog.debug("Home page visitor lookup failed: " + e.getMessage());
        }
        VelocityLog.warn("Could not get a YouTube visitor ID; continuing without one");
        // Callers pass this null on, and context() and headers() then leave out the visitor
        // fields.
        return null;
    }

    private static String consentCookie() {
        return "SOCS=CAI; CONSENT=YES+";
    }

    // ---------------------------------------------------------------- endpoints

    /** {@code /player} — playability, captions and streams for one client. */
    public Map<String, Object> player(ClientProfile client, String videoId) {
        String vd = visitorData();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("context", context(client, vd));
        body.put("videoId", videoId);
        body.put("contentCheckOk", true);
        body.put("racyCheckOk", true);
        // Asks for HTML5 playback in the request's playback context.
        body.put("playbackContext", Map.of("contentPlaybackContext", Map.of("html5Preference", "HTML5_PREF_WANTS")));
        return call("player", client, vd, body);
    }

    /** {@code /next} for one video, as the web client. */
    public Map<String, Object> next(String videoId) {
        String vd = visitorData();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("context", context(ClientProfile.WEB, vd));
        body.put("videoId", videoId);
        return call("next", ClientProfile.WEB, vd, body);
    }

    /** {@code /search} with optional server-side {@code params}, or a continuation. */
    public Map<String, Object> search(String query, String params, String continuation) {
        String vd = visitorData();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("context", context(ClientProfile.WEB, vd));
        // A continuation takes precedence, so query and params are dropped when one is given.
        if (continuation != null) {
            body.put("continuation", continuation);
        } else {
            body.put("query", query);
            if (params != null) body.put("params", params);
        }
        return call("search", ClientProfile.WEB, vd, body);
    }

    /** {@code /browse} with a browse id, or a continuation token. */
    public Map<String, Object> browse(String browseId, String continuation) {
        String vd = visitorData();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("context", context(ClientProfile.WEB, vd));
        if (continuation != null) body.put("continuation", continuation);
        else body.put("browseId", browseId);
        return call("browse", ClientProfile.WEB, vd, body);
    }

    private Map<String, Object> call(String endpoint, ClientProfile client, String vd, Map<String, Object> body) {
        Http.Response r = http.postJson(API + endpoint + "?prettyPrint=false",
                headers(client, vd), Json.write(body));
        // Status is checked in order: 400 or 404 gives UNSUPPORTED with the server's message, 403
        // gives BLOCKED (which Captions turns into a translation hint), and any other non-ok
        // status gives NETWORK.
        if (r.status() == 400 || r.status() == 404) {
            // The request was rejected for this client.
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    client.key() + " " + endpoint + " rejected (HTTP " + r.status() + "): " + shortError(r.text()));
        }
        if (r.status() == 403) {
            throw new VelocityException(VelocityException.Reason.BLOCKED,
                    client.key() + " " + endpoint + " forbidden (HTTP 403)");
        }
        if (!r.ok()) {
            throw new VelocityException(VelocityException.Reason.NETWORK,
                    client.key() + " " + endpoint + " failed: HTTP " + r.status());
        }
        // When Json.parseObject throws IllegalArgumentException on a malformed reply, it is
        // reported as UNSUPPORTED with the cause kept.
        try {
            return Json.parseObject(r.text());
        } catch (IllegalArgumentException e) {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED, "Unreadable " + endpoint + " response", e);
        }
    }

    private static String shortError(String body) {
        try {
            // The error.message of a JSON error reply is preferred; otherwise, for example, a
            // 500-character HTML body is cut to its first 200 characters.
            String msg = JsonPath.str(Json.parse(body), "error", "message");
            if (msg != null) return msg;
        } catch (RuntimeException ignored) {
            // fall through to the raw body
        }
        return body.length() > 200 ? body.substring(0, 200) : body;
    }

    // ----------------------------------------------------------------- headers

    /** The {@code context} block: client identity + locale for this request. */
    Map<String, Object> context(ClientProfile client, String vd) {
        // Order matters: the profile's context entries are added after clientName and
        // clientVersion and can replace them, while hl, gl and utcOffsetMinutes are added last and
        // always win over the profile's entries.
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("clientName", client.clientName());
        c.put("clientVersion", client.clientVersion());
        c.putAll(client.context());
        c.put("hl", language);
        c.put("gl", region);
        c.put("utcOffsetMinutes", 0);
        if (vd != null) c.put("visitorData", vd);

        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("client", c);
        ctx.put("user", Map.of("lockedSafetyMode", false));
        ctx.put("request", Map.of("useSsl", true, "internalExperimentFlags", List.of()));
        return ctx;
    }

    /** The matching request headers for a client. */
    Map<String, String> headers(ClientProfile client, String vd) {
        // Built from the same profile as context(), so header and body identity agree; the numeric
        // clientId is sent as text, e.g. 28 for ANDROID_VR.
        Map<String, String> h = new LinkedHashMap<>();
        h.put("User-Agent", client.userAgent());
        h.put("X-Youtube-Client-Name", String.valueOf(client.clientId()));
        h.put("X-Youtube-Client-Version", client.clientVersion());
        h.put("Origin", "https://www.youtube.com");
        h.put("Cookie", consentCookie());
        // Uses the same visitor value that call() received and that was put in the body's context.
        if (vd != null) h.put("X-Goog-Visitor-Id", vd);
        return h;
    }
}
