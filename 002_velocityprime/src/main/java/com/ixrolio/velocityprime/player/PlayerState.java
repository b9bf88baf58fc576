package com.ixrolio.velocityprime.player;

/**
 * Lifecycle state of a player instance.
 */
public enum PlayerState {
    /**
     * No media has been loaded.
     */
    IDLE,

    /**
     * Media information is being resolved and read.
     */
    LOADING,

    /**
     * Playback is waiting for enough media data or decoded frames.
     */
    BUFFERING,

    /**
     * Frames are being decoded and presented.
     */
    PLAYING,

    /**
     * Playback is paused and the selected media stream remains loaded.
     */
    PAUSED,

    /**
     * Playback reached the end of the selected media.
     */
    ENDED,

    /**
     * Playback entered an unrecoverable error state.
     */
    ERROR,

    /**
     * The player has been permanently shut down.
     */
    CLOSED
}
