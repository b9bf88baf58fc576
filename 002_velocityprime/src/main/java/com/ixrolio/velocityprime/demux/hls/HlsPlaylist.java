package com.ixrolio.velocityprime.demux.hls;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An HLS (RFC 8216) playlist: either a <em>master</em> list of renditions, or a <em>media</em> playlist
 * of segments. Parser only — fetching and assembly live in {@link HlsDemuxer}.
 */
public final class HlsPlaylist {

    /** A master-playlist rendition: a variant stream offered at a given {@code bandwidth}/resolution. */
    public record Variant(String uri, long bandwidth, int width, int height, String codecs) {}

    /** One media segment. {@code offset}/{@code length} are a byte-range (length {@code -1} = whole
     *  resource); {@code key} is the encryption key in force (or {@code null}); {@code discontinuity}
     *  flags a run change (new encoding/timeline). */
    public record Segment(String uri, double duration, long sequence, long offset, long length,
                          Key key, String initUri, long initOffset, long initLength,
                          boolean discontinuity) {}

    /** Encryption key descriptor. {@code iv} is null when the segment's own sequence number is the IV. */
    public record Key(String method, String uri, byte[] iv) {}

    /** Master playlist only — present when {@link #isMaster()} is true. */
    public final List<Variant> variants = new ArrayList<>();
    /** Media playlist only. */
    public final List<Segment> segments = new ArrayList<>();
    public double targetDuration;
    public long mediaSequence;
    public boolean endList;

    /** True when this is a master (rendition-list) playlist rather than a media playlist. */
    public boolean isMaster() { return !variants.isEmpty(); }

    /** Sum of the media-playlist segment durations (a live stream's is still growing). */
    public double totalDuration() { double t = 0; for (Segment s : segments) t += s.duration(); return t; }

    /** Parses an M3U8 playlist body. Throws unless the text starts with {@code #EXTM3U}. */
    public static HlsPlaylist parse(String text, String url) {
        if (!text.stripLeading().startsWith("#EXTM3U")) {
            throw new IllegalArgumentException("Not an HLS playlist (no #EXTM3U)");
        }
        HlsPlaylist p = new HlsPlaylist();
        // Accepts both LF and CRLF line ends.
        String[] lines = text.split("\\r?\\n");
        Map<String, String> pendingVariant = null;
        double pendingDuration = -1;
        long pendingOffset = -1, pendingLength = -1, nextOffset = 0;
        Key key = null;
        String init = null; long initOffset = 0, initLength = -1;
        boolean disc = false;
        // Numbering starts at 0 unless MEDIA-SEQUENCE gives it, and only the first MEDIA-SEQUENCE
        // tag sets it.
        long seq = 0; boolean seqSet = false;

        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingVariant = attributes(line.substring("#EXT-X-STREAM-INF:".length()));
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // 22 is the length of the tag name with its colon; unparseable values become 0.
                p.targetDuration = number(line.substring(22));
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                p.mediaSequence = (long) number(line.substring(22));
                if (!seqSet) { seq = p.mediaSequence; seqSet = true; }
            } else if (line.startsWith("#EXTINF:")) {
                String v = line.substring(8);
                int comma = v.indexOf(',');
                // Only the part before the comma is kept; the title is ignored.
                pendingDuration = number(comma >= 0 ? v.substring(0, comma) : v);
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String v = line.substring(17);               // "length[@offset]"; no offset: right after the last range
                int at = v.indexOf('@');
                pendingLength = (long) number(at >= 0 ? v.substring(0, at) : v);
                // "1000@500" covers bytes 500 to 1499; a following "2000" with no offset then
                // starts at 1500.
                pendingOffset = at >= 0 ? (long) number(v.substring(at + 1)) : nextOffset;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = attributes(line.substring(11));
                String method = a.getOrDefault("METHOD", "NONE").toUpperCase(Locale.ROOT);
                // A key holds for every following segment until the next KEY tag, and METHOD=NONE
                // or no METHOD clears it.
                if (method.equals("NONE")) { key = null; }
                else {
                    byte[] iv = null; String ivs = a.get("IV");
                    if (ivs != null) iv = hex(ivs);
                    key = new Key(method, resolve(url, a.get("URI")), iv);
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> a = attributes(line.substring(11));
                init = resolve(url, a.get("URI"));
                // Each MAP resets the range, and a MAP BYTERANGE without an offset starts at 0,
                // unlike a segment range.
                initOffset = 0; initLength = -1;
                String br = a.get("BYTERANGE");
                if (br != null) {
                    int at = br.indexOf('@');
                    initLength = (long) number(at >= 0 ? br.substring(0, at) : br);
                    initOffset = at >= 0 ? (long) number(br.substring(at + 1)) : 0;
                }
            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                // Applies to the next segment only; cleared once that segment is added.
                disc = true;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                p.endList = true;
            } else if (!line.startsWith("#")) {            // a URI line: the segment/variant opened above
                String uri = resolve(url, line);
                // A URI right after STREAM-INF is a variant; any other is a segment.
                if (pendingVariant != null) {
                    String res = pendingVariant.getOrDefault("RESOLUTION", "");
                    int x = res.indexOf('x');
                    int w = x > 0 ? (int) number(res.substring(0, x)) : 0;
                    // "1280x720" gives 1280 by 720; a missing or malformed RESOLUTION gives 0 by
                    // 0.
                    int h = x > 0 ? (int) number(res.substring(x + 1)) : 0;
                    long bw = (long) number(pendingVariant.getOrDefault("BANDWIDTH", "0"));
                    p.variants.add(new Variant(uri, bw, w, h, pendingVariant.getOrDefault("CODECS", "")));
                    pendingVariant = null;
                } else {
                    long off = pendingLength >= 0 ? pendingOffset : 0;
                    // A segment with no EXTINF gets duration 0, and one without BYTERANGE gets
                    // offset 0 and length -1.
                    p.segments.add(new Segment(uri, Math.max(0, pendingDuration), seq++, off, pendingLength,
                            key, init, initOffset, initLength, disc));
                    // Only ranged segments move the implicit offset for the next range.
                    if (pendingLength >= 0) nextOffset = off + pendingLength;
                    pendingDuration = -1; pendingLength = -1; disc = false;
                }
            }
        }
        return p;
    }

    private static double number(String s) { try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; } }

    /** A 32-hex-digit IV; shorter values are left-padded with zeros. */
    private static byte[] hex(String s) {
        String h = s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
        while (h.length() < 32) h = "0" + h;
        byte[] out = new byte[16];
        // Only the last 32 hex digits count: "0x01" gives fifteen zero bytes, then 0x01.
        for (int i = 0; i < 16; i++) out[i] = (byte) Integer.parseInt(h.substring(h.length() - 32 + i * 2, h.length() - 32 + i * 2 + 2), 16);
        return out;
    }

    /** Parses an attribute list {@code KEY=value,KEY="quoted value",...} (quoted strings keep commas). */
    static Map<String, String> attributes(String s) {
        Map<String, String> m = new HashMap<>();
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) break;
            String k = s.substring(i, eq).trim();
            i = eq + 1;
            String value;
            // Quoted values keep commas and spaces as written; an unterminated quote runs to the
            // end of the line.
            if (i < s.length() && s.charAt(i) == '"') {
                int close = s.indexOf('"', i + 1);
                if (close < 0) close = s.length();
                value = s.substring(i + 1, close);
                i = close + 1;
                if (i < s.length() && s.charAt(i) == ',') i++;
            } else {
                int comma = s.indexOf(',', i);
                if (comma < 0) comma = s.length();
                // Unquoted values are trimmed.
                value = s.substring(i, comma).trim();
                i = comma + 1;
            }
            // Keys are matched in upper case, and a repeated key keeps its last value.
            m.put(k.toUpperCase(Locale.ROOT), value);
        }
        return m;
    }

    /** Resolves a possibly-relative URI against the playlist's own URL. Only a playlist that is itself
     * a local file may point at local files. */
    static String resolve(String base, String ref) {
        if (ref == null) return null;
        String out;
        // Spaces are encoded first; a reference URI can't parse is returned unchanged.
        try { out = URI.create(base).resolve(ref.replace(" ", "%20")).toString(); }
        catch (IllegalArgumentException e) { out = ref; }
        // The scheme check ignores case.
        if (isFile(out) && (base == null || !isFile(base))) {
            throw new IllegalArgumentException("A remote HLS playlist can't refer to a local file");
        }
        return out;
    }

    private static boolean isFile(String u) { return u.regionMatches(true, 0, "file:", 0, 5); }
}
