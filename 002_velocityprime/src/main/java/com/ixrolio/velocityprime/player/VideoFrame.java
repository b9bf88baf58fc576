package com.ixrolio.velocityprime.player;

import java.lang.foreign.Arena;
import java.nio.ByteBuffer;

/**
 * One decoded picture in the player's {@link PixelFormat}, tightly packed: {@code width * bpp} bytes
 * a row for packed formats, or the Y, U and V planes one after another for YUV420P.
 *
 * <p>Frames are pooled by {@link VelocityPlayer}; {@link #pts} and {@link #index} are set each time
 * a frame is filled. A heap frame wraps a byte array; an off-heap frame holds memory from its own
 * shared arena, freed by {@link #release()}.</p>
 */
public final class VideoFrame {
    private final int width;
    private final int height;
    private final PixelFormat format;
    private final boolean heap;
    private final Arena arena;
    private final ByteBuffer buffer;

    /** Presentation time in seconds on the player clock. */
    public volatile double pts;
    /** Position of this frame in the presented sequence. */
    public volatile long index;
    /** Set once {@link #release()} has freed the memory. */
    public volatile boolean released;

    public VideoFrame(int width, int height, PixelFormat format, boolean heap) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.heap = heap;
        int bytes = format.frameBytes(width, height);
        if (heap) {
            arena = null;
            buffer = ByteBuffer.allocate(bytes);
        } else {
            arena = Arena.ofShared();
            buffer = arena.allocate(bytes, 64).asByteBuffer();
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The pixels, position 0 and limit the frame size; each call gives its own view. */
    public ByteBuffer raw() {
        return buffer.duplicate().clear();
    }

    public boolean matches(int width, int height, PixelFormat format, boolean heap) {
        return this.width == width && this.height == height && this.format == format && this.heap == heap;
    }

    /** Copies the pixels into {@code dst}, as many as both hold. */
    public void copyTo(byte[] dst) {
        buffer.get(0, dst, 0, Math.min(dst.length, buffer.capacity()));
    }

    /** Frees off-heap memory; further calls do nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (arena != null) {
            arena.close();
        }
    }
}
