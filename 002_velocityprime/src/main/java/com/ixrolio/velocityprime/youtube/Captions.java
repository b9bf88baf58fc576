package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.internal.Json;
import com.ixrolio.velocityprime.model.CaptionTrack;
import com.ixrolio.velocityprime.net.Http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Captions — fetching InnerTube caption tracks and rendering them.
 *
 * <p>Tracks are requested as srv3 XML ({@code <p t d>}); the legacy
 * {@code <text start dur>} layout is parsed as a fallback. Both are normalized
 * into a common {@link Cue} list, which can be rendered as WebVTT, SRT, plain
 * text or JSON.
 */
public final class Captions {

    /** Output format for {@link #fetch(CaptionTrack, Format, String)}. */
    public enum Format { VTT, SRT, TEXT, JSON }

    /** One caption cue: start/end in seconds and plain text. */
    public record Cue(double start, double end, String text) {}

    /**
     * The lazy match with DOTALL ends each cue at its own closing tag, even when the body spans
     * lines, not at the last closing tag in the document.
     */
    private static final Pattern P_TAG = Pattern.compile("<p\\b([^>]*)>(.*?)</p>", Pattern.DOTALL);
    private static final Pattern TEXT_TAG = Pattern.compile("<text\\b([^>]*)>(.*?)</text>", Pattern.DOTALL);
    /**
     * Only double-quoted attributes are read. A single-quoted or bare value is skipped, and num
     * then treats the field as 0.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern ANY_TAG = Pattern.compile("<[^>]+>");

    private final Http http;

    public Captions(Http http) {
        this.http = http;
    }

    /**
     * Fetch one caption track, optionally machine-translated to {@code translateTo}
     * (an ISO language code, e.g. "en"). Translation goes through YouTube's own
     * {@code tlang} parameter.
     */
    public List<Cue> fetch(CaptionTrack track, String translateTo) {
        // tlang is added only when translateTo is non-null. A fmt or tlang already in baseUrl is
        // replaced, not duplicated.
        String url = withParam(withParam(track.baseUrl(), "fmt", "srv3"), "tlang", translateTo);
        Http.Response r;
        try {
            // Downloads always use the Android VR user agent, whichever client found the track.
            r = http.get(url, Map.of("User-Agent", ClientProfile.ANDROID_VR.userAgent()));
        } catch (VelocityException e) {
            // A block while translating: say that the original track still works.
            if (translateTo != null && e.reason() == VelocityException.Reason.BLOCKED) {
                throw new VelocityException(VelocityException.Reason.BLOCKED,
                        "YouTube is rate limiting caption translation right now. The original "
                                + track.languageCode() + " track still works; try translating again later.", e);
            }
            // Any other failure, and a block on an untranslated track, propagates unchanged.
            throw e;
        }
        if (!r.ok()) {
            throw new VelocityException(VelocityException.Reason.NETWORK,
                    "Caption download failed: HTTP " + r.status());
        }
        String body = r.text();
        // A blank body is UNSUPPORTED rather than NETWORK, which separates an empty track from a
        // failed download.
        if (body.isBlank()) {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    "YouTube returned empty captions for " + track.languageCode());
        }
        // This can still be an empty list if no cue has any text left.
        return parse(body);
    }

    /** Fetch one caption track rendered in the requested format. */
    public String fetch(CaptionTrack track, Format format, String translateTo) {
        return render(fetch(track, translateTo), format);
    }

    /** Parse srv3 or legacy caption XML into cues. */
    public static List<Cue> parse(String xml) {
        List<Cue> cues = new ArrayList<>();
        Matcher m = P_TAG.matcher(xml);
        while (m.find()) {
            Map<String, String> a = attrs(m.group(1));
            // srv3 times are milliseconds, for example t="1500" d="2000" gives 1.5 s to 3.5 s. A
            // missing or unparseable value counts as 0.
            double start = num(a.get("t")) / 1000.0;
            double dur = num(a.get("d")) / 1000.0;
            addCue(cues, start, dur, m.group(2));
        }
        // The legacy layout is tried only when no srv3 cue was found. A document mixing both
        // layouts yields only its <p> cues.
        if (cues.isEmpty()) {
            m = TEXT_TAG.matcher(xml);
            while (m.find()) {
                Map<String, String> a = attrs(m.group(1));
                // Legacy start and dur are already seconds, so there is no division.
                addCue(cues, num(a.get("start")), num(a.get("dur")), m.group(2));
            }
        }
        // Cut a cue short where it overlaps the start of the next one.
        for (int i = 0; i + 1 < cues.size(); i++) {
            Cue c = cues.get(i);
            double nextStart = cues.get(i + 1).start;
            // Trims only when the next cue starts strictly inside this one. Equal or earlier next
            // starts are left alone, so no cue gets zero or negative length.
            if (c.end > nextStart && nextStart > c.start) {
                cues.set(i, new Cue(c.start, nextStart, c.text));
            }
        }
        return cues;
    }

    private static void addCue(List<Cue> cues, double start, double dur, String raw) {
        // Breaks become newlines before tags are stripped, or they would vanish. Only these two
        // spellings are handled; a plain <br> is stripped as a tag with no newline.
        String text = raw.replace("<br />", "\n").replace("<br/>", "\n");
        text = ANY_TAG.matcher(text).replaceAll("");
        // Entities are decoded after tag stripping, so a decoded &lt;...&gt; stays as text instead
        // of being removed as a tag.
        text = unescape(text).trim();
        // Whitespace-only cues are dropped.
        if (text.isEmpty()) return;
        // Zero or negative durations still get a 10 ms cue, so end is always greater than start.
        cues.add(new Cue(start, start + Math.max(dur, 0.01), text));
    }

    /** Render cues into the requested text format (text joins lines with spaces). */
    public static String render(List<Cue> cues, Format format) {
        StringBuilder b = new StringBuilder();
        switch (format) {
            case VTT -> {
                b.append("WEBVTT\n\n");
                for (Cue c : cues) {
                    b.append(time(c.start, '.')).append(" --> ").append(time(c.end, '.'))
                            .append('\n').append(c.text).append("\n\n");
                }
            }
            case SRT -> {
                int n = 1;
                for (Cue c : cues) {
                    // SRT cues are numbered from 1 and use a comma before milliseconds. VTT uses a
                    // dot and needs the WEBVTT header.
                    b.append(n++).append('\n')
                            .append(time(c.start, ',')).append(" --> ").append(time(c.end, ','))
                            .append('\n').append(c.text).append("\n\n");
                }
            }
            case TEXT -> {
                // TEXT drops all timing.
                for (Cue c : cues) b.append(c.text.replace('\n', ' ')).append('\n');
            }
            case JSON -> {
                List<Object> list = new ArrayList<>();
                for (Cue c : cues) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("start", c.start);
                    o.put("end", c.end);
                    o.put("text", c.text);
                    list.add(o);
                }
                b.append(Json.pretty(list));
            }
        }
        return b.toString();
    }

    private static String time(double seconds, char sep) {
        // For example, 3725.5 s gives 3725500 ms, rendered as 01:02:05.500. Hours do not wrap and
        // widen past 99.
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d%c%03d",
                ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60, sep, ms % 3600_000 % 1000);
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) out.put(m.group(1), m.group(2));
        return out;
    }

    private static double num(String s) {
        if (s == null) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Decode the XML entities YouTube uses. */
    static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // An entity must end with ';' within 10 chars of '&'. Otherwise the '&' is copied
            // literally.
            if (semi > i && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String rep = switch (ent) {
                    case "amp" -> "&";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    // A non-breaking space becomes a plain space.
                    case "nbsp" -> " ";
                    default -> {
                        try {
                            if (ent.startsWith("#x"))
                                yield new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                            if (ent.startsWith("#"))
                                yield new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                        } catch (IllegalArgumentException ignored) {
                            // not a valid number; fall through to the literal text
                        }
                        // An unknown entity is kept literally, '&' included.
                        yield null;
                    }
                };
                if (rep != null) {
                    b.append(rep);
                    // Jump to the ';'. The loop increment then moves past it.
                    i = semi;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Set or replace a {@code key=value} query parameter in a URL. */
    static String withParam(String url, String key, String value) {
        if (value == null) return url;
        // URLEncoder uses form encoding, so spaces become '+'.
        String enc = URLEncoder.encode(value, StandardCharsets.UTF_8);
        // The key matches only right after ? or &, so "fmt" never matches inside "xfmt=". Only the
        // first occurrence is replaced, in place.
        Matcher m = Pattern.compile("([?&])" + Pattern.quote(key) + "=[^&]*").matcher(url);
        if (m.find()) {
            return url.substring(0, m.start()) + m.group(1) + key + "=" + enc + url.substring(m.end());
        }
        return url + (url.contains("?") ? "&" : "?") + key + "=" + enc;
    }
}
