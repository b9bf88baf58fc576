/*
 * A single HTTPS handler answers sw.js_data and POSTs under /youtubei/v1/, while the loopback HTTP
 * server streams media files and builds timedtext XML. Player answers carry stream URLs with an
 * expire time that the stream handler checks, and search and browse continue through Base64 tokens
 * that continuation() decodes.
 */
package com.ixrolio.standin.youtube;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the YouTube servers, for machines that cannot reach them. It answers the InnerTube
 * calls Velocity Prime makes (visitor data, player, search, browse) on https://www.youtube.com,
 * which a JVM reaches through a hosts file and a trust store that this program writes, and serves
 * the streams and caption tracks those answers point to on plain http://127.0.0.1. Every answer is
 * computed from catalog.json and the media files it names: lengths, byte ranges, search matches,
 * pages and continuations, caption tracks and their translations.
 */
public final class YouTubeStandIn implements AutoCloseable {

    private static final String PASSWORD = "standin";
    private static final long EXPIRES_IN = 21540;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    record Catalog(String media, int pageSize, List<Video> videos, List<Unplayable> unplayable, List<PlaylistEntry> playlists) {
    }

    record Video(String id, String title, String author, String channelId, String description, long lengthSeconds,
                 long viewCount, long likeCount, String category, String publishDate, List<String> keywords,
                 List<Format> formats, List<Format> adaptiveFormats, List<Track> captions) {
    }

    record Format(int itag, String file, String mimeType, int width, int height, int fps, long bitrate,
                  String qualityLabel, int audioSampleRate, int audioChannels, long durationMs) {
    }

    record Track(String lang, String name, boolean asr, boolean translatable, List<Cue> cues,
                 Map<String, List<String>> translations) {
    }

    record Cue(long t, long d, String text) {
    }

    record Unplayable(String id, String status, String reason, boolean drm) {
    }

    record PlaylistEntry(String id, String title, String author, List<String> videos) {
    }

    private final Catalog catalog;
    private final Path mediaDir;
    private final Path state;
    private final HttpsServer https;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    /**
     * Loads the catalogue, makes a fresh self-signed certificate for www.youtube.com in
     * {@code state} (with the trust store and hosts file a client JVM needs) and starts serving.
     */
    public YouTubeStandIn(Path catalogFile, Path state, int httpsPort, int httpPort) throws Exception {
        catalog = GSON.fromJson(Files.readString(catalogFile), Catalog.class);
        mediaDir = catalogFile.toAbsolutePath().getParent().resolve(catalog.media()).normalize();
        this.state = Files.createDirectories(state.toAbsolutePath());
        SSLContext ssl = certificate();
        Files.writeString(state.resolve("hosts"), "127.0.0.1 www.youtube.com\n");

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/videoplayback", this::stream);
        http.createContext("/api/timedtext", this::captions);
        http.setExecutor(Executors.newCachedThreadPool());
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::api);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        YouTubeStandIn s = new YouTubeStandIn(Path.of(opt.getOrDefault("--catalog", "stubs/youtube/catalog.json")),
                Path.of(opt.getOrDefault("--state", "target/youtube-standin")),
                Integer.parseInt(opt.getOrDefault("--https-port", "443")),
                Integer.parseInt(opt.getOrDefault("--http-port", "0")));
        System.out.println("YouTube stand-in on https://www.youtube.com (127.0.0.1:" + s.https.getAddress().getPort()
                + "), media on " + s.mediaBase());
        System.out.println("Start a JVM with: " + String.join(" ", s.jvmFlags()));
    }

    /** The settings that point a JVM at this stand-in. */
    public List<String> jvmFlags() {
        return List.of("-Djdk.net.hosts.file=" + state.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + state.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    @Override
    public void close() {
        https.stop(0);
        http.stop(0);
    }

    private String mediaBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- certificate

    private SSLContext certificate() throws Exception {
        Path keys = state.resolve("keystore.p12"), cert = state.resolve("standin.pem"), trust = state.resolve("truststore.p12");
        for (Path p : List.of(keys, cert, trust)) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=www.youtube.com", "-ext", "SAN=dns:www.youtube.com",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.toString(),
                "-keystore", keys.toString(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- InnerTube

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/sw.js_data")) {
                // The visitor id sits at [0][2][0][0][13].
                Object[] inner = new Object[14];
                inner[13] = visitorData();
                send(ex, 200, "application/json", ")]}'" + GSON.toJson(List.of(List.of(0, 0, List.of(List.of(Arrays.asList(inner)))))));
                return;
            }
            if (!ex.getRequestMethod().equals("POST") || !path.startsWith("/youtubei/v1/")) {
                send(ex, 404, "text/plain", "Not Found");
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "application/json", GSON.toJson(Map.of("error", Map.of("code", 400, "message", "Invalid JSON"))));
                return;
            }
            Object answer = switch (path.substring("/youtubei/v1/".length())) {
                case "player" -> player(str(body, "videoId"));
                case "search" -> search(body);
                case "browse" -> browse(body);
                default -> null;
            };
            if (answer == null) send(ex, 404, "application/json", GSON.toJson(Map.of("error", Map.of("code", 404))));
            else send(ex, 200, "application/json", GSON.toJson(answer));
        }
    }

    private String visitorData() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Map<String, Object> player(String id) {
        Map<String, Object> r = new LinkedHashMap<>();
        Unplayable u = catalog.unplayable().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
        Video v = video(id);
        if (v == null && (u == null || !u.drm())) {
            r.put("playabilityStatus", u == null ? Map.of("status", "ERROR", "reason", "This video is unavailable")
                    : Map.of("status", u.status(), "reason", u.reason()));
            return r;
        }
        r.put("playabilityStatus", Map.of("status", "OK"));
        if (u != null) {
            // A catalogue entry marked drm gets an OK status, a title fixed to "Protected " plus
            // the id, and an empty format list, whereas YouTube gives such a video its real title
            // and details.
            r.put("videoDetails", Map.of("videoId", id, "title", "Protected " + id));
            r.put("streamingData", Map.of("drmFamilies", List.of("WIDEVINE"), "adaptiveFormats", List.of()));
            return r;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("videoId", v.id());
        d.put("title", v.title());
        d.put("lengthSeconds", String.valueOf(v.lengthSeconds()));
        d.put("keywords", v.keywords());
        d.put("channelId", v.channelId());
        d.put("shortDescription", v.description());
        d.put("thumbnail", thumbnails(v));
        d.put("viewCount", String.valueOf(v.viewCount()));
        d.put("author", v.author());
        d.put("isLiveContent", false);
        d.put("isLive", false);
        r.put("videoDetails", d);
        long expire = System.currentTimeMillis() / 1000 + EXPIRES_IN;
        Map<String, Object> sd = new LinkedHashMap<>();
        sd.put("expiresInSeconds", String.valueOf(EXPIRES_IN));
        sd.put("formats", v.formats().stream().map(f -> format(v, f, expire)).toList());
        sd.put("adaptiveFormats", v.adaptiveFormats().stream().map(f -> format(v, f, expire)).toList());
        r.put("streamingData", sd);
        List<Object> tracks = new ArrayList<>();
        for (Track t : v.captions()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("baseUrl", mediaBase() + "/api/timedtext?v=" + v.id() + "&lang=" + t.lang() + (t.asr() ? "&kind=asr" : ""));
            c.put("name", Map.of("simpleText", t.name()));
            c.put("languageCode", t.lang());
            if (t.asr()) c.put("kind", "asr");
            c.put("isTranslatable", t.translatable());
            tracks.add(c);
        }
        if (!tracks.isEmpty()) r.put("captions", Map.of("playerCaptionsTracklistRenderer", Map.of("captionTracks", tracks)));
        Map<String, Object> mf = new LinkedHashMap<>();
        mf.put("title", Map.of("simpleText", v.title()));
        mf.put("lengthSeconds", String.valueOf(v.lengthSeconds()));
        mf.put("ownerChannelName", v.author());
        mf.put("externalChannelId", v.channelId());
        mf.put("isFamilySafe", true);
        mf.put("isUnlisted", false);
        mf.put("viewCount", String.valueOf(v.viewCount()));
        mf.put("likeCount", String.valueOf(v.likeCount()));
        mf.put("category", v.category());
        mf.put("publishDate", v.publishDate());
        mf.put("uploadDate", v.publishDate());
        r.put("microformat", Map.of("playerMicroformatRenderer", mf));
        return r;
    }

    private Map<String, Object> format(Video v, Format f, long expire) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("itag", f.itag());
        m.put("url", mediaBase() + "/videoplayback?v=" + v.id() + "&itag=" + f.itag() + "&expire=" + expire);
        m.put("mimeType", f.mimeType());
        m.put("bitrate", f.bitrate());
        if (f.width() > 0) {
            m.put("width", f.width());
            m.put("height", f.height());
            m.put("fps", f.fps());
            m.put("qualityLabel", f.qualityLabel());
        }
        m.put("contentLength", String.valueOf(size(f)));
        m.put("averageBitrate", f.bitrate());
        m.put("approxDurationMs", String.valueOf(f.durationMs()));
        if (f.audioSampleRate() > 0) {
            m.put("audioSampleRate", String.valueOf(f.audioSampleRate()));
            m.put("audioChannels", f.audioChannels());
        }
        return m;
    }

    private long size(Format f) {
        try {
            return Files.size(mediaDir.resolve(f.file()));
        } catch (IOException e) {
            throw new IllegalStateException("Missing media file " + f.file(), e);
        }
    }

    private Map<String, Object> thumbnails(Video v) {
        // The thumbnail URL points at /vi/ on the media server, where neither server has a
        // matching context, so fetching it gives the HttpServer's 404. YouTube's thumbnail URLs
        // return images.
        return Map.of("thumbnails", List.of(Map.of("url", mediaBase() + "/vi/" + v.id() + "/default.jpg", "width", 120, "height", 90)));
    }

    private Video video(String id) {
        return catalog.videos().stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    // search and browse page through their results with continuation tokens that carry the
    // listing and the offset of the next page.

    private Object search(JsonObject body) {
        String[] cont = continuation(body, "search");
        String query = cont != null ? cont[1] : str(body, "query");
        int from = cont != null ? Integer.parseInt(cont[2]) : 0;
        if (query == null) return null;
        List<String> terms = List.of(query.toLowerCase(Locale.ROOT).split("\\s+"));
        List<Object> hits = new ArrayList<>();
        for (Video v : catalog.videos()) {
            String text = String.join(" ", v.title(), v.author(), v.description(), String.join(" ", v.keywords()))
                    .toLowerCase(Locale.ROOT);
            if (terms.stream().allMatch(text::contains)) hits.add(Map.of("videoRenderer", videoRenderer(v)));
        }
        List<Object> items = page(hits, from, "search", query, "itemSectionRenderer");
        if (cont != null) return continued("onResponseReceivedCommands", items);
        return Map.of("estimatedResults", String.valueOf(hits.size()), "contents", Map.of("twoColumnSearchResultsRenderer",
                Map.of("primaryContents", Map.of("sectionListRenderer", Map.of("contents", items)))));
    }

    private Object browse(JsonObject body) {
        String[] cont = continuation(body, "browse");
        String browseId = str(body, "browseId");
        String id = cont != null ? cont[1] : browseId != null && browseId.startsWith("VL") ? browseId.substring(2) : null;
        PlaylistEntry pl = catalog.playlists().stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
        if (pl == null) {
            return Map.of("alerts", List.of(Map.of("alertRenderer", Map.of("type", "ERROR",
                    "text", runs("The playlist does not exist.")))));
        }
        List<Object> rows = new ArrayList<>();
        for (String vid : pl.videos()) {
            Video v = video(vid);
            rows.add(Map.of("playlistVideoRenderer", Map.of("videoId", v.id(), "title", runs(v.title()),
                    "shortBylineText", runs(v.author()), "lengthSeconds", String.valueOf(v.lengthSeconds()),
                    "thumbnail", thumbnails(v))));
        }
        int from = cont != null ? Integer.parseInt(cont[2]) : 0;
        List<Object> items = page(rows, from, "browse", pl.id(), null);
        if (cont != null) return continued("onResponseReceivedActions", items);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("metadata", Map.of("playlistMetadataRenderer", Map.of("title", pl.title())));
        r.put("header", Map.of("playlistHeaderRenderer", Map.of("title", Map.of("simpleText", pl.title()),
                "ownerText", runs(pl.author()), "numVideosText", runs(pl.videos().size() + " videos"))));
        r.put("contents", Map.of("twoColumnBrowseResultsRenderer", Map.of("tabs", List.of(Map.of("tabRenderer",
                Map.of("content", Map.of("playlistVideoListRenderer", Map.of("contents", items))))))));
        return r;
    }

    /** One page of {@code all} from {@code from}, wrapped in {@code section} if given, and a continuation when more remain. */
    private List<Object> page(List<Object> all, int from, String kind, String key, String section) {
        int to = Math.min(all.size(), from + catalog.pageSize());
        List<Object> shown = new ArrayList<>(all.subList(Math.min(from, to), to));
        List<Object> items = new ArrayList<>();
        if (section != null) items.add(Map.of(section, Map.of("contents", shown)));
        else items.addAll(shown);
        if (to < all.size()) {
            String token = Base64.getUrlEncoder().encodeToString((kind + "\n" + key + "\n" + to).getBytes(StandardCharsets.UTF_8));
            items.add(Map.of("continuationItemRenderer", Map.of("continuationEndpoint",
                    Map.of("continuationCommand", Map.of("token", token)))));
        }
        return items;
    }

    private static Object continued(String key, List<Object> items) {
        return Map.of(key, List.of(Map.of("appendContinuationItemsAction", Map.of("continuationItems", items))));
    }

    /** The kind, key and offset a continuation token carries, or null without one. */
    private static String[] continuation(JsonObject body, String kind) {
        String token = str(body, "continuation");
        if (token == null) return null;
        String[] parts = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\n");
        if (parts.length != 3 || !parts[0].equals(kind)) throw new IllegalArgumentException("bad continuation");
        return parts;
    }

    private Map<String, Object> videoRenderer(Video v) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("videoId", v.id());
        r.put("thumbnail", thumbnails(v));
        r.put("title", runs(v.title()));
        r.put("ownerText", Map.of("runs", List.of(Map.of("text", v.author(),
                "navigationEndpoint", Map.of("browseEndpoint", Map.of("browseId", v.channelId()))))));
        // The catalogue's publishDate is used as it is, whereas YouTube's search results show a
        // relative age such as "3 years ago" here.
        r.put("publishedTimeText", Map.of("simpleText", v.publishDate()));
        // Minutes are never split into hours, so 3723 seconds gives 3723 / 60 = 62 and 3723 % 60 =
        // 3, which is "62:03". YouTube writes the same length as "1:02:03".
        r.put("lengthText", Map.of("simpleText", v.lengthSeconds() / 60 + ":" + String.format("%02d", v.lengthSeconds() % 60)));
        // Every count takes the plural with digit grouping, so 0 gives "0 views" and 1 gives "1
        // views", unlike YouTube's "No views" and "1 view".
        r.put("viewCountText", Map.of("simpleText", String.format(Locale.ROOT, "%,d views", v.viewCount())));
        return r;
    }

    private static Map<String, Object> runs(String text) {
        return Map.of("runs", List.of(Map.of("text", text)));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- streams and captions

    private void stream(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex);
            Video v = video(q.getOrDefault("v", ""));
            Format f = v == null ? null : java.util.stream.Stream.concat(v.formats().stream(), v.adaptiveFormats().stream())
                    .filter(x -> String.valueOf(x.itag()).equals(q.get("itag"))).findFirst().orElse(null);
            if (f == null) {
                send(ex, 404, "text/plain", "Not Found");
                return;
            }
            if (Long.parseLong(q.getOrDefault("expire", "0")) < System.currentTimeMillis() / 1000) {
                send(ex, 403, "text/plain", "Expired");
                return;
            }
            byte[] data = Files.readAllBytes(mediaDir.resolve(f.file()));
            int start = 0, end = data.length - 1, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            ex.getResponseHeaders().set("Content-Type", f.mimeType().split(";")[0]);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (m != null && m.matches()) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, data.length - Integer.parseInt(m.group(2)));
                } else {
                    start = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
                }
                if (start >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(status, head ? -1 : end - start + 1);
            if (!head) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(data, start, end - start + 1);
                }
            }
        }
    }

    private void captions(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex);
            Video v = video(q.getOrDefault("v", ""));
            boolean asr = "asr".equals(q.get("kind"));
            Track t = v == null ? null : v.captions().stream()
                    .filter(x -> x.lang().equals(q.get("lang")) && x.asr() == asr).findFirst().orElse(null);
            String tlang = q.get("tlang");
            List<String> texts = t == null ? null : tlang == null ? t.cues().stream().map(Cue::text).toList()
                    : t.translations() == null ? null : t.translations().get(tlang);
            if (texts == null) {
                send(ex, 404, "text/plain", "Not Found");
                return;
            }
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><timedtext format=\"3\"><body>");
            for (int i = 0; i < t.cues().size(); i++) {
                Cue c = t.cues().get(i);
                b.append("<p t=\"").append(c.t()).append("\" d=\"").append(c.d()).append("\">")
                        .append(texts.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</p>");
            }
            send(ex, 200, "text/xml", b.append("</body></timedtext>").toString());
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
