/*
 * Extracts an 11-character video id, a playlist id and a start offset from input that may be a
 * bare id or a link. find accepts a bare id as is; otherwise it URL-decodes suspicious input,
 * requires a YouTube host or watch path, and prefers a v= parameter over an id in the path. parse
 * wraps find and throws INVALID_INPUT when nothing is found. findPlaylist and startSeconds read
 * their values independently, without the host check.
 */
package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.VelocityException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracting the video id and the playlist id from a URL.
 */
public final class VideoIds {

    private VideoIds() {}

    /**
     * Exactly 11 id characters; used with matches(), so it applies only to the whole trimmed
     * input.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * The lookahead stops a longer token from yielding its first 11 characters, so /shorts/
     * followed by 12 id characters does not match.
     */
    private static final Pattern PATH_ID = Pattern.compile(
            "(?:youtu\\.be/|/(?:shorts|live|embed|v|e|watch)/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
    private static final Pattern QUERY_V = Pattern.compile("[?&#]v=([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
    /**
     * Captures 10 to 64 id characters after list= following ?, & or #.
     */
    private static final Pattern LIST = Pattern.compile("[?&#]list=([A-Za-z0-9_-]{10,64})");
    // A known playlist prefix followed by the id tail.
    private static final Pattern PLAYLIST_ID = Pattern.compile(
            "(?:PL|UU|FL|OL|LL|RD|UL|PU|OLAK5uy_)[A-Za-z0-9_-]{8,62}");
    /**
     * Accepts digits, dots and h/m/s units after t, start or time_continue, e.g. t=1h2m3s or t=90.
     */
    private static final Pattern START = Pattern.compile("[?&#](?:t|start|time_continue)=([0-9hms.]+)");

    /**
     * @return the 11-character video id, or throws.
     */
    public static String parse(String input) {
        return find(input).orElseThrow(() -> new VelocityException(
                VelocityException.Reason.INVALID_INPUT, "Not a YouTube video URL or ID: " + input));
    }

    public static Optional<String> find(String input) {
        if (input == null) return Optional.empty();
        String s = input.trim();
        // A bare id is returned as is, before any decoding or host check.
        if (ID.matcher(s).matches()) return Optional.of(s);

        // Attribution links and percent-encoded URLs are decoded before matching.
        if (s.contains("attribution_link") || s.contains("%3F") || s.contains("%2F")) {
            // URLDecoder also turns + into a space.
            s = URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        if (!looksLikeYouTube(s)) return Optional.empty();

        // v= is tried first, so a link carrying both a v parameter and a path id returns the v
        // value.
        Matcher m = QUERY_V.matcher(s);
        if (m.find()) return Optional.of(m.group(1));
        m = PATH_ID.matcher(s);
        if (m.find()) return Optional.of(m.group(1));
        return Optional.empty();
    }

    public static Optional<String> findPlaylist(String input) {
        if (input == null) return Optional.empty();
        String s = input.trim();
        // A bare playlist id must begin with one of the listed prefixes; otherwise only a list=
        // parameter is accepted.
        if (PLAYLIST_ID.matcher(s).matches()) return Optional.of(s);
        Matcher m = LIST.matcher(s);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** Start offset encoded in {@code t=}, {@code start=} or {@code time_continue=}, in seconds. */
    public static double startSeconds(String input) {
        if (input == null) return 0;
        Matcher m = START.matcher(input);
        if (!m.find()) return 0;
        String t = m.group(1);
        // A plain number is taken as seconds; otherwise each number-unit pair adds up, e.g. 1h2m3s
        // gives 3600+120+3 = 3723.
        if (t.matches("[0-9.]+")) return Double.parseDouble(t);
        double total = 0;
        Matcher part = Pattern.compile("([0-9.]+)([hms])").matcher(t);
        while (part.find()) {
            double v = Double.parseDouble(part.group(1));
            total += switch (part.group(2)) {
                case "h" -> v * 3600;
                case "m" -> v * 60;
                default -> v;
            };
        }
        return total;
    }

    private static boolean looksLikeYouTube(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        // Host names are matched as substrings of the lowercased input, and relative watch paths
        // are accepted too.
        return l.contains("youtube.com") || l.contains("youtu.be") || l.contains("youtube-nocookie.com")
                || l.startsWith("/watch") || l.startsWith("watch?");
    }
}
