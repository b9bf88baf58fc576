package com.ixrolio.velocityprime.player;

import com.ixrolio.velocityprime.demux.hls.HlsDemuxer;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.net.Http;
import com.ixrolio.velocityprime.net.MediaStream;
import com.ixrolio.velocityprime.net.PrefetchSource;
import com.ixrolio.velocityprime.net.StreamSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where a player reads from: a file on the disk, an HLS playlist, or a
 * progressive stream.
 */
public interface MediaSource {

    /**
     * Open the video.
     */
    Demuxer open() throws IOException;

    /**
     * What to report for this video: a file name for a file, the given label
     * for anything fetched.
     */
    String describe();

    /**
     * Whether this source is a network stream.
     */
    default boolean network() {
        return false;
    }

    /**
     * Amount buffered ahead - the least across every reader the source has
     * open - or -1 when the source does not buffer ahead.
     */
    default long bufferedAhead() {
        return -1;
    }

    /**
     * The full length of the media, in bytes, when known; -1 otherwise.
     */
    default long length() {
        return -1;
    }

    /**
     * A local file. A path that is not a regular file fails here.
     */
    static MediaSource file(Path path) {
        // Checked eagerly, so a bad path fails when the source is built rather than on each
        // open().
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Not a file: " + path);
        }
        return new MediaSource() {
            @Override
            public Demuxer open() throws IOException {
                return Demuxers.open(path);
            }

            @Override
            public String describe() {
                return path.getFileName().toString();
            }
        };
    }

    /**
     * An HLS playlist, with renditions limited to {@code maxHeight}.
     */
    static MediaSource hls(Http http, String url, int maxHeight, String label) {
        return new MediaSource() {
            @Override
            public Demuxer open() throws IOException {
                // Every open() builds a new demuxer from the URL; nothing is cached between calls.
                return HlsDemuxer.open(url, HlsDemuxer.Fetcher.of(http), maxHeight);
            }

            @Override
            public String describe() {
                return label;
            }

            @Override
            public boolean network() {
                return true;
            }
        };
    }

    /**
     * A progressive stream read through a prefetching buffer per opened
     * demuxer.
     */
    static MediaSource stream(Http http, StreamSource source, String label) {
        // Several readers may be open at once; track every live one.
        Set<PrefetchSource> open = ConcurrentHashMap.newKeySet();
        return new MediaSource() {
            @Override
            public Demuxer open() throws IOException {
                // Each open gets its own stream from offset 0 and its own prefetch buffer, so
                // readers never share a position.
                var ms = new MediaStream(http, source, 0, null);
                // Prunes readers closed since the last call, so the set does not grow as the
                // source is reopened.
                open.removeIf(PrefetchSource::isClosed);
                // 8 << 20 is 8 MiB of prefetch per reader.
                var prefetch = new PrefetchSource(ms, 8 << 20);
                // Only track the reader once the demuxer opened; otherwise
                // release it.
                try {
                    var d = Demuxers.open(new MediaInput(prefetch, 0, 64 * 1024));
                    open.add(prefetch);
                    return d;
                } catch (IOException | RuntimeException e) {
                    prefetch.close();
                    throw e;
                }
            }

            @Override
            public long bufferedAhead() {
                // With no live reader this stays -1, the same answer as a source that does not
                // buffer at all.
                long min = -1;
                for (var p : open) {
                    if (p.isClosed()) {
                        // Removing while iterating is allowed: a concurrent key set's iterator
                        // never throws ConcurrentModificationException.
                        open.remove(p);
                        continue;
                    }
                    var a = p.bufferedAhead();
                    min = min < 0 ? a : Math.min(min, a);
                }
                return min;
            }

            @Override
            public long length() {
                // Any open reader that knows the total reports it.
                for (var p : open) {
                    var n = p.length();
                    // Zero and -1 are both treated as unknown; the first positive length wins.
                    if (n > 0) {
                        return n;
                    }
                }
                return -1;
            }

            @Override
            public String describe() {
                return label;
            }

            @Override
            public boolean network() {
                return true;
            }
        };
    }
}
