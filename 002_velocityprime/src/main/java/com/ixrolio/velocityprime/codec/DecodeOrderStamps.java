package com.ixrolio.velocityprime.codec;

import java.util.PriorityQueue;

/**
 * Restamps a decoder's frames with the queued packet PTS values, handing out the
 * smallest waiting PTS to each emitted frame. The queue is capped; the smallest
 * entries are dropped when it overflows.
 */
final class DecodeOrderStamps implements VideoDecoder {

    private static final int MAX_WAITING = 32;

    private final VideoDecoder inner;
    private final PriorityQueue<Long> waiting = new PriorityQueue<>();

    DecodeOrderStamps(VideoDecoder inner) {
        this.inner = inner;
    }

    VideoDecoder inner() {
        return inner;
    }

    @Override
    public void decode(byte[] data, int off, int len, long pts, VideoFrameSink sink) {
        waiting.add(pts);
        // On overflow the smallest stamp goes first, so the 32 largest PTS values stay queued.
        while (waiting.size() > MAX_WAITING) {
            waiting.poll();
        }
        // The stamp is queued before decoding, so a frame emitted in this same call can take its
        // own packet's PTS.
        inner.decode(data, off, len, pts, restamp(sink));
    }

    @Override
    public void flush(VideoFrameSink sink) {
        // Frames held inside the decoder take the remaining stamps before the queue is emptied.
        inner.flush(restamp(sink));
        waiting.clear();
    }

    @Override
    public void reset() {
        inner.reset();
        waiting.clear();
    }

    @Override
    public void close() {
        inner.close();
    }

    private VideoFrameSink restamp(VideoFrameSink sink) {
        return (y, u, v, yo, co, ys, cs, w, h, pts, full, bt709) -> {
            // With an empty queue the frame keeps the PTS the decoder gave it.
            Long next = waiting.poll();
            sink.frame(y, u, v, yo, co, ys, cs, w, h, next != null ? next : pts, full, bt709);
        };
    }
}
