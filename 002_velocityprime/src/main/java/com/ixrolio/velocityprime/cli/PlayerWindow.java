/*
 * Shows decoded video in a Swing window and turns keys and mouse clicks into calls on the player.
 * Frames arrive through onFrame, are copied into the back image and swapped with the front under
 * imageLock. Meanwhile paintComponent, on the event thread, scales the front image and draws the
 * bar, flash message and optional stats over it. Repaints from frames, state changes, input and a
 * 250 ms ticker all pass through requestRepaint, which keeps at most one pending. The closed latch
 * opens when the frame is disposed, which ends the ticker and releases awaitClose.
 */
package com.ixrolio.velocityprime.cli;

import com.ixrolio.velocityprime.player.PlayerListener;
import com.ixrolio.velocityprime.player.PlayerState;
import com.ixrolio.velocityprime.player.PlayerStats;
import com.ixrolio.velocityprime.player.VelocityPlayer;
import com.ixrolio.velocityprime.player.VideoFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Decoded video to a software-scaled Swing window, plus a keyboard and mouse
 * driven overlay.
 *
 * <p>Two buffers are swapped rather than reallocated: the decoder fills the
 * back buffer, the EDT paints the front buffer, both under one lock.
 */
final class PlayerWindow extends JComponent implements PlayerListener {

    private static final long serialVersionUID = 1L;

    private final transient VelocityPlayer player;
    private final JFrame frame;
    /**
     * Counted down once by windowClosed; both the ticker loop and awaitClose wait on it.
     */
    private final transient CountDownLatch closed = new CountDownLatch(1);

    /**
     * Guards front and back: onFrame writes and swaps them while paintComponent reads front, so a
     * frame is never painted half copied.
     */
    private final Object imageLock = new Object();
    private transient BufferedImage front;
    private transient BufferedImage back;

    private volatile boolean showStats;
    private volatile String message;
    /**
     * Wall-clock milliseconds after which the flash message stops being drawn; flash() sets it
     * 1200 ms ahead.
     */
    private volatile long messageUntil;

    /** Coalesces the flood of decoder frame callbacks into at most one paint per EDT turn. */
    private volatile boolean repaintPending;

    /**
     * Builds the frame around this component at 1280x720 and wires up input; nothing is shown
     * until open().
     */
    PlayerWindow(VelocityPlayer player, String title) {
        this.player = player;

        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(1280, 720));
        // Focusable so the key listener receives presses; focus is requested again after showing
        // and after fullscreen changes.
        setFocusable(true);

        frame = new JFrame(title + " - Velocity");
        // Disposing fires windowClosed, which releases the latch, whether the user closes the
        // window or close() is called.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().setBackground(Color.BLACK);
        frame.add(this);
        frame.pack();
        frame.setLocationRelativeTo(null);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closed.countDown();
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                onKey(e);
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click toggles fullscreen, and a single click in the bottom 40 px seeks
                // when the duration is known. A click anywhere else pauses or resumes.
                if (e.getClickCount() == 2) {
                    toggleFullscreen();
                } else if (e.getY() > getHeight() - 40 && player.duration() > 0) {
                    // The bar: click to seek.
                    player.seek(player.duration() * e.getX() / Math.max(1.0, getWidth()));
                } else {
                    player.togglePause();
                }
            }
        });
    }

    /** Shows the window and returns immediately; the window does its own painting. */
    void open() {
        // Showing and focusing are queued on the event thread as Swing requires.
        SwingUtilities.invokeLater(() -> {
            frame.setVisible(true);
            requestFocusInWindow();
        });
        // A light ticker keeps the clock and overlay moving without waiting on
        // frames - otherwise the controls freeze whenever video does.
        Thread ticker = new Thread(() -> {
            // Loops until the latch opens, then exits. Being a daemon, the thread never keeps the
            // JVM alive on its own.
            while (closed.getCount() > 0) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                requestRepaint();
            }
        }, "velocity-prime-window-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Blocks until the window is closed. */
    void awaitClose() throws InterruptedException {
        closed.await();
    }

    /**
     * Disposal is queued on the event thread, and the resulting windowClosed opens the latch.
     */
    void close() {
        SwingUtilities.invokeLater(frame::dispose);
    }

    /**
     * Runs on the event thread; every branch falls through to requestRepaint, so the change shows
     * at once.
     */
    private void onKey(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SPACE, KeyEvent.VK_K -> player.togglePause();
            case KeyEvent.VK_LEFT -> {
                // Holding Shift widens the arrow step from 5 s to 30 s.
                player.seekBy(e.isShiftDown() ? -30 : -5);
                flash("-" + (e.isShiftDown() ? 30 : 5) + "s");
            }
            case KeyEvent.VK_RIGHT -> {
                player.seekBy(e.isShiftDown() ? 30 : 5);
                flash("+" + (e.isShiftDown() ? 30 : 5) + "s");
            }
            case KeyEvent.VK_J -> player.seekBy(-10);
            case KeyEvent.VK_L -> player.seekBy(10);
            case KeyEvent.VK_UP -> {
                // Volume moves in 0.1 steps, clamped to 0..2 (0% to 200%); the flash reads the
                // player's value back after setting it.
                player.setVolume(Math.min(2.0, player.volume() + 0.1));
                flash("Volume " + Math.round(player.volume() * 100) + "%");
            }
            case KeyEvent.VK_DOWN -> {
                player.setVolume(Math.max(0, player.volume() - 0.1));
                flash("Volume " + Math.round(player.volume() * 100) + "%");
            }
            case KeyEvent.VK_M -> {
                // Mute sets the volume to 0, and unmute always sets it to 1, not to the level
                // before muting.
                player.setVolume(player.volume() > 0 ? 0 : 1);
                flash(player.volume() > 0 ? "Unmuted" : "Muted");
            }
            case KeyEvent.VK_F -> toggleFullscreen();
            case KeyEvent.VK_S -> showStats = !showStats;
            case KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD -> {
                // Comma and period step the speed by 0.25 within 0.25x..4x, e.g. 1.0 with period
                // gives 1.25.
                double next = player.speed() + (e.getKeyCode() == KeyEvent.VK_PERIOD ? 0.25 : -0.25);
                next = Math.max(0.25, Math.min(4.0, next));
                player.setSpeed(next);
                flash("Speed " + next + "x");
            }
            case KeyEvent.VK_HOME -> player.seek(0);
            case KeyEvent.VK_ESCAPE, KeyEvent.VK_Q -> close();
            default -> {
                // Digit keys jump to tenths of the duration: 3 on a 600 s stream seeks to 180 s.
                // They are ignored when the duration is unknown.
                if (e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9
                        && player.duration() > 0) {
                    player.seek(player.duration() * (e.getKeyCode() - KeyEvent.VK_0) / 10.0);
                }
            }
        }
        requestRepaint();
    }

    /**
     * Painting checks the deadline, and the ticker's periodic repaint is what makes the message
     * disappear once it passes.
     */
    private void flash(String text) {
        message = text;
        messageUntil = System.currentTimeMillis() + 1200;
    }

    private void toggleFullscreen() {
        SwingUtilities.invokeLater(() -> {
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            // Toggles against the default screen only; where fullscreen is unsupported nothing
            // changes. Focus is requested again afterwards so keys keep working.
            if (gd.getFullScreenWindow() == frame) {
                gd.setFullScreenWindow(null);
            } else if (gd.isFullScreenSupported()) {
                gd.setFullScreenWindow(frame);
            }
            requestFocusInWindow();
        });
    }

    // -- Frames -------------------------------------------------------------

    @Override
    public void onFrame(VideoFrame f) {
        // Called on the delivering thread; the copy and swap both hold imageLock.
        synchronized (imageLock) {
            // The back image is reused and replaced only on a size change. After a resolution
            // change, the old front that was swapped to back is replaced on the next frame as
            // well.
            if (back == null || back.getWidth() != f.width() || back.getHeight() != f.height()) {
                back = new BufferedImage(f.width(), f.height(), BufferedImage.TYPE_3BYTE_BGR);
            }
            // TYPE_3BYTE_BGR backs the raster with a single byte array, which the frame copies
            // straight into.
            byte[] dst = ((DataBufferByte) back.getRaster().getDataBuffer()).getData();
            f.copyTo(dst);
            // The swap makes the just-filled image the front, and the old front becomes the next
            // copy target.
            BufferedImage t = front;
            front = back;
            back = t;
        }
        requestRepaint();
    }

    @Override
    public void onStateChanged(PlayerState oldState, PlayerState newState) {
        // State changes repaint so the bar's status label updates even if no frame follows.
        requestRepaint();
    }

    private void requestRepaint() {
        // Only the first request before the next paint calls repaint.
        if (repaintPending) return;
        repaintPending = true;
        repaint();
    }

    // -- Painting -----------------------------------------------------------

    @Override
    protected void paintComponent(Graphics graphics) {
        // Cleared before drawing, so a frame that arrives during this paint schedules another one.
        repaintPending = false;
        Graphics2D g = (Graphics2D) graphics;
        int w = getWidth();
        int h = getHeight();

        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);

        synchronized (imageLock) {
            BufferedImage img = front;
            if (img != null) {
                // Scale to fit, keeping aspect - never stretch picture to fit the window.
                double s = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
                // Example: 1920x1080 in a 1280x800 window gives s = min(0.667, 0.741) = 0.667, so
                // the image is drawn at 1280x720, 40 px from the top, with black above and below.
                int dw = (int) (img.getWidth() * s);
                int dh = (int) (img.getHeight() * s);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
            }
        }

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawBar(g, w, h);

        // The message is copied to a local so the same value is measured and drawn.
        String msg = message;
        if (msg != null && System.currentTimeMillis() < messageUntil) {
            g.setFont(getFont().deriveFont(Font.BOLD, 22f));
            int tw = g.getFontMetrics().stringWidth(msg);
            g.setColor(new Color(0, 0, 0, 160));
            // Behind the text goes a translucent rounded box, 14 px wider than the text on each
            // side.
            g.fillRoundRect((w - tw) / 2 - 14, h / 2 - 30, tw + 28, 44, 12, 12);
            g.setColor(Color.WHITE);
            g.drawString(msg, (w - tw) / 2, h / 2);
        }

        if (showStats) drawStats(g);
    }

    private void drawBar(Graphics2D g, int w, int h) {
        // Position, duration and state are read from the player fresh on each paint.
        double pos = player.position();
        double dur = player.duration();
        PlayerState st = player.state();

        g.setColor(new Color(0, 0, 0, 150));
        // The bar covers the bottom 34 px, inside the 40 px zone that the mouse handler treats as
        // click-to-seek.
        g.fillRect(0, h - 34, w, 34);

        if (dur > 0) {
            g.setColor(new Color(255, 255, 255, 60));
            g.fillRect(0, h - 34, w, 4);
            g.setColor(new Color(230, 40, 40));
            // The red progress is pos/dur of the width, capped at 1 so a position past the end
            // fills the line exactly.
            g.fillRect(0, h - 34, (int) (w * Math.min(1.0, pos / dur)), 4);
        }

        g.setFont(getFont().deriveFont(Font.PLAIN, 14f));
        g.setColor(Color.WHITE);
        // A zero or negative duration is shown as live: no progress line, and LIVE in place of the
        // total.
        String left = (st == PlayerState.PAUSED ? "Paused  "
                : st == PlayerState.BUFFERING ? "Buffering...  "
                : st == PlayerState.LOADING ? "Loading...  "
                : st == PlayerState.ENDED ? "Ended  " : "")
                + time(pos) + (dur > 0 ? " / " + time(dur) : "  LIVE");
        g.drawString(left, 12, h - 11);

        String right = "Space pause   \u2190\u2192 seek   \u2191\u2193 volume   "
                + "F fullscreen   S stats   Q quit";
        int rw = g.getFontMetrics().stringWidth(right);
        // The key hints are drawn only if they fit beside the status text with 40 px to spare;
        // otherwise they are left out.
        if (rw + g.getFontMetrics().stringWidth(left) + 40 < w) {
            g.drawString(right, w - rw - 12, h - 11);
        }
    }

    private void drawStats(Graphics2D g) {
        // Lines are built from a fresh stats snapshot on each paint; bandwidth shows "?" when it
        // is not positive.
        PlayerStats s = player.stats();
        String[] lines = {
                s.streams(),
                s.width() + "x" + s.height() + " @ " + String.format(Locale.ROOT, "%.2f", s.fps()) + " fps"
                        + (s.hardwareDecode() ? "  (hw decode)" : ""),
                "frames " + s.presentedFrames() + "  dropped " + s.droppedFrames()
                        + "  queued " + s.bufferedFrames(),
                "stalls " + s.stalls() + "  restarts " + s.restarts()
                        + "  speed " + player.speed() + "x",
                "bandwidth " + (s.bandwidthBps() > 0
                        ? String.format(Locale.ROOT, "%.1f Mbps", s.bandwidthBps() / 1_000_000) : "?")
        };
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        int lh = g.getFontMetrics().getHeight();
        int bw = 0;
        for (String l : lines) bw = Math.max(bw, g.getFontMetrics().stringWidth(l));
        g.setColor(new Color(0, 0, 0, 170));
        // The box is sized to the widest line plus 16 px, and to one line height per line plus 12
        // px.
        g.fillRect(8, 8, bw + 16, lh * lines.length + 12);
        g.setColor(new Color(170, 255, 170));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 16, 8 + lh * (i + 1));
    }

    /**
     * Truncates to whole seconds, treats negatives as 0 and shows hours only when needed: 3750
     * gives 1:02:30, and 90 gives 1:30.
     */
    static String time(double seconds) {
        long t = (long) Math.max(0, seconds);
        long hh = t / 3600, mm = (t / 60) % 60, ss = t % 60;
        return hh > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                : String.format(Locale.ROOT, "%d:%02d", mm, ss);
    }
}
