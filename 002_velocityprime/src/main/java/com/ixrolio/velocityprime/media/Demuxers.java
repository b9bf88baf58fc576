package com.ixrolio.velocityprime.media;

import com.ixrolio.velocityprime.demux.avi.AviDemuxer;
import com.ixrolio.velocityprime.demux.flac.FlacDemuxer;
import com.ixrolio.velocityprime.demux.flv.FlvDemuxer;
import com.ixrolio.velocityprime.demux.hls.HlsDemuxer;
import com.ixrolio.velocityprime.demux.mp3.AdtsDemuxer;
import com.ixrolio.velocityprime.demux.mp3.Mp3Demuxer;
import com.ixrolio.velocityprime.demux.mp4.Mp4Demuxer;
import com.ixrolio.velocityprime.demux.ogg.OggDemuxer;
import com.ixrolio.velocityprime.demux.ts.TsDemuxer;
import com.ixrolio.velocityprime.demux.wav.AiffDemuxer;
import com.ixrolio.velocityprime.demux.wav.WavDemuxer;
import com.ixrolio.velocityprime.demux.webm.WebmDemuxer;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.ixrolio.velocityprime.net.Http;
import com.ixrolio.velocityprime.net.MediaStream;
import com.ixrolio.velocityprime.net.PrefetchSource;
import com.ixrolio.velocityprime.net.StreamSource;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

/** Picks the right demuxer by magic bytes. */
public final class Demuxers {
    private Demuxers() {
    }

    /**
     * If no demuxer can be built, the input is closed here. On success the demuxer owns it and
     * closes it.
     */
    public static Demuxer open(Path file) throws IOException {
        MediaInput in = MediaInput.of(file);
        try {
            return open(in);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Opens a media URL. An HLS playlist goes to {@link HlsDemuxer}, a
     * {@code file:} URI opens through the local path, and anything else is
     * streamed through {@link Http} with read-ahead.
     */
    public static Demuxer openUrl(String url, Http http, int maxHeight) throws IOException {
        if (isPlaylist(url)) {
            return HlsDemuxer.open(url, HlsDemuxer.Fetcher.of(http), maxHeight);
        }
        if (url.startsWith("file:")) {
            return open(Path.of(URI.create(url)));
        }
        MediaFormat fmt = StreamSource.plainUrl(url);
        MediaStream ms = new MediaStream(http, StreamSource.fixed(fmt), 0, null);
        try {
            // Read-ahead straight off the network stream.
            return open(new MediaInput(new PrefetchSource(ms, 8 << 20), 0, 64 << 10));
        } catch (IOException | RuntimeException e) {
            // Only closed on failure. On success the demuxer owns the stream.
            ms.close();
            throw e;
        }
    }

    public static boolean isPlaylist(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        // The query string is dropped first, so "a.m3u8?x=1" still counts as a playlist.
        int q = u.indexOf('?');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        return u.endsWith(".m3u8") || u.endsWith(".m3u");
    }

    /** Picks a demuxer by the stream's magic bytes; falls back to MP4. */
    public static Demuxer open(MediaInput in) throws IOException {
        // Reads up to 12 bytes and seeks back, so each demuxer starts at the original position.
        // Fewer bytes are read when the stream ends early.
        long start = in.position();
        byte[] h = new byte[12];
        int got = 0;
        while (got < h.length) {
            int r = in.read(h, got, h.length - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        in.seek(start);
        // Skip a leading ID3v2 tag before sniffing the magic behind it.
        long after = start;
        if (got >= 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            // The ID3v2 size is syncsafe, 7 bits per byte. For example, 00 00 02 01 gives 2<<7 | 1
            // = 257. The footer flag in byte 5 adds 10 more bytes.
            long tagLen = ((h[6] & 0x7FL) << 21) | ((h[7] & 0x7FL) << 14) | ((h[8] & 0x7FL) << 7) | (h[9] & 0x7FL);
            after = start + 10 + tagLen + ((h[5] & 0x10) != 0 ? 10 : 0);
            in.seek(after);
            got = 0;
            while (got < h.length) {
                int r = in.read(h, got, h.length - got);
                if (r < 0) {
                    break;
                }
                got += r;
            }
            // A seekable input goes back to start, so the demuxer receives the tag and skips it
            // itself. A stream that can't seek has read through the tag and can't go back, so its
            // demuxer starts after the tag.
            in.seek(in.canSeek() ? start : after);
        }
        // The order of these checks matters. Tighter magic comes first, the loose ADTS/MP3 sync
        // checks come late, and MP4 is the fallback.
        if (got >= 4 && (h[0] & 0xFF) == 0x1A && (h[1] & 0xFF) == 0x45
                && (h[2] & 0xFF) == 0xDF && (h[3] & 0xFF) == 0xA3) {
            return new WebmDemuxer(in);
        }
        if (got >= 4 && h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C') {
            return new FlacDemuxer(in);
        }
        if (got >= 9 && h[0] == 'F' && h[1] == 'L' && h[2] == 'V' && h[3] == 1) {
            return new FlvDemuxer(in);
        }
        if (got >= 4 && tag(h, 0, "OggS")) {
            return new OggDemuxer(in);
        }
        if ((got >= 1 && h[0] == 'G') || (got >= 5 && h[4] == 'G')) { // 0x47 at byte 0 — or 4 for BDAV
            // A lone 'G' is weak evidence. If the TS demuxer rejects the stream, the position is
            // reset and sniffing continues.
            try {
                return new TsDemuxer(in);
            } catch (IOException notTs) {
                in.seek(start);
            }
        }
        if (got >= 12 && tag(h, 0, "RIFF") && tag(h, 8, "AVI ")) {
            return new AviDemuxer(in);
        }
        if (got >= 12 && (tag(h, 0, "RIFF") || tag(h, 0, "RF64") || tag(h, 0, "BW64")) && tag(h, 8, "WAVE")) {
            return new WavDemuxer(in);
        }
        if (got >= 12 && tag(h, 0, "FORM") && (tag(h, 8, "AIFF") || tag(h, 8, "AIFC"))) {
            return new AiffDemuxer(in);
        }
        // ADTS: 0xFFFx with the layer bits clear.
        if (got >= 4 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xF6) == 0xF0) {
            return new AdtsDemuxer(in);
        }
        // Any other MPEG audio frame sync with non-zero layer bits.
        if (got >= 4 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0
                && (h[1] & 0x06) != 0) {
            return new Mp3Demuxer(in);
        }
        if (after > start) { // ID3-tagged but otherwise unrecognized — treat as MP3
            return new Mp3Demuxer(in);
        }
        return new Mp4Demuxer(in);
    }

    private static boolean tag(byte[] h, int at, String t) {
        for (int i = 0; i < 4; i++) {
            // Compares bytes against chars directly, so only ASCII tags match.
            if (h[at + i] != t.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
