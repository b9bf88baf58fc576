package com.ixrolio.velocityprime.player;

/**
 * Audible audio output through the system's Java Sound (javax.sound) mixer:
 * pure Java, no native audio code. This is the fallback behind {@link
 * SystemAudioSink} when WASAPI cannot be used.
 */
public final class JavaSoundAudioSink implements AudioSink {

    private final String device;
    private javax.sound.sampled.SourceDataLine line;
    private int bufferBytes;
    /**
     * Volatile so that changes made by pause() or resume() reach write() and starving().
     */
    private volatile boolean paused;
    private volatile boolean started;

    /**
     * @param device output mixer name as listed by {@link #outputDevices()}, or
     *               null for the system default
     */
    public JavaSoundAudioSink(String device) {
        this.device = device;
    }

    public JavaSoundAudioSink() {
        this(null);
    }

    /**
     * Names of the output mixers that support 48 kHz 16-bit stereo PCM.
     */
    public static java.util.List<String> outputDevices() {
        var out = new java.util.ArrayList<String>();
        var want = new javax.sound.sampled.DataLine.Info(
                javax.sound.sampled.SourceDataLine.class, new javax.sound.sampled.AudioFormat(48000, 16, 2, true, false));
        // A mixer that throws while being queried is skipped rather than failing the whole
        // listing.
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            try {
                if (javax.sound.sampled.AudioSystem.getMixer(m).isLineSupported(want)) {
                    out.add(m.getName());
                }
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    @Override
    public void open(int sampleRate, int channels) throws javax.sound.sampled.LineUnavailableException {
        // This is signed 16-bit little-endian, the PCM layout that AudioSink.open specifies.
        var fmt = new javax.sound.sampled.AudioFormat(sampleRate, 16, channels, true, false);
        javax.sound.sampled.SourceDataLine l = null;
        // Only the first mixer with the matching name is tried. If the name is missing, or that
        // mixer cannot give a line, the system default is used below.
        if (device != null) {
            for (var m : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                if (!m.getName().equals(device)) {
                    continue;
                }
                try {
                    l = javax.sound.sampled.AudioSystem.getSourceDataLine(fmt, m);
                } catch (IllegalArgumentException | javax.sound.sampled.LineUnavailableException ignored) {
                }
                break;
            }
        }
        if (l == null) {
            l = javax.sound.sampled.AudioSystem.getSourceDataLine(fmt);
        }
        // ~200 ms line buffer, so blocking writes pace the producer closely.
        int frameBytes = channels * 2;
        // At 48000 Hz stereo, 48000 / 5 = 9600 frames x 4 bytes = 38400 bytes.
        int want = (sampleRate / 5) * frameBytes;
        l.open(fmt, want);
        // The line may grant a different size than was requested. starving() compares against the
        // size actually granted.
        bufferBytes = l.getBufferSize();
        line = l;
    }

    @Override
    public boolean starving() {
        var l = line;
        // The whole buffer is free: the line has played everything it was given.
        return l != null && started && !paused && l.available() >= bufferBytes;
    }

    @Override
    public boolean setVolume(double volume) {
        var l = line;
        if (l == null || !l.isControlSupported(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)) {
            return false;
        }
        var gain = (javax.sound.sampled.FloatControl) l.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
        // This converts linear volume to decibels: 1.0 gives 0 dB and 0.5 gives about -6 dB. At or
        // below 1e-4, including 0 where log10 would be negative infinity, the control's minimum is
        // used.
        float db = volume <= 1e-4 ? gain.getMinimum() : (float) (20.0 * Math.log10(volume));
        // FloatControl rejects values outside its range, so the gain is clamped. Volumes above 1
        // raise the gain only up to the control's maximum.
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        return true;
    }

    @Override
    public void write(byte[] pcm, int offset, int length) {
        var l = line;
        if (l == null) {
            return;
        }
        // The line starts on the first write, but not while paused, so a write made during a pause
        // does not resume playback.
        if (!started && !paused) {
            l.start();
            started = true;
        }
        int done = 0;
        while (done < length && l.isOpen()) {
            // write() blocks until the line accepts what it takes; partial
            // accepts loop.
            int n = l.write(pcm, offset + done, length - done);
            if (n <= 0) {
                if (!l.isOpen()) {
                    break;
                }
                // Open but not accepting bytes while paused: back off instead
                // of spinning.
                if (paused) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            // Clamped so a negative return can never move the count backwards.
            done += Math.max(0, n);
        }
    }

    @Override
    public long framesPlayed() {
        var l = line;
        // The frame position stops advancing while the line is stopped, so the clock holds through
        // a pause.
        return l == null ? 0 : l.getLongFramePosition();
    }

    @Override
    public void pause() {
        paused = true;
        var l = line;
        if (l != null) {
            // stop() keeps the buffered audio; only close() discards it, through flush().
            l.stop();
        }
    }

    @Override
    public void resume() {
        paused = false;
        var l = line;
        if (l != null) {
            l.start();
            // Marks the line started so that a later write does not start it a second time.
            started = true;
        }
    }

    @Override
    public void drain() {
        var l = line;
        if (l != null && l.isOpen()) {
            // The line starts lazily on the first write; start it so queued
            // audio actually plays out.
            if (!started) {
                l.start();
                started = true;
            }
            l.drain();
        }
    }

    @Override
    public void close() {
        var l = line;
        // Cleared before closing so later calls become no-ops. A write already looping ends once
        // isOpen() turns false.
        line = null;
        if (l != null) {
            l.stop();
            // Queued audio is discarded, not played out. Call drain() first to hear the rest.
            l.flush();
            l.close();
        }
    }
}
