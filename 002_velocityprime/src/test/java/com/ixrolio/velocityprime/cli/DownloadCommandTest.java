package com.ixrolio.velocityprime.cli;

import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.mux.Remuxer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static com.ixrolio.velocityprime.model.Codec.AAC;
import static com.ixrolio.velocityprime.model.Codec.FLAC;
import static com.ixrolio.velocityprime.model.Codec.H264;
import static com.ixrolio.velocityprime.model.Codec.OPUS;
import static com.ixrolio.velocityprime.model.Codec.PCM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Downloads from the stand-in, each read back through the project's own demuxers. */
class DownloadCommandTest {
    private static final String ID = "aqz-KE-bpKQ";

    @BeforeAll
    static void standIn() throws Exception {
        Cli.startStandIn();
    }

    private static Path download(Path dir, String... extra) throws Exception {
        String[] args = Stream.concat(Stream.of("download", ID, "-q", "-o", dir.toString()), Stream.of(extra))
                .toArray(String[]::new);
        Cli.Result r = Cli.run(args);
        assertEquals(0, r.code(), r.err());
        return Path.of(r.out().strip());
    }

    /**
     * Asserts the file's tracks, and that each presents about {@code seconds}: from its first
     * packet at or after zero (edit lists shift pre-roll below zero) to its last packet's end.
     */
    private static void assertTracks(Path file, double seconds, Codec... codecs) throws Exception {
        try (Demuxer d = Demuxers.open(file)) {
            List<Track> tracks = d.tracks();
            assertEquals(List.of(codecs), tracks.stream().map(Track::codec).toList(), file.toString());
            Map<Integer, long[]> span = new HashMap<>();
            Packet p = new Packet();
            while (d.read(p)) {
                long[] s = span.computeIfAbsent(p.track, k -> new long[]{Long.MAX_VALUE, Long.MIN_VALUE});
                s[0] = Math.min(s[0], Math.max(0, p.pts));
                s[1] = Math.max(s[1], p.pts + p.duration);
            }
            for (Track t : tracks) {
                long[] s = span.get(t.id());
                assertEquals(seconds, (s[1] - s[0]) / (double) t.timescale(), 0.25, file + " " + t.codec());
            }
        }
    }

    /** The first track's presented length, read as a player does from its edit list. */
    private static double editedSeconds(Path file) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
        String text = new String(b.array(), StandardCharsets.ISO_8859_1);
        int mvhd = text.indexOf("mvhd"), elst = text.indexOf("elst");
        long timescale = b.getInt(mvhd + (b.get(mvhd + 4) == 1 ? 24 : 16));
        long segment = b.get(elst + 4) == 1 ? b.getLong(elst + 12) : b.getInt(elst + 12);
        return segment / (double) timescale;
    }

    @Test
    void downloadSavesVideoAndAudioWithMetadata(@TempDir Path dir) throws Exception {
        Path file = download(dir);
        assertEquals("Test Card and Tone [aqz-KE-bpKQ].mp4", file.getFileName().toString());
        assertTracks(file, 2.0, H264, AAC);
        assertEquals(2.0, editedSeconds(file), 0.05, "the B-frame video's edit list");
        assertTrue(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Stand-in Studio"));
    }

    @Test
    void everyFormatGoesThroughItsWriter(@TempDir Path dir) throws Exception {
        Map<String, Codec[]> formats = Map.of(
                "mkv", new Codec[]{H264, OPUS},      // Remuxer to Matroska
                "mov", new Codec[]{H264, AAC},       // Remuxer to MP4/QuickTime
                "webm", new Codec[]{OPUS},           // Matroska; no VP9 video here
                "m4a", new Codec[]{AAC},
                "aac", new Codec[]{AAC},             // AdtsWriter
                "opus", new Codec[]{OPUS},           // OggOpusWriter
                "flac", new Codec[]{FLAC},           // AudioExport
                "wav", new Codec[]{PCM});
        for (var f : formats.entrySet()) {
            Path file = download(dir, "--format", f.getKey());
            assertTrue(file.toString().endsWith("." + f.getKey()), file.toString());
            assertTracks(file, 2.0, f.getValue());
        }
    }

    @Test
    void clipKeepsOnlyTheAskedSpan(@TempDir Path dir) throws Exception {
        assertTracks(download(dir, "--clip", "0.5-1.5"), 1.0, H264, AAC);
        assertTracks(download(dir, "--clip", "0.5-1.5", "--format", "flac"), 1.0, FLAC);
    }

    @Test
    void clipOfAnUnindexedInputStartsAtItsLastKeyframeBeforeTheStart(@TempDir Path dir) throws Exception {
        // keys.flv has no seek index and a keyframe every 0.5 s, so 1.2-1.6 keeps the video from 1.0.
        Path out = dir.resolve("keys.mkv");
        try (Demuxer d = Demuxers.open(Path.of("../testdata/media/keys.flv"))) {
            Remuxer.run(new Remuxer.Job(List.of(d), out, "mkv", null, true, true, 1.2, 1.6, null, null));
        }
        assertTracks(out, 0.6, H264);
    }

    @Test
    void nameCaptionsOverwriteAndMetadataOptions(@TempDir Path dir) throws Exception {
        Path named = dir.resolve("card.mp4");
        Files.writeString(named, "not yet");
        assertEquals(named, download(dir, "--name", "card.{ext}", "--captions", "en"));
        assertEquals("not yet", Files.readString(named));
        assertTrue(Files.readString(dir.resolve("card.en.srt")).contains("Here is the test card."));
        download(dir, "--name", "card.{ext}", "--overwrite", "--no-metadata");
        assertTracks(named, 2.0, H264, AAC);
        assertFalse(new String(Files.readAllBytes(named), StandardCharsets.ISO_8859_1).contains("Stand-in Studio"));
    }

    @Test
    void playlistDownloadsAsABatch(@TempDir Path dir) throws Exception {
        Cli.Result r = Cli.run("download", "PLstandin-test-cards", "-q", "-o", dir.toString());
        assertEquals(0, r.code(), r.err());
        assertEquals(4, r.out().lines().count());
        for (String line : r.out().lines().toList()) assertTracks(Path.of(line), 2.0,
                line.contains("Tone0000001") ? new Codec[]{AAC} : new Codec[]{H264, line.contains("Card0000002") ? OPUS : AAC});
    }
}
