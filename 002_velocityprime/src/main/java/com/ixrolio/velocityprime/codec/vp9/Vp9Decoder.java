package com.ixrolio.velocityprime.codec.vp9;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.VideoFrameSink;
import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/**
 * STAND-IN for the VP9 decoder. It reads what the player needs to pace and size the picture - the
 * superframe index and each frame's uncompressed header (profile, show_existing_frame, frame type,
 * show_frame, colour config, frame size and the refreshed reference slots) - and hands the sink a
 * neutral grey 8-bit 4:2:0 picture of the right size for every shown frame. It leaves out the
 * compressed header, the probability adaptation, prediction, residual decoding and loop filtering,
 * so the picture carries no content. Vp9Dsp, Vp9Range and Vp9Tables are the parts a full decoder
 * would use.
 */
public final class Vp9Decoder implements VideoDecoder {

    private static final int KEY_FRAME = 0, CS_RGB = 7;

    private final BitReader r = new BitReader();
    private final int[] slotWidth = new int[8], slotHeight = new int[8];
    private boolean haveKey;
    private int width, height;
    private byte[] y = new byte[0], c = new byte[0];

    @Override
    public void decode(byte[] data, int off, int len, long pts, VideoFrameSink sink) {
        if (len <= 0) return;
        int marker = data[off + len - 1] & 0xFF;
        if ((marker & 0xE0) == 0xC0) {
            int frames = (marker & 7) + 1, mag = ((marker >> 3) & 3) + 1, index = 2 + mag * frames;
            if (len >= index && (data[off + len - index] & 0xFF) == marker) {
                int p = off + len - index + 1, at = off;
                for (int i = 0; i < frames; i++) {
                    int size = 0;
                    for (int b = 0; b < mag; b++) size |= (data[p++] & 0xFF) << (8 * b);
                    if (at + size > off + len - index) throw new IllegalStateException("Bad VP9 superframe index");
                    frame(data, at, size, pts, sink);
                    at += size;
                }
                return;
            }
        }
        frame(data, off, len, pts, sink);
    }

    private void frame(byte[] data, int off, int len, long pts, VideoFrameSink sink) {
        if (len == 0) return;
        r.reset(data, off, len);
        if (r.read(2) != 2) throw new IllegalStateException("Bad VP9 frame marker");
        int profile = r.read(1);
        profile |= r.read(1) << 1;
        if (profile == 3) r.read(1);
        if (r.bit()) { // show_existing_frame
            int slot = r.read(3);
            if (haveKey && slotWidth[slot] > 0) show(slotWidth[slot], slotHeight[slot], pts, sink);
            return;
        }
        int frameType = r.read(1);
        boolean showFrame = r.bit();
        boolean errorResilient = r.bit();
        int refresh;
        if (frameType == KEY_FRAME) {
            syncCode();
            colorConfig(profile);
            frameSize();
            refresh = 0xFF;
            haveKey = true;
        } else {
            boolean intraOnly = !showFrame && r.bit();
            if (!errorResilient) r.read(2); // reset_frame_context
            if (intraOnly) {
                syncCode();
                if (profile > 0) colorConfig(profile);
                refresh = r.read(8);
                frameSize();
                haveKey = true;
            } else {
                if (!haveKey) return; // an inter frame before any keyframe has nothing to refer to
                refresh = r.read(8);
                int[] ref = new int[3];
                for (int i = 0; i < 3; i++) {
                    ref[i] = r.read(3);
                    r.read(1); // sign bias
                }
                boolean found = false;
                for (int i = 0; i < 3 && !found; i++) {
                    if (r.bit()) {
                        found = true;
                        width = slotWidth[ref[i]];
                        height = slotHeight[ref[i]];
                    }
                }
                if (found) renderSize();
                else frameSize();
            }
        }
        for (int i = 0; i < 8; i++) {
            if ((refresh >> i & 1) != 0) {
                slotWidth[i] = width;
                slotHeight[i] = height;
            }
        }
        if (showFrame) show(width, height, pts, sink);
    }

    private void syncCode() {
        if (r.read(24) != 0x498342) throw new IllegalStateException("Bad VP9 sync code");
    }

    private void colorConfig(int profile) {
        int bitDepth = profile >= 2 ? (r.bit() ? 12 : 10) : 8;
        boolean subX = true, subY = true;
        if (r.read(3) != CS_RGB) {
            r.read(1); // color_range
            if (profile == 1 || profile == 3) {
                subX = r.bit();
                subY = r.bit();
                r.read(1);
            }
        } else {
            subX = subY = false;
        }
        if (bitDepth != 8 || !subX || !subY) {
            throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                    "VP9 profile " + profile + " (" + bitDepth + "-bit" + (subX && subY ? "" : ", not 4:2:0")
                            + ") isn't supported");
        }
    }

    private void frameSize() {
        width = r.read(16) + 1;
        height = r.read(16) + 1;
        renderSize();
    }

    private void renderSize() {
        if (r.bit()) r.skip(32);
    }

    private void show(int w, int h, long pts, VideoFrameSink sink) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        if (y.length != w * h) {
            y = new byte[w * h];
            Arrays.fill(y, (byte) 128);
        }
        if (c.length != cw * ch) {
            c = new byte[cw * ch];
            Arrays.fill(c, (byte) 128);
        }
        sink.frame(y, c, c, 0, 0, w, cw, w, h, pts, false, false);
    }

    @Override
    public void flush(VideoFrameSink sink) {
        // Frames are handed on as they arrive; nothing is held back.
    }

    @Override
    public void reset() {
        haveKey = false;
        Arrays.fill(slotWidth, 0);
        Arrays.fill(slotHeight, 0);
    }

    @Override
    public void close() {
        y = c = new byte[0];
    }
}
