package com.ixrolio.velocityprime.player;

/**
 * The audio output a {@link Player} drives. {@link SystemAudioSink} (the
 * default) plays through a real output; {@link SilentAudioSink} paces playback
 * with no device at all; an application can supply its own to route audio
 * anywhere.
 */
public interface AudioSink extends AutoCloseable {

    /**
     * Open the output for PCM at the given format: signed 16-bit interleaved,
     * little endian.
     */
    void open(int sampleRate, int channels) throws Exception;

    /**
     * Queue PCM, blocking until the output has room for it: this is what paces
     * playback to real time.
     */
    void write(byte[] pcm, int offset, int length);

    /**
     * Frames of audio already played - the playback clock.
     */
    long framesPlayed();

    /**
     * Halt, keeping the queued audio and its clock position.
     */
    void pause();

    /**
     * Continue from the clock position kept through the pause.
     */
    void resume();

    /**
     * Wait for everything queued to finish playing.
     */
    void drain();

    /**
     * Whether playback is starved, i.e. the output has run out of queued
     * audio. A sink that cannot know returns false.
     */
    default boolean starving() {
        // Returning false means callers never treat a sink without this signal as starved.
        return false;
    }

    /**
     * Set the playback volume, where 1.0 is unity gain and 0 is silence. Sinks
     * that cannot honour it return false and leave the level untouched.
     */
    default boolean setVolume(double volume) {
        // False tells the caller the level is unchanged, so the caller has to act on the result
        // rather than assume the volume was applied.
        return false;
    }

    /**
     * Redeclared without a checked exception so callers and try-with-resources can close a sink
     * without handling one.
     */
    @Override
    void close();
}
