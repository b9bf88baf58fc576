/*
 * Opens each sample file under ../testdata/media with Demuxers.open and checks what the demuxer
 * reports: the codec of each track in order, each track's duration, and how many packets read
 * returns. Other tests check timestamps for a dropped AVI frame and for padding at the end of an
 * Opus stream, a truncated FLV read from a byte array, and a FLAC placed behind a large ID3 tag
 * and read from a stream that can't seek. Each Demuxer is closed by try-with-resources, and one
 * Packet is reused and refilled by every read call.
 */
package com.ixrolio.velocityprime.media;

import com.ixrolio.velocityprime.model.Codec;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.ixrolio.velocityprime.model.Codec.AAC;
import static com.ixrolio.velocityprime.model.Codec.FLAC;
import static com.ixrolio.velocityprime.model.Codec.H264;
import static com.ixrolio.velocityprime.model.Codec.MP3;
import static com.ixrolio.velocityprime.model.Codec.OPUS;
import static com.ixrolio.velocityprime.model.Codec.PCM;
import static com.ixrolio.velocityprime.model.Codec.VORBIS;
import static com.ixrolio.velocityprime.model.Codec.VP9;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemuxersTest {

    /**
     * Expected result for one file: codecs in track order, the duration every track must report,
     * and the total packet count over all tracks.
     */
    private record Case(String file, List<Codec> codecs, double seconds, int packets) {
    }

    /** Every container Demuxers reads, with what ffmpeg put in each file. */
    private static final List<Case> CASES = List.of(
            new Case("yt_muxed.mp4", List.of(H264, AAC), 2.0, 108),
            new Case("clip.mkv", List.of(H264, AAC), 1.0, 55),
            new Case("bars_vp9.webm", List.of(VP9), 0.5, 5),
            new Case("tone.ogg", List.of(VORBIS), 0.5, 23),
            new Case("tone_opus.ogg", List.of(OPUS), 0.5, 26),
            new Case("tone_flac.ogg", List.of(FLAC), 0.5, 6),
            new Case("tone.flac", List.of(FLAC), 0.5, 5),
            new Case("tone.mp3", List.of(MP3), 0.5, 21),
            new Case("tone.aac", List.of(AAC), 0.5, 23),
            new Case("tone.wav", List.of(PCM), 0.5, 3),
            new Case("tone.aiff", List.of(PCM), 0.5, 3),
            new Case("clip.avi", List.of(H264, MP3), 1.0, 50),
            new Case("clip.flv", List.of(H264, AAC), 0.9, 55),
            new Case("clip.ts", List.of(H264, AAC), 0.9, 55));

    @Test
    void everyContainerGivesItsTracksDurationAndPackets() throws Exception {
        for (Case c : CASES) {
            try (Demuxer d = Demuxers.open(Path.of("../testdata/media", c.file()))) {
                assertEquals(c.codecs(), d.tracks().stream().map(Track::codec).toList(), c.file());
                for (Track t : d.tracks()) {
                    // The 0.11 s tolerance allows a duration such as 0.96 s to match the expected
                    // 0.9 s.
                    assertEquals(c.seconds(), t.durationSeconds(), 0.11, c.file() + " " + t.codec());
                }
                Packet p = new Packet();
                int n = 0;
                while (d.read(p)) {
                    // Copied to a local variable because the lambda below can only capture an
                    // effectively final value.
                    int track = p.track;
                    assertTrue(d.tracks().stream().anyMatch(t -> t.id() == track), c.file());
                    n++;
                }
                // The count covers every track together, for example 108 packets across the H264
                // and AAC tracks of yt_muxed.mp4.
                assertEquals(c.packets(), n, c.file());
            }
        }
    }

    /** Timestamps as ffmpeg reads the same files. */
    @Test
    void droppedFramesAndEndPaddingKeepTheirTimes() throws Exception {
        // clip.avi's second video chunk is empty, a dropped frame: the next frame is at 0.2 s.
        try (Demuxer d = Demuxers.open(Path.of("../testdata/media/clip.avi"))) {
            Packet p = new Packet();
            int frames = 0;
            while (frames < 2 && d.read(p)) if (p.track == 0) frames++;
            // When the loop stops, p still holds the second packet from track 0, so its pts is the
            // time of the frame that follows the empty chunk.
            assertEquals(2, p.pts);
        }
        // tone_opus.ogg's only audio page ends the stream, its last frame padded out by 648 samples.
        try (Demuxer d = Demuxers.open(Path.of("../testdata/media/tone_opus.ogg"))) {
            Packet p = new Packet();
            d.read(p);
            // The first Opus packet starts before zero.
            assertEquals(-312, p.pts);
            while (d.read(p)) ;
            // 648 samples at 48,000 Hz is 648 × 1e9 / 48,000 = 13,500,000 ns, checked once reading
            // has ended.
            assertEquals(648 * 1_000_000_000L / 48_000, p.discardNs);
        }
    }

    @Test
    void aRecordingCutShortEndsWithItsLastWholePacket() throws Exception {
        byte[] flv = Files.readAllBytes(Path.of("../testdata/media/clip.flv"));
        // Cutting 300 bytes from the end leaves the last packets incomplete, so only 51 of the 55
        // whole packets are expected.
        try (Demuxer d = Demuxers.open(MediaInput.of(Arrays.copyOf(flv, flv.length - 300)))) {
            Packet p = new Packet();
            int n = 0;
            while (d.read(p)) n++;
            assertEquals(51, n);
        }
    }

    /** A stream that can't seek, fronted by a tag longer than the read buffer, as cover art makes. */
    @Test
    void aForwardOnlyStreamOpensPastALargeTag() throws Exception {
        byte[] flac = Files.readAllBytes(Path.of("../testdata/media/tone.flac"));
        int art = 100_000;
        byte[] in = new byte[10 + art + flac.length];
        // ID3v2.4 header: "ID3", version 4, revision 0, flags 0, then the size in four 7-bit
        // bytes; 100,000 = 6·16384 + 13·128 + 32 gives the bytes 0, 6, 13, 32.
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0, 0, (byte) ((art >> 14) & 0x7F), (byte) ((art >> 7) & 0x7F), (byte) (art & 0x7F)}, 0, in, 0, 10);
        System.arraycopy(flac, 0, in, 10 + art, flac.length);
        // Passing a ByteArrayInputStream forces the demuxer to read forward through all 100,000
        // tag bytes to reach the FLAC data.
        try (Demuxer d = Demuxers.open(MediaInput.of(new ByteArrayInputStream(in), 0, in.length))) {
            assertEquals(List.of(FLAC), d.tracks().stream().map(Track::codec).toList());
            Packet p = new Packet();
            int n = 0;
            while (d.read(p)) n++;
            // The count matches the 5 packets that tone.flac gives when read without the tag.
            assertEquals(5, n);
        }
    }
}
