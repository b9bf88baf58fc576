package com.ixrolio.velocityprime.player;

import com.ixrolio.velocityprime.VelocityLog;

import java.util.List;

/**
 * Audible output to the system: the default {@link AudioSink} of
 * {@link PlayerOptions}.
 *
 * <p>Uses {@link WasapiAudioSink} when it is available, and Java Sound
 * otherwise or when WASAPI fails to open.
 */
public final class SystemAudioSink implements AudioSink {

    private final String device;
    private final String sessionName;
    /**
     * Set only once an open succeeds. While it is null, every call is a no-op or returns 0, false
     * or null.
     */
    private AudioSink out;

    /**
     * Routes to the system default output under the default session name.
     */
    public SystemAudioSink() {
        this(null, "Velocity Prime");
    }

    /**
     * @param device output name as listed by {@link #outputDevices()}, or null
     *               for the system default
     */
    public SystemAudioSink(String device) {
        this(device, "Velocity Prime");
    }

    /**
     * @param device      output name as listed by {@link #outputDevices()}, or
     *                    null for the system default
     * @param sessionName the session name passed to the WASAPI output
     */
    public SystemAudioSink(String device, String sessionName) {
        this.device = device;
        this.sessionName = sessionName;
    }

    /**
     * Output names of the backend that would be tried first.
     */
    public static List<String> outputDevices() {
        // Names come from one backend only. After a fallback, a WASAPI name that Java Sound does
        // not list makes JavaSoundAudioSink use the system default.
        return WasapiAudioSink.available() ? WasapiAudioSink.outputDevices() : JavaSoundAudioSink.outputDevices();
    }

    /**
     * Which backend {@link #outputDevices()} describes.
     */
    public static String backend() {
        // The Java Sound label carries WasapiAudioSink.error() in parentheses.
        return WasapiAudioSink.available() ? "WASAPI" : "Java Sound (" + WasapiAudioSink.error() + ")";
    }

    /**
     * Which backend this instance is actually playing through - unlike
     * {@link #backend()}, which describes what opening one would try first.
     * Null before the device is open.
     */
    public String activeBackend() {
        var o = out;
        return o == null ? null : (o instanceof WasapiAudioSink ? "WASAPI" : "Java Sound");
    }

    @Override
    public void open(int sampleRate, int channels) throws Exception {
        if (WasapiAudioSink.available()) {
            // A fresh WASAPI sink is made on every open, and it is closed on failure before
            // falling back.
            var w = new WasapiAudioSink(device, sessionName);
            try {
                w.open(sampleRate, channels);
                out = w;
                return;
            } catch (RuntimeException | LinkageError e) {
                // WASAPI failed to open; fall back to Java Sound.
                w.close();
                VelocityLog.debug("WASAPI output failed, using Java Sound: " + e.getMessage());
            }
        }

        var j = new JavaSoundAudioSink(device);
        // A Java Sound failure is not caught. It propagates, and out stays as it was.
        j.open(sampleRate, channels);
        out = j;
    }

    @Override
    public void write(byte[] pcm, int offset, int length) {
        var o = out;
        if (o != null) {
            o.write(pcm, offset, length);
        }
    }

    @Override
    public long framesPlayed() {
        var o = out;
        return o == null ? 0 : o.framesPlayed();
    }

    @Override
    public void pause() {
        var o = out;
        if (o != null) {
            o.pause();
        }
    }

    @Override
    public void resume() {
        var o = out;
        if (o != null) {
            o.resume();
        }
    }

    @Override
    public void drain() {
        var o = out;
        if (o != null) {
            o.drain();
        }
    }

    @Override
    public boolean starving() {
        var o = out;
        return o != null && o.starving();
    }

    @Override
    public boolean setVolume(double volume) {
        var o = out;
        return o != null && o.setVolume(volume);
    }

    @Override
    public void close() {
        var o = out;
        // Cleared before closing so later calls become no-ops. open() can set a new output
        // afterwards.
        out = null;
        if (o != null) {
            o.close();
        }
    }
}
