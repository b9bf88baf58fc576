/*
 * Turns decoded player-API JSON maps and HLS master playlist text into model objects without any
 * network access. checkPlayable maps the playability status and reason text to a typed
 * VelocityException, or returns when the status is OK and no DRM marker is found. formats walks
 * the progressive and adaptive format lists through format, which derives container, codecs, HDR,
 * audio-track and expiry fields for each entry. hlsVariants reads each stream-info tag of a master
 * playlist into an HLS format that carries the master URL. The remaining static methods build
 * thumbnails, caption tracks and description-based chapters, and the only shared state is a set of
 * immutable static patterns.
 */
package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.internal.JsonPath;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.model.Chapter;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.ixrolio.velocityprime.model.Thumbnail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parsing: reads the JSON of the YouTube internal APIs (via
 * {@link JsonPath}) and produces model objects. No network access.
 */
public final class PlayerParser {

    /**
     * Holds only static methods; the private constructor keeps the class from being instantiated.
     */
    private PlayerParser() {}

    /**
     * Matches the expiry either as a query parameter (expire=N after ? or &) or as a path segment
     * (/expire/N) and captures the digits, which are treated in the same unit as defaultExpire,
     * seconds since the epoch.
     */
    private static final Pattern EXPIRE = Pattern.compile("[?&/]expire[=/](\\d+)");
    /**
     * Pulls the numeric itag from a path segment such as /itag/22/ in a variant URL; the trailing
     * slash is required, so an itag at the very end of the path is not matched.
     */
    private static final Pattern ITAG_IN_PATH = Pattern.compile("/itag/(\\d+)/");
    // One HLS attribute: KEY=value or KEY="quoted value".
    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    // ── status ──────────────────────────────────────────────────────────────

    /**
     * Maps {@code playabilityStatus} to a typed exception. A playable video that
     * is DRM protected is rejected too.
     */
    public static void checkPlayable(Map<String, Object> player, String client) {
        // Status and reason are read before branching so the same text feeds both the exception
        // message and the keyword checks below.
        String status = JsonPath.str(player, "playabilityStatus", "status");
        String reason = playabilityReason(player);

        if ("OK".equals(status)) {
            // Even with status OK, a top-level drmFamilies field or any adaptive format carrying
            // one rejects the whole video; progressive formats are not inspected here.
            if (JsonPath.get(player, "streamingData", "drmFamilies") != null
                    || hasDrmFormats(JsonPath.list(player, "streamingData", "adaptiveFormats"))) {
                throw new VelocityException(VelocityException.Reason.DRM, "Video is DRM protected");
            }
            return;
        }

        // Lowercased once with Locale.ROOT so the keyword checks are case-insensitive whatever the
        // default locale; a missing reason becomes empty, which the ERROR branch treats as
        // removal.
        String r = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        // Example: client "web", status UNPLAYABLE and reason "Private video" give "web:
        // UNPLAYABLE - Private video", which the UNPLAYABLE branch maps to LOGIN_REQUIRED through
        // the "private" keyword.
        String msg = client + ": " + (status == null ? "no status" : status)
                + (reason == null ? "" : " - " + reason);
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (status == null) throw new VelocityException(VelocityException.Reason.UNSUPPORTED, msg);
        switch (status) {
            case "LIVE_STREAM_OFFLINE" -> {
                // Scheduled live or a premiere: there is a real stream, just not yet.
                throw new VelocityException(VelocityException.Reason.NOT_STARTED, msg);
            }
            case "ERROR" -> {
                // Removal wording, or no reason at all, means the video is gone.
                if (r.contains("unavailable") || r.contains("removed") || r.contains("does not exist")
                        || r.contains("terminated") || r.contains("no longer available") || r.isEmpty()) {
                    throw new VelocityException(VelocityException.Reason.NOT_FOUND, msg);
                }
                throw new VelocityException(VelocityException.Reason.UNKNOWN, msg);
            }
            case "LOGIN_REQUIRED" -> {
                // A sign-in demand whose reason mentions "bot" is reported as BLOCKED rather than
                // as needing an account.
                if (r.contains("bot")) {
                    throw new VelocityException(VelocityException.Reason.BLOCKED, msg);
                }
                throw new VelocityException(VelocityException.Reason.LOGIN_REQUIRED, msg);
            }
            case "UNPLAYABLE" -> {
                // Order matters: a reason mentioning both a country and an age limit is reported
                // as GEO_BLOCKED, because the country check runs first.
                if (r.contains("country")) {
                    throw new VelocityException(VelocityException.Reason.GEO_BLOCKED, msg);
                }
                if (r.contains("member") || r.contains("private") || r.contains("purchase") || r.contains("age")) {
                    throw new VelocityException(VelocityException.Reason.LOGIN_REQUIRED, msg);
                }
                // Premieres may also answer UNPLAYABLE rather than LIVE_STREAM_OFFLINE.
                if (r.contains("premiere") || r.contains("will begin") || r.contains("scheduled")) {
                    throw new VelocityException(VelocityException.Reason.NOT_STARTED, msg);
                }
                throw new VelocityException(VelocityException.Reason.UNSUPPORTED, msg);
            }
            // Each of these age or content check statuses maps to LOGIN_REQUIRED, like the member
            // and private reasons above.
            case "AGE_VERIFICATION_REQUIRED", "AGE_CHECK_REQUIRED", "CONTENT_CHECK_REQUIRED" ->
                    throw new VelocityException(VelocityException.Reason.LOGIN_REQUIRED, msg);
            // Any status not listed above is reported as UNSUPPORTED.
            default -> throw new VelocityException(VelocityException.Reason.UNSUPPORTED, msg);
        }
    }

    /** Playability reason, from whichever of its three locations carries it. */
    private static String playabilityReason(Map<String, Object> player) {
        // Prefers the plain reason string; only when it is absent does it fall back to the error
        // screen's subreason and then to its reason, both read through JsonPath.text rather than
        // JsonPath.str.
        String reason = JsonPath.str(player, "playabilityStatus", "reason");
        if (reason != null) return reason;
        Object sub = JsonPath.get(player, "playabilityStatus", "errorScreen",
                "playerErrorMessageRenderer", "subreason");
        String s = JsonPath.text(sub);
        if (s != null) return s;
        return JsonPath.text(JsonPath.get(player, "playabilityStatus", "errorScreen",
                "playerErrorMessageRenderer", "reason"));
    }

    private static boolean hasDrmFormats(List<Object> formats) {
        // Returns true as soon as one entry has a drmFamilies key.
        for (Object f : formats) if (JsonPath.get(f, "drmFamilies") != null) return true;
        return false;
    }

    // ── formats ─────────────────────────────────────────────────────────────

    public static List<MediaFormat> formats(Map<String, Object> player, ClientProfile client) {
        List<MediaFormat> out = new ArrayList<>();
        long defaultExpire = 0;
        // defaultExpire stays 0 unless streamingData gives a positive expiresInSeconds; then it
        // becomes an absolute time, e.g. now 1000000 plus 21540 gives 1021540, used for formats
        // whose URL has no expire value.
        long expiresIn = JsonPath.lng(player, 0, "streamingData", "expiresInSeconds");
        if (expiresIn > 0) defaultExpire = System.currentTimeMillis() / 1000 + expiresIn;

        // Count distinct audio tracks: with at most one, every audio format is
        // treated as the default track.
        List<Object> all = new ArrayList<>(JsonPath.list(player, "streamingData", "formats"));
        // Progressive and adaptive entries are merged into one list, progressive first, so both
        // the track count and the output cover both kinds.
        all.addAll(JsonPath.list(player, "streamingData", "adaptiveFormats"));
        // Counts distinct non-null audioTrack ids; formats without an id add nothing, so a video
        // whose formats carry no track ids counts 0 and falls under the single-track rule.
        int audioTracks = (int) all.stream()
                .map(f -> JsonPath.str(f, "audioTrack", "id"))
                .filter(Objects::nonNull).distinct().count();

        for (Object f : all) {
            String url = JsonPath.str(f, "url");
            // Entries without a url field are skipped, as are entries with drmFamilies, so neither
            // reaches format.
            if (url == null) continue;
            if (JsonPath.get(f, "drmFamilies") != null) continue;
            MediaFormat mf = format(f, url, client, defaultExpire, audioTracks <= 1);
            // format returns null when mimeType is missing, which drops the entry.
            if (mf != null) out.add(mf);
        }
        return out;
    }

    /**
     * Builds a format from one streaming-data entry. When the video has a single
     * audio track, the format's audio is marked as the default track.
     */
    private static MediaFormat format(Object f, String url, ClientProfile client,
                                      long defaultExpire, boolean singleTrack) {
        String mime = JsonPath.str(f, "mimeType");
        if (mime == null) return null;

        // Strips parameters and keeps the media type, e.g. 'video/webm; codecs="vp9"' gives type
        // 'video/webm' and then container 'webm'.
        String type = mime.contains(";") ? mime.substring(0, mime.indexOf(';')).trim() : mime.trim();
        String container = type.contains("/") ? type.substring(type.indexOf('/') + 1) : type;
        // Only webm, 3gpp and mp2t are kept distinct; any other subtype falls back to mp4.
        container = switch (container) {
            case "webm" -> "webm";
            case "3gpp" -> "3gp";
            case "mp2t" -> "ts";
            default -> "mp4";
        };

        String codecs = "";
        // Compiled on every call rather than held as a constant; it captures the quoted codec
        // list, and without a match codecs stays empty.
        Matcher m = Pattern.compile("codecs=\"([^\"]*)\"").matcher(mime);
        if (m.find()) codecs = m.group(1);

        Codec video = null, audio = null;
        // Keeps the first recognised video codec and the first recognised audio codec; strings for
        // which fromCodecString returns null are skipped.
        for (String c : codecs.split(",")) {
            Codec codec = Codec.fromCodecString(c);
            if (codec == null) continue;
            if (codec.isVideo() && video == null) video = codec;
            else if (!codec.isVideo() && audio == null) audio = codec;
        }
        // The mime type overrides codec detection: audio entries never carry a video codec and get
        // OTHER_AUDIO when none was recognised, while video entries with no recognised video codec
        // get OTHER_VIDEO and keep whatever audio was detected.
        if (type.startsWith("audio/")) {
            video = null;
            if (audio == null) audio = Codec.OTHER_AUDIO;
        } else if (type.startsWith("video/") && video == null) {
            video = Codec.OTHER_VIDEO;
        }

        String label = JsonPath.str(f, "qualityLabel");
        String transfer = JsonPath.str(f, "colorInfo", "transferCharacteristics");
        // HDR is flagged by a quality label containing HDR or by a transfer characteristic
        // containing either of the two marker substrings.
        boolean hdr = (label != null && label.contains("HDR"))
                || (transfer != null && (transfer.contains("2084") || transfer.contains("B67")));

        String trackId = JsonPath.str(f, "audioTrack", "id");
        // With at most one distinct track every audio format is the default; otherwise only
        // entries flagged audioIsDefault are.
        boolean isDefaultTrack = singleTrack || JsonPath.bool(f, false, "audioTrack", "audioIsDefault");
        // DRC comes from isDrc, or failing that from a "drc" marker inside the Base64-decoded
        // xtags value.
        boolean drc = JsonPath.bool(f, false, "isDrc")
                || (JsonPath.str(f, "xtags") != null && decodedXtagsHasDrc(JsonPath.str(f, "xtags")));

        // The URL's own expire wins; 0 means none was found, so the stream-wide default applies.
        long expire = expireOf(url);
        if (expire == 0) expire = defaultExpire;

        // Missing numeric fields become 0, sizes, durations and byte ranges -1, and loudness NaN;
        // fps, quality label, sample rate and channels are kept only when the matching video or
        // audio codec exists, with channels defaulting to 2. The -1 after loudness fills the slot
        // where hlsVariants stores its program index.
        return new MediaFormat(
                (int) JsonPath.lng(f, 0, "itag"),
                MediaFormat.Protocol.HTTPS,
                url,
                mime,
                container,
                video, audio, codecs,
                (int) JsonPath.lng(f, 0, "width"),
                (int) JsonPath.lng(f, 0, "height"),
                video == null ? 0.0 : JsonPath.dbl(f, 0.0, "fps"),
                JsonPath.lng(f, 0, "bitrate"),
                JsonPath.lng(f, 0, "averageBitrate"),
                JsonPath.lng(f, -1, "contentLength"),
                JsonPath.lng(f, -1, "approxDurationMs"),
                video == null ? null : label,
                hdr,
                audio == null ? 0 : (int) JsonPath.lng(f, 0, "audioSampleRate"),
                audio == null ? 0 : (int) JsonPath.lng(f, 2, "audioChannels"),
                trackId,
                JsonPath.str(f, "audioTrack", "displayName"),
                audio != null && isDefaultTrack,
                drc,
                JsonPath.dbl(f, Double.NaN, "loudnessDb"),
                -1,
                client.key(),
                client.userAgent(),
                expire,
                JsonPath.lng(f, -1, "initRange", "start"),
                JsonPath.lng(f, -1, "initRange", "end"),
                JsonPath.lng(f, -1, "indexRange", "start"),
                JsonPath.lng(f, -1, "indexRange", "end"));
    }

    private static boolean decodedXtagsHasDrc(String xtags) {
        try {
            // Maps the standard Base64 alphabet onto the URL-safe one and drops padding so either
            // form decodes with the URL decoder; ISO-8859-1 turns each byte into one char so the
            // search sees the raw bytes.
            byte[] raw = Base64.getUrlDecoder().decode(
                    xtags.replace('+', '-').replace('/', '_').replace("=", ""));
            return new String(raw, StandardCharsets.ISO_8859_1).contains("drc");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static long expireOf(String url) {
        Matcher m = EXPIRE.matcher(url);
        // Returns 0 when the URL has no expire value, which callers treat as unknown.
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    // ── HLS ─────────────────────────────────────────────────────────────────

    /** Variant streams of a master playlist. */
    public static List<MediaFormat> hlsVariants(String manifest, String masterUrl, ClientProfile client) {
        List<MediaFormat> out = new ArrayList<>();
        // Each #EXT-X-STREAM-INF tag describes the variant whose URI is on the next line; when the
        // tag is the last line the URI is empty.
        String[] lines = manifest.split("\r?\n");
        // Counts variants in playlist order, 0 for the first, and is stored on each format built
        // below.
        int program = 0;
        // Every variant shares the master URL's expiry, since the variant URI is used only to find
        // an itag.
        long expire = expireOf(masterUrl);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
            String variantUrl = (i + 1 < lines.length) ? lines[i + 1].trim() : "";
            Matcher attrs = ATTR.matcher(line.substring("#EXT-X-STREAM-INF:".length()));
            long bandwidth = 0; int w = 0, h = 0; double fps = 0; String codecs = "";
            String range = "SDR";
            while (attrs.find()) {
                // Quotes are stripped so quoted and bare values parse alike, e.g. CODECS="x,y"
                // gives x,y with its comma intact because ATTR keeps commas inside quotes; unknown
                // keys are ignored.
                String key = attrs.group(1), val = attrs.group(2).replace("\"", "");
                switch (key) {
                    case "BANDWIDTH" -> bandwidth = parseLong(val);
                    case "RESOLUTION" -> {
                        // RESOLUTION has the form WIDTHxHEIGHT, e.g. 1920x1080; any other shape
                        // leaves both at 0, and non-numeric parts parse as 0.
                        String[] wh = val.split("x");
                        if (wh.length == 2) { w = (int) parseLong(wh[0]); h = (int) parseLong(wh[1]); }
                    }
                    case "FRAME-RATE" -> fps = parseDouble(val);
                    case "CODECS" -> codecs = val;
                    case "VIDEO-RANGE" -> range = val;
                }
            }
            Codec video = null, audio = null;
            for (String c : codecs.split(",")) {
                Codec codec = Codec.fromCodecString(c);
                if (codec == null) continue;
                if (codec.isVideo() && video == null) video = codec;
                else if (!codec.isVideo() && audio == null) audio = codec;
            }
            // Without recognised codecs, a variant with a height is taken as H.264 video, and
            // audio always defaults to AAC, so every HLS format carries an audio codec.
            if (video == null && h > 0) video = Codec.H264;
            if (audio == null) audio = Codec.AAC;
            Matcher itagMatcher = ITAG_IN_PATH.matcher(variantUrl);
            int itag = itagMatcher.find() ? Integer.parseInt(itagMatcher.group(1)) : 0;
            // Any VIDEO-RANGE other than SDR, compared case-insensitively, counts as HDR; a
            // missing attribute stays SDR.
            boolean hdr = !"SDR".equalsIgnoreCase(range);
            // The label uses the shorter side, so a 1080x1920 portrait variant is 1080p; frame
            // rates above 30.5 are appended rounded, e.g. 59.94 gives 1080p60, HDR adds a suffix,
            // and without a height there is no label.
            String label = h > 0 ? (Math.min(w, h) + "p" + (fps > 30.5 ? String.valueOf(Math.round(fps)) : "") + (hdr ? " HDR" : "")) : null;
            // Sizes and byte ranges are unknown (-1), channels are 2 and the default-track flag is
            // true; the master URL, not the variant URI, is stored as the format's url.
            out.add(new MediaFormat(itag, MediaFormat.Protocol.HLS, masterUrl,
                    "application/x-mpegURL", "ts", video, audio, codecs, w, h, fps,
                    bandwidth, 0, -1, -1, label, hdr, 0, 2, null, null, true, false, Double.NaN,
                    program, client.key(), client.userAgent(), expire, -1, -1, -1, -1));
            program++;
        }
        return out;
    }

    private static long parseLong(String s) {
        // Malformed numbers become 0 instead of aborting the whole playlist.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
    private static double parseDouble(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ── thumbnails, captions, chapters ──────────────────────────────────────

    public static List<Thumbnail> thumbnails(Object node) {
        List<Thumbnail> out = new ArrayList<>();
        // Entries without a url are skipped; protocol-relative urls starting with // get an https:
        // scheme.
        for (Object t : JsonPath.list(node, "thumbnails")) {
            String url = JsonPath.str(t, "url");
            if (url == null) continue;
            if (url.startsWith("//")) url = "https:" + url;
            out.add(new Thumbnail(url, (int) JsonPath.lng(t, 0, "width"),
                    (int) JsonPath.lng(t, 0, "height")));
        }
        return out;
    }

    public static List<CaptionTrack> captions(Map<String, Object> player) {
        List<CaptionTrack> out = new ArrayList<>();
        for (Object c : JsonPath.list(player, "captions", "playerCaptionsTracklistRenderer", "captionTracks")) {
            String base = JsonPath.str(c, "baseUrl");
            String lang = JsonPath.str(c, "languageCode");
            if (base == null || lang == null) continue;
            if (base.startsWith("/")) base = "https://www.youtube.com" + base;
            // The name falls back to the language code, and the third argument is true only when
            // kind equals "asr".
            String name = JsonPath.text(JsonPath.get(c, "name"));
            out.add(new CaptionTrack(lang, name == null ? lang : name,
                    "asr".equals(JsonPath.str(c, "kind")),
                    JsonPath.bool(c, false, "isTranslatable"), base));
        }
        return out;
    }

    /**
     * Matches lines such as "0:00 Intro", "[1:02:03] - Part two" or "(12:34) Outro": an optional
     * bracket, m:ss or h:mm:ss, optional separators among - – — : | and ., then the title,
     * trimmed.
     */
    private static final Pattern TIMESTAMP_LINE = Pattern.compile(
            "^\\s*[\\[(]?((?:\\d{1,2}:)?\\d{1,2}:\\d{2})[\\])]?\\s*[-–—:|.]*\\s*(.+?)\\s*$");

    /**
     * Derives chapters from the description's timestamp lines. At least two
     * increasing timestamps are needed, the first at zero.
     */
    public static List<Chapter> chaptersFromDescription(String description, long durationSeconds) {
        List<Chapter> out = new ArrayList<>();
        if (description == null) return out;
        List<double[]> starts = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (String line : description.split("\r?\n")) {
            Matcher m = TIMESTAMP_LINE.matcher(line);
            if (!m.matches()) continue;
            double t = hms(m.group(1));
            // A timestamp that does not increase is skipped, as is one at or beyond a known
            // duration, so out-of-order and repeated timestamps drop out.
            if (!starts.isEmpty() && t <= starts.get(starts.size() - 1)[0]) continue;
            if (durationSeconds > 0 && t >= durationSeconds) continue;
            starts.add(new double[]{t});
            titles.add(m.group(2));
        }
        // Example: lines "0:00 Intro" and "1:30 Main" with duration 300 give Intro from 0 to 90
        // and Main from 90 to 300; a list whose first kept time is 0:05 yields no chapters.
        if (starts.size() < 2 || starts.get(0)[0] != 0) return out;
        for (int i = 0; i < starts.size(); i++) {
            double end = i + 1 < starts.size() ? starts.get(i + 1)[0]
                    : (durationSeconds > 0 ? durationSeconds : starts.get(i)[0]);
            out.add(new Chapter(titles.get(i), starts.get(i)[0], end));
        }
        return out;
    }

    /**
     * Folds each colon-separated part in base 60, e.g. 1:02:03 gives (1*60+2)*60+3 = 3723; on text
     * matched by TIMESTAMP_LINE every part is digits, so parseInt succeeds.
     */
    static double hms(String s) {
        String[] p = s.split(":");
        double t = 0;
        for (String x : p) t = t * 60 + Integer.parseInt(x);
        return t;
    }
}
