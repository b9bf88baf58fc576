package com.ixrolio.velocityprime.player;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.model.Selection;
import com.ixrolio.velocityprime.model.VideoInfo;

/**
 * Callbacks for player events. Every method has an empty default.
 */
public interface PlayerListener {

    /**
     * Called when the player moves between states.
     *
     * @param oldState the state the player left
     * @param newState the state the player entered
     */
    default void onStateChanged(PlayerState oldState, PlayerState newState) {
    }

    /**
     * Called when media metadata has finished loading and the selected track is known.
     *
     * @param info      the loaded video metadata
     * @param selection the selected media stream
     */
    default void onLoaded(VideoInfo info, Selection selection) {
    }

    /**
     * Called when a new video frame is ready for presentation.
     *
     * @param frame the decoded video frame
     */
    default void onFrame(VideoFrame frame) {
    }

    /**
     * Called when the active media stream changes.
     *
     * @param selection the replacement selection
     * @param reason    why the switch occurred
     */
    default void onStreamChanged(Selection selection, String reason) {
    }

    /**
     * Called when the player starts or finishes buffering.
     *
     * @param buffering whether the player is currently buffering
     */
    default void onBuffering(boolean buffering) {
    }

    /**
     * Called when playback reaches the end of the selected media.
     */
    default void onEnded() {
    }

    /**
     * Called when a player operation fails.
     *
     * @param error the structured player error
     */
    default void onError(VelocityException error) {
    }
}
