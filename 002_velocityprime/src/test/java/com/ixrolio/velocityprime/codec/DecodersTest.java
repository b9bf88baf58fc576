/*
 * Demuxes small test files, decodes their first track, and compares what comes out with known
 * properties of the source. For video, a sink reads YUV samples from the middle of each colour bar
 * into Frame records. For audio, the first channel of every decoded packet is collected into one
 * float array. The audio is then checked for level and pitch, or for length. Each helper opens its
 * demuxer and decoder in try-with-resources and closes both.
 */
package com.ixrolio.velocityprime.codec;

import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each decoder on a tiny file made by ffmpeg, checked against a known property of the source. */
class DecodersTest {
    static final Path MEDIA = Path.of("../testdata/media");

    /** SMPTE 75% bars (white, yellow, cyan, green, magenta, red) as BT.601 Y, U, V. */
    private static final int[][] BARS = {{180, 128, 128}, {162, 44, 142}, {131, 156, 44},
            {112, 72, 58}, {84, 184, 198}, {65, 100, 212}};

    /**
     * bars holds one Y, U, V triple per bar, in the same order as BARS.
     */
    private record Frame(int width, int height, long pts, int[][] bars) {
    }

    private static List<Frame> video(String file) throws Exception {
        List<Frame> frames = new ArrayList<>();
        try (Demuxer d = Demuxers.open(MEDIA.resolve(file))) {
            Track t = d.tracks().get(0);
            // The arguments are the three planes, the luma and chroma offsets and strides, the
            // size, the pts, and two flags. Each bar is sampled at luma row 8 and chroma row 4
            // with x/2, since the chroma planes are half size. x is the middle of the i-th of
            // seven equal columns: for w 64, bar 0 gives 4 and bar 5 gives 50. The seventh column
            // is not sampled.
            VideoFrameSink sink = (y, u, v, yo, co, ys, cs, w, h, pts, full, bt709) -> {
                int[][] bars = new int[BARS.length][];
                for (int i = 0; i < bars.length; i++) {
                    int x = (int) ((i + 0.5) * w / 7);
                    bars[i] = new int[]{y[yo + 8 * ys + x] & 255, u[co + 4 * cs + x / 2] & 255, v[co + 4 * cs + x / 2] & 255};
                }
                frames.add(new Frame(w, h, pts, bars));
            };
            try (VideoDecoder dec = VideoDecoders.create(t, false)) {
                Packet p = new Packet();
                while (d.read(p)) dec.decode(p.data, 0, p.size, p.pts, sink);
                dec.flush(sink);
            }
        }
        return frames;
    }

    /** Decodes the first track to mono float samples (first channel). */
    private static float[] audio(String file, int expectRate) throws Exception {
        try (Demuxer d = Demuxers.open(MEDIA.resolve(file)); AudioDecoder dec = AudioDecoders.create(d.tracks().get(0))) {
            assertEquals(expectRate, dec.sampleRate());
            // The buffer is interleaved and sized for the largest packet the decoder reports,
            // across all channels.
            float[] buf = new float[dec.maxFrames() * dec.channels()];
            float[] all = new float[0];
            Packet p = new Packet();
            while (d.read(p)) {
                // n counts samples per channel, so the first channel is read at every channels-th
                // float.
                int n = dec.decode(p.data, 0, p.size, buf);
                int at = all.length;
                // The result grows by n for each packet.
                all = Arrays.copyOf(all, at + n);
                for (int i = 0; i < n; i++) all[at + i] = buf[i * dec.channels()];
            }
            return all;
        }
    }

    /** The 1 kHz sine ffmpeg makes has amplitude 1/8: RMS 0.088 and 2000 zero crossings a second. */
    private static void assertTone(float[] pcm, int rate) {
        // Measures 0.1 s to 0.4 s, skipping the decoder's start. At 44100 Hz that is samples 4410
        // to 17640, which also keeps pcm[i - 1] in range.
        int from = rate / 10, to = rate * 4 / 10;
        double sum = 0;
        int crossings = 0;
        for (int i = from; i < to; i++) {
            sum += pcm[i] * pcm[i];
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        }
        // An amplitude of 1/8 gives an RMS of 0.125 / √2 ≈ 0.0884.
        double rms = Math.sqrt(sum / (to - from));
        assertEquals(0.0884, rms, 0.006, "level");
        // A sine crosses zero twice per cycle, so crossings per second divided by 2 gives the
        // frequency: 2000 crossings a second reads as 1000 Hz, within 15.
        assertEquals(1000, crossings / 2.0 / ((to - from) / (double) rate), 15, "frequency");
    }

    @Test
    void h264DecodesCavlcCabacAnd8x8StreamsToTheBars() throws Exception {
        for (String file : List.of("bars_baseline.mp4", "bars_main.mp4", "bars_high.mp4", "bars_high_cavlc.mp4")) {
            List<Frame> frames = video(file);
            // Each file has three frames, and every bar's Y, U and V must be within 4 of the
            // table.
            assertEquals(3, frames.size(), file);
            for (Frame f : frames) {
                assertEquals(64, f.width());
                for (int i = 0; i < BARS.length; i++) {
                    for (int c = 0; c < 3; c++) {
                        assertEquals(BARS[i][c], f.bars()[i][c], 4, file + " bar " + i);
                    }
                }
            }
        }
    }

    @Test
    void aacDecodesTheTone() throws Exception {
        assertTone(audio("tone.m4a", 44100), 44100);
    }

    @Test
    void mp3DecodesTheTone() throws Exception {
        assertTone(audio("tone.mp3", 44100), 44100);
    }

    @Test
    void vorbisDecodesTheTone() throws Exception {
        assertTone(audio("tone.ogg", 44100), 44100);
    }

    @Test
    void opusGivesHalfASecondAt48kHzFromOggAndWebm() throws Exception {
        for (String file : List.of("tone_opus.ogg", "tone_opus.webm")) {
            float[] pcm = audio(file, 48000);
            // Half a second at 48 kHz is 24000 samples. A margin of 960, one 20 ms frame, allows
            // for the padding and the negative start.
            assertTrue(Math.abs(pcm.length - 24000) <= 960, file + ": " + pcm.length);
        }
    }
}
