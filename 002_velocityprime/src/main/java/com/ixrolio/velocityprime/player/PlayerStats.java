package com.ixrolio.velocityprime.player;

/**
 * A point-in-time snapshot of a player's behaviour.
 *
 * @param presentedFrames frames presented so far
 * @param droppedFrames   frames dropped so far
 * @param stalls          number of playback stalls
 * @param restarts        number of restarts
 * @param width           output width in pixels
 * @param height          output height in pixels
 * @param fps             frame rate
 * @param bufferedFrames  frames currently buffered
 * @param bandwidthBps    measured bandwidth
 * @param hardwareDecode  whether hardware decoding is in use
 * @param decoder         the decoder in use
 * @param streams         description of the active streams
 */
public record PlayerStats(
        long presentedFrames,
        long droppedFrames,
        int stalls,
        int restarts,
        int width, int height,
        double fps,
        int bufferedFrames,
        double bandwidthBps,
        boolean hardwareDecode,
        String decoder, String streams
) {}
