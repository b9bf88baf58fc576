/*
 * Converts listing responses from the InnerTube client into ordered, de-duplicated VideoSummary
 * lists for searches and playlists. Both public methods fetch a first page and then loop: collect
 * every video renderer into an insertion-ordered map keyed by video id, stop once the map reaches
 * the limit, and otherwise request the next page by continuation token, for at most MAX_PAGES
 * pages. collect sends each renderer found anywhere in a response to fromVideoRenderer or
 * fromLockup, and add drops results without an id. digits and clock turn display text into
 * numbers, with -1 meaning unknown.
 */
package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.internal.JsonPath;
import com.ixrolio.velocityprime.model.Playlist;
import com.ixrolio.velocityprime.model.Thumbnail;
import com.ixrolio.velocityprime.model.VideoSummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns YouTube's listing responses — search results and playlist browses — into
 * the neutral {@link VideoSummary} model.
 *
 * <p>Both classic renderers ({@code videoRenderer}, {@code playlistVideoRenderer})
 * and the {@code lockupViewModel} shape are accepted. The parsers walk every
 * response for the renderer name rather than a fixed path.
 */
public final class Listings {

    /** Search filter param selecting videos only. */
    private static final String VIDEOS_ONLY = "EgIQAQ%3D%3D";
    /** Safety bound on continuation pagination so a buggy response can't loop forever. */
    private static final int MAX_PAGES = 50;

    private final InnerTube innerTube;

    public Listings(InnerTube innerTube) {
        this.innerTube = innerTube;
    }

    // ---- search ----------------------------------------------------------------

    /** Videos matching {@code query}, capped at {@code limit}. */
    public List<VideoSummary> search(String query, int limit) {
        // Keyed by video id so a video repeated on a later page is stored once and does not count
        // twice toward the limit; insertion order keeps the first-seen ranking.
        Map<String, VideoSummary> out = new LinkedHashMap<>();
        Object response = innerTube.search(query, VIDEOS_ONLY, null);
        for (int page = 0; page < MAX_PAGES && response != null; page++) {
            collect(response, out);
            // The size check runs only after a whole page is collected, so the map can overshoot
            // the limit by up to one page; trim cuts it back before returning.
            if (out.size() >= limit) break;
            String token = continuation(response);
            if (token == null) break;
            // Follow-up pages are requested by token alone, with query and filter passed as null.
            response = innerTube.search(null, null, token);
        }
        return trim(out, limit);
    }

    // ---- playlist --------------------------------------------------------------

    /** A playlist — metadata plus its videos, continued page by page. */
    public Playlist playlist(String playlistId, int limit) {
        Object response = innerTube.browse("VL" + playlistId, null);
        // The playlist counts as unavailable only when an alerts node exists and neither renderer
        // shape appears, so a response carrying both alerts and videos still parses.
        if (JsonPath.findFirst(response, "alerts") != null
                && JsonPath.findAll(response, "playlistVideoRenderer").isEmpty()
                && JsonPath.findAll(response, "lockupViewModel").isEmpty()) {
            // The first text node anywhere in the response becomes the reason; when it is null the
            // message simply ends after "is not available".
            String reason = JsonPath.text(JsonPath.findFirst(response, "text"));
            throw new VelocityException(VelocityException.Reason.NOT_FOUND,
                "Playlist " + playlistId + " is not available"
                    + (reason == null ? "" : ": " + reason));
        }

        // Prefers the metadata renderer's title, falling back to the first title node found
        // anywhere in the response.
        String title = first(
            JsonPath.str(response, "metadata", "playlistMetadataRenderer", "title"),
            JsonPath.text(JsonPath.findFirst(response, "title")));
        String author = JsonPath.text(JsonPath.get(
            JsonPath.findFirst(response, "playlistHeaderRenderer"), "ownerText"));
        if (author == null) {
            author = JsonPath.text(JsonPath.get(
                JsonPath.findFirst(response, "videoOwnerRenderer"), "title"));
        }
        // Stays -1 when the header has no count text; digits can also yield -1 for unreadable
        // text.
        long videoCount = -1;
        Object countNode = JsonPath.get(JsonPath.findFirst(response, "playlistHeaderRenderer"), "numVideosText");
        String countText = JsonPath.text(countNode);
        if (countText != null) videoCount = digits(countText);

        Map<String, VideoSummary> out = new LinkedHashMap<>();
        // Metadata above comes from the first page only; this loop reuses that same first response
        // before paging through browse continuations.
        for (int page = 0; page < MAX_PAGES && response != null; page++) {
            collect(response, out);
            if (out.size() >= limit) break;
            String token = continuation(response);
            if (token == null) break;
            response = innerTube.browse(null, token);
        }
        return new Playlist(playlistId, title, author, videoCount, trim(out, limit));
    }

    // ---- extraction ------------------------------------------------------------

    private static List<VideoSummary> trim(Map<String, VideoSummary> out, int limit) {
        List<VideoSummary> list = new ArrayList<>(out.values());
        // The subList is copied so the result does not stay a view over the temporary list; for
        // example 23 collected with limit 20 returns the first 20. A negative limit makes subList
        // throw IndexOutOfBoundsException.
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /** Pull every video summary out of one response, whichever renderer shape it used. */
    private static void collect(Object response, Map<String, VideoSummary> out) {
        // Loop order matters for duplicates: because add keeps the first entry per id,
        // videoRenderer results win over playlistVideoRenderer, which win over lockup results.
        for (Map<String, Object> r : JsonPath.findAll(response, "videoRenderer"))
            add(out, fromVideoRenderer(r));
        for (Map<String, Object> r : JsonPath.findAll(response, "playlistVideoRenderer"))
            add(out, fromVideoRenderer(r));
        for (Map<String, Object> lockup : JsonPath.findAll(response, "lockupViewModel"))
            add(out, fromLockup(lockup));
    }

    private static void add(Map<String, VideoSummary> out, VideoSummary v) {
        if (v != null && v.id() != null) out.putIfAbsent(v.id(), v);
    }

    /** Map a classic {@code videoRenderer}. Returns null when there is no video id. */
    private static VideoSummary fromVideoRenderer(Map<String, Object> r) {
        String id = JsonPath.str(r, "videoId");
        if (id == null) return null;

        // The channel name and id come from the first present of ownerText, longBylineText and
        // shortBylineText; the id is read from that node's first run.
        Object owner = first(JsonPath.get(r, "ownerText"),
            JsonPath.get(r, "longBylineText"), JsonPath.get(r, "shortBylineText"));
        String channelId = JsonPath.str(owner, "runs", 0, "navigationEndpoint", "browseEndpoint", "browseId");

        // Uses the numeric lengthSeconds when present, otherwise parses lengthText, so "3:12"
        // gives 192 seconds.
        long duration = JsonPath.lng(r, -1, "lengthSeconds");
        if (duration < 0) {
            String len = JsonPath.text(JsonPath.get(r, "lengthText"));
            if (len != null) duration = clock(len);
        }

        String views = JsonPath.text(JsonPath.get(r, "viewCountText"));
        String published = JsonPath.text(JsonPath.get(r, "publishedTimeText"));

        // Fall back to videoInfo.runs when views or date are missing.
        if (views == null || published == null) {
            // Run 0 is taken as the view text and run 2 as the date, so the date fallback needs at
            // least three runs.
            List<Object> info = JsonPath.list(r, "videoInfo", "runs");
            if (views == null && !info.isEmpty()) views = JsonPath.str(info.get(0), "text");
            if (published == null && info.size() > 2) published = JsonPath.str(info.get(2), "text");
        }

        // Live is set when any badge style contains LIVE or any overlay style equals LIVE exactly;
        // once set it is never cleared.
        boolean live = false;
        for (Object badge : JsonPath.list(r, "badges")) {
            String style = JsonPath.str(badge, "metadataBadgeRenderer", "style");
            if (style != null && style.contains("LIVE")) live = true;
        }
        for (Object o : JsonPath.list(r, "thumbnailOverlays")) {
            if ("LIVE".equals(JsonPath.str(o, "thumbnailOverlayTimeStatusRenderer", "style"))) live = true;
        }

        return new VideoSummary(id, JsonPath.text(JsonPath.get(r, "title")), JsonPath.text(owner), channelId,
            duration, views == null ? -1 : digits(views), published, live,
            PlayerParser.thumbnails(JsonPath.get(r, "thumbnail")));
    }

    /** Map the {@code lockupViewModel} shape; non-videos and malformed ids give null. */
    private static VideoSummary fromLockup(Map<String, Object> r) {
        String type = JsonPath.str(r, "contentType");
        // A missing contentType is accepted; only a present type lacking VIDEO rejects the lockup.
        if (type != null && !type.contains("VIDEO")) return null;
        String id = JsonPath.str(r, "contentId");
        // Ids of any length other than 11 are rejected, which also filters non-video content that
        // slipped past the type check.
        if (id == null || id.length() != 11) return null;

        Object meta = JsonPath.get(r, "metadata", "lockupMetadataViewModel");
        String title = JsonPath.text(JsonPath.get(meta, "title"));

        String channel = null;
        String views = null;
        String published = null;
        List<String> parts = new ArrayList<>();
        for (Object row : JsonPath.list(meta, "metadata", "contentMetadataViewModel", "metadataRows")) {
            for (Object part : JsonPath.list(row, "metadataParts")) {
                String text = JsonPath.text(JsonPath.get(part, "text"));
                if (text != null) parts.add(text);
            }
        }
        // The first part is taken as the channel; views and age are classified by content.
        if (!parts.isEmpty()) channel = parts.get(0);
        // Every part, including the first one taken as channel, is classified: "view" matches
        // case-insensitively, "ago" case-sensitively, and a later match overwrites an earlier one.
        for (String p : parts) {
            String lower = p.toLowerCase(Locale.ROOT);
            if (lower.contains("view")) views = p;
            else if (p.contains("ago")) published = p;
        }

        long duration = -1;
        boolean live = false;
        for (Map<String, Object> badge : JsonPath.findAll(r, "thumbnailBadgeViewModel")) {
            String text = JsonPath.str(badge, "text");
            if (text == null) continue;
            // Matches forms like "4:05" or "1:02:03"; if several badges match, the last one sets
            // the duration.
            if (text.matches("\\d{1,2}(:\\d{2}){1,2}")) duration = clock(text);
            else if (text.equalsIgnoreCase("live")) live = true;
        }

        // Thumbnail width and height default to 0 when a source omits them.
        List<Thumbnail> thumbs = new ArrayList<>();
        Object image = JsonPath.findFirst(r, "image");
        for (Object source : JsonPath.list(image, "sources")) {
            String url = JsonPath.str(source, "url");
            if (url != null) thumbs.add(new Thumbnail(url,
                (int) JsonPath.lng(source, 0, "width"), (int) JsonPath.lng(source, 0, "height")));
        }

        // This shape carries no channel id, so it is passed as null.
        return new VideoSummary(id, title, channel, null, duration,
            views == null ? -1 : digits(views), published, live, thumbs);
    }

    /**
     * Find the continuation token for the next listing page: the first
     * {@code continuationCommand} token, otherwise {@code nextContinuationData}.
     */
    private static String continuation(Object response) {
        // Returns the first continuationCommand with a non-null token; otherwise falls back to
        // nextContinuationData, whose null result ends pagination in the callers.
        for (Map<String, Object> c : JsonPath.findAll(response, "continuationCommand")) {
            String token = JsonPath.str(c, "token");
            if (token != null) return token;
        }
        Object next = JsonPath.findFirst(response, "nextContinuationData");
        return JsonPath.str(next, "continuation");
    }

    // ---- helpers ---------------------------------------------------------------

    /** "3:12" / "1:03:12" -> seconds, or -1 on failure. */
    static long clock(String text) {
        try {
            // Any RuntimeException from parsing, such as malformed text, is turned into -1.
            return (long) PlayerParser.hms(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Parse a view-count style string to a long. Handles "1,234,567 views",
     * abbreviated forms ("1.2M views", "904K views"), and "No views".
     */
    static long digits(String text) {
        // The abbreviated form is tried first: "1.2M views" gives 1.2 × 1e6 = 1200000, and a comma
        // decimal like "1,5K" is read as 1.5 × 1e3 = 1500.
        Matcher abbrev = Pattern
            .compile("([0-9]+(?:[.,][0-9]+)?)\\s*([KMB])\\b", Pattern.CASE_INSENSITIVE)
            .matcher(text);
        if (abbrev.find()) {
            double number = Double.parseDouble(abbrev.group(1).replace(',', '.'));
            // The default branch covers B, since the pattern only lets K, M or B through.
            double multiplier = switch (Character.toUpperCase(abbrev.group(2).charAt(0))) {
                case 'K' -> 1e3;
                case 'M' -> 1e6;
                default -> 1e9;
            };
            return Math.round(number * multiplier);
        }
        // Otherwise all non-digits are stripped: "1,234,567 views" becomes 1234567. Text with no
        // digits gives 0 for "No views" and -1 for anything else, and a digit run too long for a
        // long also gives -1.
        String d = text.replaceAll("[^0-9]", "");
        if (d.isEmpty()) return text.toLowerCase(Locale.ROOT).contains("no view") ? 0 : -1;
        try {
            return Long.parseLong(d);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SafeVarargs
    private static <T> T first(T... values) {
        // Returns the first non-null argument, or null when all are null or none are given.
        for (T v : values) if (v != null) return v;
        return null;
    }
}
