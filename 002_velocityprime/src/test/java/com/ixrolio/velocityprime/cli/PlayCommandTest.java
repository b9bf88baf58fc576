/*
 * Checks the play command and the player behind it, both through Cli.run, as a user would call it,
 * and by driving a VelocityPlayer and PlayerWindow directly. The headless runs are judged by the
 * summary Cli writes to stderr, chiefly its "frames N, dropped M" count. The catalogue that
 * Cli.startStandIn starts must be running before any test, because the first test plays a video by
 * ID rather than by file. The two window tests need a real display and are skipped without one.
 * They feed keys and clicks in on the Swing event thread and read the results back from the
 * player.
 */
package com.ixrolio.velocityprime.cli;

import com.ixrolio.velocityprime.Velocity;
import com.ixrolio.velocityprime.player.PixelFormat;
import com.ixrolio.velocityprime.player.PlayerOptions;
import com.ixrolio.velocityprime.player.PlayerState;
import com.ixrolio.velocityprime.player.SilentAudioSink;
import com.ixrolio.velocityprime.player.VelocityPlayer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class PlayCommandTest {
    /**
     * Resolved against the working directory. Its length sets the counts asserted below: 20 frames
     * for a whole play, 10 from the one-second mark.
     */
    private static final String CLIP = "../testdata/media/yt_muxed.mp4"; // 2 s, 10 fps, H.264 and AAC

    @BeforeAll
    static void standIn() throws Exception {
        // Runs once for the class, before any test, so that bare IDs resolve.
        Cli.startStandIn();
    }

    /**
     * Builds the play, --headless, -q arguments and appends the caller's own. For example,
     * headless(CLIP, "--start", "1") runs play --headless -q CLIP --start 1.
     */
    private static String headless(String... extra) throws Exception {
        String[] args = new String[extra.length + 3];
        args[0] = "play";
        args[1] = "--headless";
        args[2] = "-q";
        System.arraycopy(extra, 0, args, 3, extra.length);
        Cli.Result r = Cli.run(args);
        // A failed run reports its stderr as the assertion message.
        assertEquals(0, r.code(), r.err());
        // Returns stderr, since that is where the title line and the frame summary appear.
        return r.err();
    }

    @Test
    void headlessPlayShowsEveryFrameOfAStandInVideo() throws Exception {
        String err = headless("aqz-KE-bpKQ");
        // The title and the clip length in brackets come from resolving the ID, not from the file.
        assertTrue(err.contains("Playing: Test Card and Tone  [0:02]"), err);
        assertTrue(err.contains("frames 20, dropped 0"), err);
    }

    @Test
    void playFlagsShapeWhatIsShown() throws Exception {
        // Starting at 1 s leaves the last half of the clip: 10 of the 20 frames.
        assertTrue(headless(CLIP, "--start", "1").contains("frames 10,"));
        // Paused for one second, only the first frame is shown.
        assertTrue(headless(CLIP, "--paused", "--for", "1").contains("frames 1,"));
        // With video off, no frame is shown.
        assertTrue(headless(CLIP, "--no-video").contains("frames 0,"));
        assertTrue(headless(CLIP, "--no-audio", "--no-hwaccel").contains("frames 20,"));
        // Timed around the whole run, start-up included, so finishing under 1.9 s is only possible
        // if the 2 s clip really played faster.
        long t0 = System.nanoTime();
        assertTrue(headless(CLIP, "--speed", "2").contains("frames 20,"));
        assertTrue(System.nanoTime() - t0 < 1_900_000_000L, "2 s at double speed");
        String looped = headless(CLIP, "--loop", "--for", "3");
        // The regex pulls N out of "frames N,". Looping for 3 s must show more than one full pass
        // of 20 frames.
        assertTrue(Integer.parseInt(looped.replaceAll("(?s).*frames (\\d+),.*", "$1")) > 20, looped);
    }

    @Test
    void stopAndReloadKeepEveryFrameInThePool() throws Exception {
        try (Velocity velocity = Velocity.create();
             VelocityPlayer player = velocity.player(PlayerOptions.builder().frameQueue(1)
                     .audioSink(SilentAudioSink::new).build())) {
            // Eleven frames in this pool: each stop with a frame shown that nobody fetched must
            // give it back, or playback starves within a dozen reloads.
            for (int i = 0; i < 13; i++) {
                // frameVersion is read before each load, so the wait below counts only frames from
                // this reload.
                long before = player.frameVersion();
                player.load(CLIP, 0).join();
                long until = System.nanoTime() + 3_000_000_000L;
                while (player.frameVersion() < before + 3 && System.nanoTime() < until) Thread.sleep(10);
                assertTrue(player.frameVersion() >= before + 3, "frames shown after reload " + i);
                player.stop();
            }
        }
    }

    @Test
    void playsPlainHttpUrlsAndHlsPlaylistsFromThisMachine() throws Exception {
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request path is mapped onto the media folder, so /hls/index.m3u8 reads
            // ../testdata/media/hls/index.m3u8. Try-with-resources closes the exchange after each
            // reply.
            try (ex) {
                byte[] body = Files.readAllBytes(Path.of("../testdata/media" + ex.getRequestURI().getPath()));
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both sources must give all 20 frames, the same as playing the local file.
            assertTrue(headless(base + "/yt_muxed.mp4").contains("frames 20,"));
            assertTrue(headless(base + "/hls/index.m3u8").contains("frames 20,"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void windowShowsThePictureAndClosesAtTheEnd() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Run on another thread because Cli.run only returns once the window closes at the end of
        // the clip.
        CompletableFuture<Cli.Result> playing = CompletableFuture.supplyAsync(() -> {
            try {
                return Cli.run("play", CLIP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Gives the window time to open and show frames before the screen is captured.
        Thread.sleep(1200);
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Captures a 400 by 300 area centred on the usable screen, where the window is expected to
        // appear.
        BufferedImage shot = new Robot().createScreenCapture(new Rectangle(screen.width / 2 - 200, screen.height / 2 - 150, 400, 300));
        int lit = 0;
        // Samples every tenth pixel in both directions: 40 by 30, or 1200 samples. A sample counts
        // as lit when its red, green and blue add up to more than 120.
        for (int y = 0; y < shot.getHeight(); y += 10) {
            for (int x = 0; x < shot.getWidth(); x += 10) {
                int rgb = shot.getRGB(x, y);
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) > 120) lit++;
            }
        }
        assertTrue(lit > 600, "the test card fills the window: " + lit + " of 1200 samples lit");
        // The clip lasts 2 s, so a join that takes longer than 15 s means the window never closed
        // on its own.
        Cli.Result r = assertTimeoutPreemptively(Duration.ofSeconds(15), playing::join);
        assertEquals(0, r.code(), r.err());
    }

    @Test
    void windowKeysAndClicksDriveThePlayer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Looping keeps the player from reaching the end while the keys are sent, and the silent
        // sink needs no sound device.
        try (Velocity velocity = Velocity.create();
             VelocityPlayer player = velocity.player(PlayerOptions.builder().pixelFormat(PixelFormat.BGR24)
                     .heapFrames(true).loop(true).audioSink(SilentAudioSink::new).build())) {
            player.load(CLIP, 0).join();
            PlayerWindow window = new PlayerWindow(player, "test");
            // The window listens to the player, so the state changes caused by its own keys reach
            // it as well.
            player.addListener(window);
            window.open();
            Thread.sleep(500);
            // Pausing first keeps the position still, so the seek checks below read a settled
            // value.
            key(window, KeyEvent.VK_SPACE);
            assertEquals(PlayerState.PAUSED, player.state());
            key(window, KeyEvent.VK_UP);
            assertEquals(1.1, player.volume(), 1e-9);
            key(window, KeyEvent.VK_PERIOD);
            assertEquals(1.25, player.speed(), 1e-9);
            // Key 5 lands at 1.0 s, half of the 2 s clip. The sleep lets the seek finish before
            // the position is read, within 0.15 s.
            key(window, KeyEvent.VK_5);
            Thread.sleep(300);
            assertEquals(1.0, player.position(), 0.15);
            // From 1.0 s, the left arrow lands at the start, 0.0 s.
            key(window, KeyEvent.VK_LEFT);
            Thread.sleep(300);
            assertEquals(0.0, player.position(), 0.15);
            key(window, KeyEvent.VK_S);
            // The top-level frame is taken now so it can be compared with the screen's full-screen
            // window after F.
            Window frame = SwingUtilities.getWindowAncestor(window);
            key(window, KeyEvent.VK_F);
            // An empty task queued and waited for lets every pending event-thread task finish
            // before the screen device is asked.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(frame, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
            // A click three quarters of the way across, 10 px above the bottom edge, seeks to 1.5
            // s: three quarters of 2 s.
            click(window, window.getWidth() * 3 / 4, window.getHeight() - 10);
            Thread.sleep(300);
            assertEquals(1.5, player.position(), 0.15);
            // A click in the middle resumes the player, which was paused since the space key.
            click(window, window.getWidth() / 2, window.getHeight() / 2);
            assertEquals(PlayerState.PLAYING, player.state());
            key(window, KeyEvent.VK_Q);
            assertTimeoutPreemptively(Duration.ofSeconds(5), window::awaitClose);
        }
    }

    /**
     * invokeAndWait runs the dispatch on the event thread and returns only after the window's
     * handler has run, so the player can be checked straight after.
     */
    private static void key(PlayerWindow w, int code) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new KeyEvent(w, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * Sends one left-button MOUSE_CLICKED at the given window coordinates, synchronously like key.
     */
    private static void click(PlayerWindow w, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }
}
