package com.ixrolio.velocityprime.demux.hls;

import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.net.Http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays an HLS stream by handing its segments, one after another, to the regular demuxers as if they
 * were a single file. Three cases fall out of the playlist:
 *
 * <ul>
 * <li><b>Video on demand</b> ({@code #EXT-X-ENDLIST}): the duration is known and reported, and a seek
 * starts a new run at the segment that holds the wanted time.</li>
 * <li><b>Live</b> (no ENDLIST): the playlist is re-read as it grows, new segments appended as they
 * show up, and playback starts three target durations back from the live edge.</li>
 * <li><b>Master playlist</b>: one variant is picked up front — the best the height cap allows.</li>
 * </ul>
 *
 * Segments can be encrypted with AES-128; each key is fetched once and each segment decrypted as it's
 * loaded. Segments and init sections can be byte ranges of a larger resource, as {@code #EXT-X-MAP}
 * and {@code #EXT-X-BYTERANGE} describe.
 */
public final class HlsDemuxer implements Demuxer {

    /** How we read a URL: {@code length} {@code -1} reads to the end. */
    @FunctionalInterface
    public interface Fetcher {
        byte[] get(String url, long offset, long length) throws IOException;

        /**
         * A fetcher backed by the shared {@link Http}. A {@code file:} URL is read from disk instead.
         */
        static Fetcher of(Http http) {
            // Every request carries a fixed User-Agent, and a Range header only when a part of the
            // resource is wanted.
            return withFiles((url, offset, length) -> {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
                if (offset > 0 || length >= 0) {
                    // The HTTP range end is inclusive: offset 1000 with length 500 sends
                    // "bytes=1000-1499", and length -1 sends the open-ended "bytes=1000-".
                    headers.put("Range", "bytes=" + offset + "-" + (length >= 0 ? offset + length - 1 : ""));
                }
                Http.Response r = http.get(url, headers);
                // Any status that isn't ok fails the fetch, so a bad segment or key aborts instead
                // of being demuxed as garbage.
                if (!r.ok()) throw new IOException("HTTP " + r.status() + " for " + Http.redact(url));
                return r.body();
            });
        }

        /** Makes a fetcher that reads {@code file:} URLs itself and hands the rest to {@code web} —
         * one parser for cached and streamed content. */
        static Fetcher withFiles(Fetcher web) {
            return (url, offset, length) -> {
                if (url.startsWith("file:")) {
                    // The whole file is read, then sliced to the requested range.
                    byte[] all = Files.readAllBytes(Path.of(URI.create(url)));
                    if (offset <= 0 && length < 0) return all;
                    // The range is clamped to the file: from a 100-byte file, offset 90 with
                    // length 20 gives the last 10 bytes, and an offset past the end gives an empty
                    // array.
                    int from = (int) Math.min(all.length, Math.max(0, offset));
                    int to = length < 0 ? all.length : (int) Math.min(all.length, from + length);
                    return Arrays.copyOfRange(all, from, to);
                }
                return web.get(url, offset, length);
            };
        }
    }

    private final Fetcher fetcher;
    private final String mediaUrl;
    private HlsPlaylist media;
    private final List<HlsPlaylist.Segment> segments = new ArrayList<>();
    private final Map<String, byte[]> keys = new HashMap<>();
    private Demuxer inner;
    /** Where the current segment run starts on the movie's own timeline, in seconds. */
    private double offsetSeconds;
    /** The first segment the current run covers. */
    private int startIndex;
    private boolean closed;

    private HlsDemuxer(Fetcher fetcher, String mediaUrl, HlsPlaylist media) throws IOException {
        this.fetcher = fetcher;
        this.mediaUrl = mediaUrl;
        this.media = media;
        // A copy of the playlist's segments that a live refresh appends to, so indices into it
        // stay valid across refreshes.
        this.segments.addAll(media.segments);
        // Rejected before startAt, which indexes into the list.
        if (segments.isEmpty()) throw new IOException("HLS playlist has no segments");
        startAt(liveStart());
    }

    /** Opens {@code url} — a media or a master playlist. {@code maxHeight} caps the variant picked. */
    public static HlsDemuxer open(String url, Fetcher fetcher, int maxHeight) throws IOException {
        HlsPlaylist p = HlsPlaylist.parse(text(fetcher, url), url);
        String mediaUrl = url;
        if (p.isMaster()) {
            // The best variant the cap allows: audio first, then the most bandwidth.
            HlsPlaylist.Variant pick = null;
            for (HlsPlaylist.Variant v : p.variants) {
                if (maxHeight > 0 && v.height() > maxHeight) continue;
                // On equal rank the variant listed first is kept.
                if (pick == null || better(v, pick)) pick = v;
            }
            // Every variant is over the cap: take the one with the least bandwidth.
            if (pick == null) for (HlsPlaylist.Variant v : p.variants) {
                if (pick == null || v.bandwidth() < pick.bandwidth()) pick = v;
            }
            mediaUrl = pick.uri();
            // The variant is parsed against its own URL, so its relative segment URIs resolve
            // against it.
            p = HlsPlaylist.parse(text(fetcher, mediaUrl), mediaUrl);
        }
        return new HlsDemuxer(fetcher, mediaUrl, p);
    }

    /** Whether variant {@code a} beats {@code b}: a stream with audio always wins. */
    private static boolean better(HlsPlaylist.Variant a, HlsPlaylist.Variant b) {
        boolean aa = hasAudio(a), ba = hasAudio(b);
        if (aa != ba) return aa;
        return a.bandwidth() > b.bandwidth();
    }

    private static boolean hasAudio(HlsPlaylist.Variant v) {
        String c = v.codecs().toLowerCase(Locale.ROOT);
        // An empty CODECS attribute counts as having audio.
        return c.isEmpty() || c.contains("mp4a") || c.contains("opus") || c.contains("mp3") || c.contains("ac-3");
    }

    private static String text(Fetcher f, String url) throws IOException {
        return new String(f.get(url, 0, -1), StandardCharsets.UTF_8);
    }

    /** Where a live stream plays: the standard holdback, 3 target durations behind the edge. */
    private int liveStart() {
        if (media.endList) return 0;
        int i = segments.size();
        double back = 0;
        while (i > 0 && back < 3.0 * Math.max(1, media.targetDuration)) back += segments.get(--i).duration();
        return i;
    }

    /** Starts a new run of playback at segment {@code index}. */
    private void startAt(int index) throws IOException {
        // The previous run is closed before the new one opens.
        if (inner != null) inner.close();
        startIndex = index;
        offsetSeconds = 0;
        // For VOD with durations 4, 4, 4 and index 2, the run starts at 8 s.
        for (int i = 0; i < index; i++) offsetSeconds += segments.get(i).duration();
        if (!media.endList) offsetSeconds = 0; // live: the run *is* the timeline
        SegmentSource src = new SegmentSource(index);
        inner = Demuxers.open(new MediaInput(src, 0, 64 * 1024));
    }

    public boolean live() { return !media.endList; }

    @Override public List<Track> tracks() {
        List<Track> t = inner.tracks();
        if (!media.endList) return t;
        // A VOD's duration is known, so report it on every track.
        List<Track> out = new ArrayList<>(t.size());
        // A VOD of 120.5 s on a 90000 timescale reports 10845000, truncated.
        for (Track x : t) out.add(x.withDuration((long) (media.totalDuration() * x.timescale())));
        return out;
    }

    @Override
    public boolean read(Packet p) throws IOException {
        if (!inner.read(p)) return false;
        // Shift the run's timestamps by where it starts on the VOD's timeline, on the timebase of the
        // track each packet belongs to.
        if (offsetSeconds != 0) {
            Track t = trackOf(p.track);
            // Rounded on each track's own timescale: 8 s on 90000 shifts by 720000. A packet whose
            // track isn't found is left unshifted.
            long shift = t == null ? 0 : Math.round(offsetSeconds * t.timescale());
            p.pts += shift;
            p.dts += shift;
        }
        return true;
    }

    private Track trackOf(int id) {
        for (Track t : inner.tracks()) if (t.id() == id) return t;
        return null;
    }

    @Override public long startTrim(Track t) { return inner.startTrim(t); }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!media.endList) return false; // a live stream has no past to go to
        int i = 0;
        double t = 0;
        while (i < segments.size() - 1 && !(t + segments.get(i).duration() > seconds)) t += segments.get(i++).duration();
        startAt(i);
        return true;
    }

    /**
     * The flag stops further fetching and live refreshes.
     */
    @Override public void close() throws IOException { closed = true; if (inner != null) inner.close(); }

    /** Fetches an AES-128 key, once per key URI. */
    private byte[] key(String uri) throws IOException {
        byte[] k = keys.get(uri);
        // Keys are cached per URI for the demuxer's lifetime, and any key that isn't exactly 16
        // bytes is refused.
        if (k == null) { k = fetcher.get(uri, 0, -1); if (k.length != 16) throw new IOException("HLS AES-128 key isn't 16 bytes"); keys.put(uri, k); }
        return k;
    }

    /** Reads a segment, decrypting AES-128 if required, and strips a leading ID3 tag. */
    private byte[] load(HlsPlaylist.Segment s) throws IOException {
        byte[] d = fetcher.get(s.uri(), s.offset(), s.length());
        HlsPlaylist.Key k = s.key();
        if (k != null) {
            if (!k.method().equals("AES-128")) throw new IOException("HLS encryption " + k.method() + " isn't supported");
            byte[] iv = k.iv();
            if (iv == null) { // no IV attribute: it is the segment's sequence number, big-endian
                iv = new byte[16];
                long seq = s.sequence();
                // The sequence number fills the low 8 bytes big-endian and the high 8 stay zero:
                // sequence 5 gives fifteen zero bytes, then 0x05.
                for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (seq >>> (8 * i));
            }
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(k.uri()), "AES"),
                        new IvParameterSpec(iv));
                // doFinal strips the padding; a wrong key or IV usually fails here and becomes an
                // IOException.
                d = c.doFinal(d);
            } catch (GeneralSecurityException e) {
                throw new IOException("Couldn't decrypt an HLS segment: " + e.getMessage(), e);
            }
        }
        // A segment that isn't a transport stream may start with an ID3 tag; drop it from every
        // segment after the run's first, so the data of consecutive segments joins up.
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3' && !looksLikeTs(d)) {
            // ID3 sizes are syncsafe, 7 bits per byte: size bytes 00 00 02 01 give 257, so with no
            // footer 267 bytes are skipped.
            int size = ((d[6] & 0x7F) << 21) | ((d[7] & 0x7F) << 14) | ((d[8] & 0x7F) << 7) | (d[9] & 0x7F);
            int skip = 10 + size + ((d[5] & 0x10) != 0 ? 10 : 0); // footer adds another 10 bytes
            // A tag that covers the whole segment is kept, and a segment not found in the list
            // (index -1) is never stripped.
            if (skip < d.length && segmentIndexOf(s) > startIndex) {
                d = Arrays.copyOfRange(d, skip, d.length);
            }
        }
        return d;
    }

    /** Position of {@code s} among the playlist's segments — only segments after the run's start are
     * stripped, since the demuxers sniff the very first bytes. */
    private int segmentIndexOf(HlsPlaylist.Segment s) {
        return segments.indexOf(s);
    }

    /** A transport-stream segment starts with 0x47 at packet boundaries. */
    private static boolean looksLikeTs(byte[] d) {
        // Sync bytes at 0 and 188, one 188-byte packet apart.
        return d.length > 376 && d[0] == 0x47 && d[188] == 0x47;
    }

    /** Waits for the live playlist to grow, then appends whatever is new. False once the stream ends
     * or it stops growing. */
    private boolean refresh() throws IOException {
        if (media.endList) return false;
        // New segments are told apart by sequence number only, so numbering must carry on across
        // reloads.
        long last = segments.get(segments.size() - 1).sequence();
        // At most 40 reloads, each a half target duration apart but at least 0.5 s: a target of 6
        // waits up to about 120 s.
        for (int tries = 0; tries < 40 && !closed; tries++) {
            HlsPlaylist p = HlsPlaylist.parse(text(fetcher, mediaUrl), mediaUrl);
            boolean added = false;
            for (HlsPlaylist.Segment s : p.segments) if (s.sequence() > last) { segments.add(s); added = true; }
            // Replaced even when nothing was added, so endList and targetDuration follow the
            // latest reload.
            media = p;
            if (added) return true;
            if (p.endList) return false;
            try {
                Thread.sleep((long) (Math.max(0.5, p.targetDuration / 2.0) * 1000));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the IOException, so callers can still see
                // it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("HLS refresh interrupted");
            }
        }
        return false;
    }

    /** Serves the segments, one after another, to the regular demuxers by way of a
     * {@link MediaInput}. Only a bounded part of what's been read is kept for seeking back. */
    private final class SegmentSource implements MediaInput.Source {
        private byte[] buf = new byte[1 << 20];
        /**
         * Stream position of buf[0]; pos is also a stream position, not a buffer index.
         */
        private long bufStart;
        private int bufLen;
        private long pos;
        private int next;
        private String lastInit;
        private boolean done;
        /** How much already-buffered data is held on to when the buffer needs room. */
        private static final int RETAIN = 16 << 20;

        SegmentSource(int from) { this.next = from; }

        private boolean fetchMore() throws IOException {
            if (done || closed) return false;
            if (next >= segments.size() && !refresh()) { done = true; return false; }
            HlsPlaylist.Segment s = segments.get(next++);
            // Init sections are compared by URI only, so one is appended again only when the URI
            // changes.
            if (s.initUri() != null && !s.initUri().equals(lastInit)) { // once per init section
                append(fetcher.get(s.initUri(), s.initOffset(), s.initLength()));
                lastInit = s.initUri();
            }
            append(load(s));
            return true;
        }

        /** Appends a segment, dropping what's been played once the buffer gets big. */
        private void append(byte[] d) {
            if (bufLen + d.length > buf.length) {
                // Below RETAIN the buffer only grows: 1 MiB full plus a 200 KiB segment drops
                // nothing and doubles it to 2 MiB. At 16 MiB full, a 1 MiB segment drops at most 1
                // MiB.
                int keep = Math.min(bufLen, Math.max(0, RETAIN - d.length));
                // pos is clamped into the buffer, so unread bytes are never dropped.
                long minKeepFrom = Math.min(pos, bufStart + bufLen) - bufStart;
                int drop = (int) Math.max(0, Math.min(bufLen - keep, minKeepFrom));
                System.arraycopy(buf, drop, buf, 0, bufLen - drop);
                bufLen -= drop;
                bufStart += drop;
                if (bufLen + d.length > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, bufLen + d.length));
            }
            System.arraycopy(d, 0, buf, bufLen, d.length);
            bufLen += d.length;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            while (pos >= bufStart + bufLen) if (!fetchMore()) return -1;
            int at = (int) (pos - bufStart);
            int n = Math.min(len, bufLen - at);
            System.arraycopy(buf, at, b, off, n);
            pos += n;
            return n;
        }

        @Override public void seek(long offset) throws IOException {
            // Data before bufStart is gone, so only seeks within the retained window or forward
            // work.
            if (offset < bufStart) throw new IOException("Can't step back that far in a live stream");
            // A seek past the stream's end leaves pos there, and the next read returns -1.
            while (offset > bufStart + bufLen && fetchMore()) {}
            pos = offset;
        }

        @Override public boolean canSeek() { return true; }
        /**
         * Unknown length: a live stream can keep growing.
         */
        @Override public long length() { return -1; }
        @Override public void close() {}
    }
}
