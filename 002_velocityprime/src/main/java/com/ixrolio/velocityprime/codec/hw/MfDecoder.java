/*
 * Decodes compressed video samples on Windows through a Media Foundation transform that draws on a
 * Direct3D 11 device, and hands each decoded NV12 picture to a VideoFrameSink as three separate
 * 8-bit planes. The constructor starts COM and Media Foundation, then open() creates the device
 * and device manager, creates the decoder, negotiates the input type and picks the NV12 output.
 * decode() wraps each payload in a sample, feeds it and drains every ready output through
 * deliver() and copyOut(). flush() drains at end of stream, reset() discards pending work, and
 * close() releases everything in reverse order. All native scratch memory lives in one confined
 * arena, so every call must come from the thread that constructed the decoder.
 */
package com.ixrolio.velocityprime.codec.hw;

import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.VideoFrameSink;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Windows video decoding through a Media Foundation transform bound to a Direct3D 11 device. H.264 comes
 * NAL-length-prefixed, not Annex B, so samples get framed with 00 00 00 01 (parameter sets taken from the
 * container's avcC). VP9 payloads are passed through as they are.
 */
final class MfDecoder implements VideoDecoder {

    // MFT CLSIDs ------------------------------------------------------------
    static final String CLSID_H264 = "62CE7E72-4C71-4d20-B15D-452831A87D9D";
    static final String CLSID_VP9  = "E3AAF548-C9A4-4C6E-234D-5ADA374B0000";
    private static final String IID_TRANSFORM = "bf94c121-5b05-4e6f-8000-ba598961414d";
    private static final String IID_2DBUFFER  = "7DC9D5F9-9ED9-44ec-9BBF-0600BB589FBB";
    private static final String IID_MULTITHREAD = "9B7E4E00-342C-4106-A19F-4F2704F689F0";

    // attributes and subtypes -----------------------------------------------
    private static final String MT_MAJOR = "48eba18e-f8c9-4687-bf11-0a74c9f96a8f";
    private static final String MT_SUBTYPE = "f7e34c9a-42e8-4714-b74b-cb29d72c35e5";
    private static final String MT_FRAME_SIZE = "1652c33d-d6b2-4012-b834-72030849a37d";
    private static final String MT_INTERLACE = "e2724bb8-e676-4806-b4b2-a8d6efb44ccd";
    private static final String MT_STRIDE = "644b4e48-1e02-4516-b0eb-c01ca9d49ac6";
    private static final String MT_APERTURE = "d7388766-18fe-48c6-a177-ee894867c8c4";
    private static final String MT_NOMINAL_RANGE = "c21b8ee5-b956-4071-8daf-325edf5cab11";
    private static final String MT_MATRIX = "3e23d450-2c75-4d25-a00e-b91670d12327";
    private static final String VIDEO = "73646976-0000-0010-8000-00AA00389B71";
    private static final String H264 = "34363248-0000-0010-8000-00AA00389B71";
    private static final String VP90 = "30395056-0000-0010-8000-00AA00389B71";
    private static final String NV12 = "3231564E-0000-0010-8000-00AA00389B71";
    private static final String SA_D3D11_AWARE = "206b4fc8-fcf9-4c51-afe3-9764369e33a0";
    private static final String DEC_ACCEL_H264 = "f7db8a2f-4f48-4ee8-ae31-8b6ebe558ae2";

    /**
     * Message codes passed to the transform's message call (slot 23); the begin and
     * start-of-stream pair is sent once the types are set.
     */
    private static final int MSG_FLUSH = 0, MSG_DRAIN = 1, MSG_SET_D3D = 2, MSG_BEGIN = 0x10000000;
    private static final int MSG_END_OF_STREAM = 0x10000002, MSG_START_OF_STREAM = 0x10000003;
    /**
     * Bits of the output stream info flags; if either is set, the transform supplies its own
     * output samples and ownSample stays unused.
     */
    private static final int PROVIDES_SAMPLES = 0x100, CAN_PROVIDE_SAMPLES = 0x200;
    /**
     * Four-byte start code written before every NAL unit and parameter set.
     */
    private static final byte[] START = {0, 0, 0, 1};

    /**
     * Confined arena holding every scratch segment and GUID; confined segments may be used only by
     * the thread that created the arena.
     */
    private final Arena arena = Arena.ofConfined();
    private final boolean h264;
    /**
     * Kept for the whole decoder's life, because its parameter sets are written out again after
     * each flush or reset.
     */
    private final byte[] avcC;
    /**
     * Size in bytes of each NAL length prefix, 1 to 4, taken from the low two bits of avcC byte 4
     * (0xFF gives 4); 0 means VP9 or an avcC too short to use, and payloads are then copied
     * unchanged.
     */
    private final int nalLength;
    private final boolean comInit;

    private MemorySegment device = MemorySegment.NULL;
    private MemorySegment manager = MemorySegment.NULL;
    private MemorySegment mft = MemorySegment.NULL;
    /**
     * Output sample owned by this class and reused for every output when the transform does not
     * provide samples; ownSize is its buffer capacity and only ever grows.
     */
    private MemorySegment ownSample = MemorySegment.NULL;
    private int ownSize;
    private boolean providesSamples;

    /**
     * Out-parameter scratch reused across calls; outputData is the 32-byte output record, with the
     * sample pointer at offset 8 and the events pointer at offset 24.
     */
    private final MemorySegment outputData, outputStatus, outPtr, outPtr2, outInt, outInt2, outLong, iid2D;
    /**
     * width and height are the even, cropped picture size; codedH is the full decoded height and
     * locates the chroma plane; stride is the media type's row pitch.
     */
    private int width, height, codedH, stride;
    /**
     * sentConfig tells whether parameter sets have gone out since construction, flush or reset;
     * streaming tells whether start-of-stream has been sent since the last flush.
     */
    private boolean fullRange, bt709, sentConfig, streaming;
    /**
     * Output planes grown on demand and reused, so the sink receives the same arrays each frame
     * and must copy what it keeps.
     */
    private byte[] yPlane = new byte[0], uPlane = new byte[0], vPlane = new byte[0], rowBuf = new byte[0];
    private boolean closed;

    MfDecoder(boolean h264, byte[] avcC, int w, int h) {
        this.h264 = h264;
        this.avcC = avcC;
        this.nalLength = h264 && avcC != null && avcC.length >= 7 ? (avcC[4] & 3) + 1 : 0;
        this.outputData = arena.allocate(32, 8);
        this.outputStatus = arena.allocate(Com.INT);
        this.outPtr = arena.allocate(Com.PTR);
        this.outPtr2 = arena.allocate(Com.PTR);
        this.outInt = arena.allocate(Com.INT);
        this.outInt2 = arena.allocate(Com.INT);
        this.outLong = arena.allocate(Com.LONG);
        this.iid2D = Com.guid(arena, IID_2DBUFFER);
        boolean init = false;
        try {
            // Only results 0 and 1 count as an initialization that close must balance with
            // CoUninitialize; any other result leaves comInit false.
            int hr = (int) Com.coInitializeEx.invokeExact(MemorySegment.NULL, 0);
            init = hr == 0 || hr == 1;
            Com.check((int) Com.mfStartup.invokeExact(0x20070, 0), "MFStartup");
        } catch (RuntimeException e) {
            // The final comInit field has to be assigned on every path, even one that ends in a
            // throw.
            comInit = init;
            arena.close();
            throw e;
        } catch (Throwable t) {
            comInit = init;
            arena.close();
            throw new IllegalStateException(t);
        }
        this.comInit = init;
        try {
            open(w, h);
        } catch (RuntimeException e) {
            // close() on failure releases whatever open() already created and shuts Media
            // Foundation down again.
            close();
            throw e;
        }
    }

    private void open(int w, int h) {
        try {
            // hardware driver, BGRA + video support flags, SDK version 7
            Com.check((int) Com.d3d11CreateDevice.invokeExact(
                    MemorySegment.NULL, 1, MemorySegment.NULL, 0x820,
                    MemorySegment.NULL, 0, 7, outPtr, MemorySegment.NULL, MemorySegment.NULL),
                    "D3D11CreateDevice");
            // The device pointer from outPtr is stored before outPtr is reused for the next
            // out-parameter.
            device = outPtr.get(Com.PTR, 0);
            // turn on multithread protection for the device (best effort)
            if (Com.call(device, 0, Com.l(Com.PTR, Com.PTR), Com.guid(arena, IID_MULTITHREAD), outPtr2) >= 0) {
                MemorySegment mt = outPtr2.get(Com.PTR, 0);
                Com.call(mt, 5, Com.l(Com.INT), 1);
                Com.release(mt);
            }
            Com.check((int) Com.mfCreateDxgiDeviceManager.invokeExact(outInt, outPtr2),
                    "MFCreateDXGIDeviceManager");
            manager = outPtr2.get(Com.PTR, 0);
            // The token written to outInt by MFCreateDXGIDeviceManager must be passed back when
            // binding the device to the manager.
            Com.check(Com.call(manager, 7, Com.l(Com.PTR, Com.INT), device, outInt.get(Com.INT, 0)),
                    "ResetDevice");

            Com.check((int) Com.coCreateInstance.invokeExact(
                    Com.guid(arena, h264 ? CLSID_H264 : CLSID_VP9), MemorySegment.NULL, 1,
                    Com.guid(arena, IID_TRANSFORM), outPtr), "creating the Windows video decoder");
            mft = outPtr.get(Com.PTR, 0);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }

        // the decoder must be D3D11-aware and handed the device manager before types are negotiated
        if (Com.call(mft, 8, Com.l(Com.PTR), outPtr) >= 0) {
            MemorySegment attrs = outPtr.get(Com.PTR, 0);
            outInt.set(Com.INT, 0, 0);
            boolean aware = Com.call(attrs, 7, Com.l(Com.PTR, Com.PTR), Com.guid(arena, SA_D3D11_AWARE), outInt) >= 0
                    && outInt.get(Com.INT, 0) != 0;
            // The result of setting the H.264 acceleration attribute is ignored.
            if (h264) Com.call(attrs, 21, Com.l(Com.PTR, Com.INT), Com.guid(arena, DEC_ACCEL_H264), 1);
            Com.release(attrs);
            if (!aware) throw new IllegalStateException("decoder isn't Direct3D 11 aware");
        }
        // The manager pointer travels as a 64-bit integer parameter of the message call.
        Com.check(Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_SET_D3D, manager.address()),
                "attaching the GPU");

        MemorySegment in = mediaType();
        try {
            setGuid(in, MT_MAJOR, VIDEO);
            setGuid(in, MT_SUBTYPE, h264 ? H264 : VP90);
            // Frame size packs width into the high 32 bits and height into the low 32 bits:
            // 1920x1080 gives (1920 << 32) | 1080.
            if (w > 0 && h > 0)
                Com.call(in, 22, Com.l(Com.PTR, Com.LONG), Com.guid(arena, MT_FRAME_SIZE), ((long) w << 32) | h);
            // 2 = progressive
            Com.call(in, 21, Com.l(Com.PTR, Com.INT), Com.guid(arena, MT_INTERLACE), 2);
            Com.check(Com.call(mft, 15, Com.l(Com.INT, Com.PTR, Com.INT), 0, in, 0), "SetInputType");
        } finally {
            Com.release(in);
        }
        // The output type can only be chosen once the input type is accepted; the begin and
        // start-of-stream results that follow are ignored.
        pickOutput();
        Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_BEGIN, 0L);
        Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_START_OF_STREAM, 0L);
        streaming = true;
    }

    /**
     * Returns a new, empty media type; the caller owns the reference and must release it.
     */
    private MemorySegment mediaType() {
        try {
            Com.check((int) Com.mfCreateMediaType.invokeExact(outPtr), "MFCreateMediaType");
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        return outPtr.get(Com.PTR, 0);
    }

    private void setGuid(MemorySegment attrs, String key, String value) {
        Com.check(Com.call(attrs, 24, Com.l(Com.PTR, Com.PTR),
                Com.guid(arena, key), Com.guid(arena, value)), "SetGUID");
    }

    /**
     * Walks the output types by index until the first NV12 one, sets it and reads its format, then
     * sizes the output sample. drainOutputs calls this again after a stream change.
     */
    private void pickOutput() {
        MemorySegment nv12 = Com.guid(arena, NV12);
        MemorySegment sub = arena.allocate(16, 8);
        for (int i = 0; ; i++) {
            int hr = Com.call(mft, 14, Com.l(Com.INT, Com.INT, Com.PTR), 0, i, outPtr);
            // MF_E_NO_MORE_TYPES or any other failure
            if (hr == 0xC00D36B9 || hr < 0) throw new IllegalStateException("decoder has no NV12 output");
            MemorySegment t = outPtr.get(Com.PTR, 0);
            try {
                if (Com.call(t, 10, Com.l(Com.PTR, Com.PTR), Com.guid(arena, MT_SUBTYPE), sub) < 0
                        || !Com.sameGuid(sub, nv12)) continue;
                Com.check(Com.call(mft, 16, Com.l(Com.INT, Com.PTR, Com.INT), 0, t, 0), "SetOutputType");
                readFormat(t);
            } finally {
                Com.release(t);
            }
            break;
        }
        // Stream info record: flags at offset 0 and the required buffer size at offset 4.
        MemorySegment info = arena.allocate(12, 4);
        Com.check(Com.call(mft, 7, Com.l(Com.INT, Com.PTR), 0, info), "GetOutputStreamInfo");
        int flags = info.get(Com.INT, 0);
        providesSamples = (flags & (PROVIDES_SAMPLES | CAN_PROVIDE_SAMPLES)) != 0;
        int size = info.get(Com.INT, 4);
        // The own sample is rebuilt only when the required size grows; a smaller size keeps the
        // existing larger buffer.
        if (!providesSamples && size > ownSize) {
            Com.release(ownSample);
            ownSample = MemorySegment.NULL;
            try {
                Com.check((int) Com.mfCreateSample.invokeExact(outPtr), "MFCreateSample");
                ownSample = outPtr.get(Com.PTR, 0);
                Com.check((int) Com.mfCreateMemoryBuffer.invokeExact(size, outPtr2), "MFCreateMemoryBuffer");
                MemorySegment buf = outPtr2.get(Com.PTR, 0);
                // The sample takes its own reference to the buffer, so the local reference is
                // released right away.
                Com.call(ownSample, 42, Com.l(Com.PTR), buf);
                Com.release(buf);
                ownSize = size;
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Loads the frame size, stride, crop aperture, range and colour matrix of the chosen output
     * type into the fields that copyOut and the sink use.
     */
    private void readFormat(MemorySegment t) {
        if (Com.call(t, 8, Com.l(Com.PTR, Com.PTR), Com.guid(arena, MT_FRAME_SIZE), outLong) >= 0) {
            long fs = outLong.get(Com.LONG, 0);
            width = (int) (fs >>> 32);
            codedH = (int) fs;   // low half is the height
            height = codedH;     // until the aperture says otherwise
        }
        outInt.set(Com.INT, 0, 0);
        stride = Com.call(t, 7, Com.l(Com.PTR, Com.PTR), Com.guid(arena, MT_STRIDE), outInt) >= 0
                ? Math.abs(outInt.get(Com.INT, 0)) : width;
        MemorySegment area = arena.allocate(16, 4);
        if (Com.call(t, 15, Com.l(Com.PTR, Com.PTR, Com.INT, Com.PTR),
                Com.guid(arena, MT_APERTURE), area, 16, outInt2) >= 0) {
            int cw = area.get(Com.INT, 8);
            int chh = area.get(Com.INT, 12);
            if (cw > 0 && cw <= width) width = cw;
            if (chh > 0 && chh <= codedH) height = chh;
        }
        // Rounding down to even keeps the half-size chroma planes whole, so 721 becomes 720.
        width &= ~1;
        height &= ~1;
        outInt.set(Com.INT, 0, 0);
        fullRange = Com.call(t, 7, Com.l(Com.PTR, Com.PTR), Com.guid(arena, MT_NOMINAL_RANGE), outInt) >= 0
                && outInt.get(Com.INT, 0) == 1;
        outInt.set(Com.INT, 0, 0);
        int matrix = Com.call(t, 7, Com.l(Com.PTR, Com.PTR), Com.guid(arena, MT_MATRIX), outInt) >= 0
                ? outInt.get(Com.INT, 0) : 0;
        // 1 = BT.709, 2 = BT.601; unknown matrices are guessed from the height
        bt709 = matrix == 1 || (matrix != 2 && height >= 720);
    }

    /** Framed payload as an IMFMediaBuffer, unlocked and count set (the caller owns the reference). */
    private MemorySegment payload(byte[] data, int off, int len) {
        // The capacity allows twice the input plus 64 bytes, plus twice the avcC size while
        // parameter sets are still pending.
        int extra = !sentConfig && avcC != null ? avcC.length * 2 : 0;
        int cap = len * 2 + 64 + extra;
        try {
            Com.check((int) Com.mfCreateMemoryBuffer.invokeExact(cap, outPtr), "MFCreateMemoryBuffer");
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        MemorySegment buf = outPtr.get(Com.PTR, 0);
        Com.check(Com.call(buf, 3, Com.l(Com.PTR, Com.PTR, Com.PTR),
                outPtr2, MemorySegment.NULL, MemorySegment.NULL), "Lock");
        MemorySegment dst = outPtr2.get(Com.PTR, 0).reinterpret(cap);
        int p = 0;
        if (nalLength > 0) {
            // Parameter sets go in front of only the first payload after construction, flush or
            // reset.
            if (!sentConfig) p = config(dst, p);
            int end = off + len;
            // Each unit is a big-endian length followed by its bytes: with a 4-byte prefix, 00 00
            // 01 2C gives 300 bytes.
            for (int i = off; i + nalLength <= end; ) {
                int n = 0;
                for (int k = 0; k < nalLength; k++) n = (n << 8) | (data[i + k] & 0xFF);
                i += nalLength;
                // A zero length or one running past the end stops the loop, and the rest of the
                // payload is dropped.
                if (n <= 0 || i + n > end) break;
                MemorySegment.copy(START, 0, dst, ValueLayout.JAVA_BYTE, p, 4);
                MemorySegment.copy(data, i, dst, ValueLayout.JAVA_BYTE, p + 4, n);
                p += 4 + n;
                i += n;
            }
        } else {
            MemorySegment.copy(data, off, dst, ValueLayout.JAVA_BYTE, 0, len);
            p = len;
        }
        // Unlock first, then set the current length to the bytes actually written.
        Com.call(buf, 4, Com.l());
        Com.call(buf, 6, Com.l(Com.INT), p);
        // Set for VP9 too, where it has no effect on framing.
        sentConfig = true;
        return buf;   // dst is now stale
    }

    /** Frames the avcC parameter sets in front of dst; returns the new write position. */
    private int config(MemorySegment dst, int p) {
        byte[] c = avcC;
        int q = 5;
        for (int pass = 0; pass < 2 && q < c.length; pass++) {
            int count = pass == 0 ? c[q++] & 0x1F : c[q++] & 0xFF;
            for (int i = 0; i < count && q + 2 <= c.length; i++) {
                int n = ((c[q] & 0xFF) << 8) | (c[q + 1] & 0xFF);
                q += 2;
                if (q + n > c.length) return p;
                MemorySegment.copy(START, 0, dst, ValueLayout.JAVA_BYTE, p, 4);
                MemorySegment.copy(c, q, dst, ValueLayout.JAVA_BYTE, p + 4, n);
                p += 4 + n;
                q += n;
            }
        }
        return p;
    }

    @Override
    public void decode(byte[] data, int off, int len, long pts, VideoFrameSink sink) {
        if (closed) throw new IllegalStateException("closed");
        // After flush() the stream has ended, so start-of-stream is sent again before new input.
        if (!streaming) {
            Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_START_OF_STREAM, 0L);
            streaming = true;
        }
        MemorySegment buf = payload(data, off, len);
        MemorySegment sample;
        try {
            Com.check((int) Com.mfCreateSample.invokeExact(outPtr), "MFCreateSample");
            sample = outPtr.get(Com.PTR, 0);
        } catch (RuntimeException e) {
            Com.release(buf);
            throw e;
        } catch (Throwable t) {
            Com.release(buf);
            throw new IllegalStateException(t);
        }
        try {
            Com.call(sample, 42, Com.l(Com.PTR), buf);
            // The caller's pts is stored on the sample and comes back on the matching output in
            // deliver().
            Com.call(sample, 36, Com.l(Com.LONG), pts);
            int hr = Com.call(mft, 24, Com.l(Com.INT, Com.PTR, Com.INT), 0, sample, 0);
            // MF_E_NOTACCEPTING
            if (hr == 0xC00D36B5) {
                // was holding frames back: drain them and feed the same sample again
                drainOutputs(sink);
                hr = Com.call(mft, 24, Com.l(Com.INT, Com.PTR, Com.INT), 0, sample, 0);
            }
            // Any failure other than the one retry above, including a second not-accepting result,
            // throws.
            Com.check(hr, "ProcessInput");
        } finally {
            // Both references are dropped even when feeding fails; the transform keeps its own
            // reference if it needs the sample.
            Com.release(sample);
            Com.release(buf);
        }
        drainOutputs(sink);
    }

    /**
     * Pulls up to 64 outputs per call and returns once the transform needs more input; a stream
     * change re-picks the output type and counts against the same limit.
     */
    private void drainOutputs(VideoFrameSink sink) {
        for (int guard = 0; guard < 64; guard++) {
            outputData.fill((byte) 0);
            // When the transform does not provide samples, it writes into the reused ownSample.
            if (!providesSamples) outputData.set(Com.PTR, 8, ownSample);
            int hr = Com.call(mft, 25, Com.l(Com.INT, Com.INT, Com.PTR, Com.PTR), 0, 1, outputData, outputStatus);
            MemorySegment events = outputData.get(Com.PTR, 24);
            // Any event collection the transform returned is released on every pass, whatever the
            // result.
            if (!events.equals(MemorySegment.NULL)) Com.release(events);
            // MF_E_TRANSFORM_NEED_MORE_INPUT
            if (hr == 0xC00D6D72) return;
            // MF_E_TRANSFORM_STREAM_CHANGE
            if (hr == 0xC00D6D61) {
                pickOutput();
                continue;
            }
            Com.check(hr, "ProcessOutput");
            MemorySegment s = outputData.get(Com.PTR, 8);
            try {
                deliver(s, sink);
            } finally {
                // Only samples supplied by the transform are released; ownSample is kept for the
                // next pass.
                if (providesSamples) Com.release(s);
            }
        }
    }

    /**
     * Reads the timestamp, merges the sample into one buffer and locks it, preferring the 2D lock
     * because it reports the real pitch, then copies the planes out and unlocks the same way it
     * locked.
     */
    private void deliver(MemorySegment sample, VideoFrameSink sink) {
        Com.call(sample, 35, Com.l(Com.PTR), outLong);
        long pts = outLong.get(Com.LONG, 0);
        Com.check(Com.call(sample, 41, Com.l(Com.PTR), outPtr), "ConvertToContiguousBuffer");
        MemorySegment buf = outPtr.get(Com.PTR, 0);
        try {
            // IMF2DBuffer reports the real pitch when the buffer supports it
            MemorySegment two = MemorySegment.NULL;
            if (Com.call(buf, 0, Com.l(Com.PTR, Com.PTR), iid2D, outPtr2) >= 0)
                two = outPtr2.get(Com.PTR, 0);
            boolean locked2d = false;
            MemorySegment base;
            int pitch;
            if (!two.equals(MemorySegment.NULL)
                    && Com.call(two, 3, Com.l(Com.PTR, Com.PTR), outPtr2, outInt) >= 0) {
                locked2d = true;
                base = outPtr2.get(Com.PTR, 0);
                pitch = outInt.get(Com.INT, 0);
            } else {
                Com.check(Com.call(buf, 3, Com.l(Com.PTR, Com.PTR, Com.PTR),
                        outPtr2, MemorySegment.NULL, MemorySegment.NULL), "Lock");
                base = outPtr2.get(Com.PTR, 0);
                pitch = stride > 0 ? stride : width;   // plain Lock: fall back to the media type's stride
            }
            try {
                // The view covers the luma plane, the half-height chroma plane and one extra row:
                // pitch 1920 and codedH 1088 give 3133440 + 1920 = 3135360 bytes.
                copyOut(base.reinterpret((long) pitch * codedH * 3 / 2 + pitch), pitch, pts, sink);
            } finally {
                if (locked2d) Com.call(two, 4, Com.l());
                else Com.call(buf, 4, Com.l());
                Com.release(two);
            }
        } finally {
            Com.release(buf);
        }
    }

    /**
     * Copies width bytes from each luma row, then splits each interleaved chroma row, found at
     * pitch times codedH, into U (even bytes) and V (odd bytes).
     */
    private void copyOut(MemorySegment src, int pitch, long pts, VideoFrameSink sink) {
        int w = width, h = height, cw = w / 2, ch = h / 2;
        // Since width and height are even, cw*ch is exactly w*h/4, so this one check also covers
        // both chroma arrays.
        if (yPlane.length < w * h) {
            yPlane = new byte[w * h];
            uPlane = new byte[cw * ch];
            vPlane = new byte[cw * ch];
        }
        if (rowBuf.length < w) rowBuf = new byte[w];
        for (int r = 0; r < h; r++)
            MemorySegment.copy(src, ValueLayout.JAVA_BYTE, (long) r * pitch, yPlane, r * w, w);
        long uv = (long) pitch * codedH;
        for (int r = 0; r < ch; r++) {
            MemorySegment.copy(src, ValueLayout.JAVA_BYTE, uv + (long) r * pitch, rowBuf, 0, w);
            int o = r * cw;
            for (int i = 0; i < cw; i++) {
                uPlane[o + i] = rowBuf[2 * i];
                vPlane[o + i] = rowBuf[2 * i + 1];
            }
        }
        // With a null sink the frame is still decoded and copied, then discarded.
        if (sink != null)
            sink.frame(yPlane, uPlane, vPlane, 0, 0, w, cw, w, h, pts, fullRange, bt709);
    }

    @Override
    public void flush(VideoFrameSink sink) {
        if (closed || !streaming) return;
        Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_END_OF_STREAM, 0L);
        Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_DRAIN, 0L);
        drainOutputs(sink);
        streaming = false;
        sentConfig = false;   // parameter sets go out again with the next payload
    }

    @Override
    public void reset() {
        if (closed) return;
        Com.call(mft, 23, Com.l(Com.INT, Com.LONG), MSG_FLUSH, 0L);
        sentConfig = false;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        Com.release(ownSample);
        Com.release(mft);
        Com.release(manager);
        Com.release(device);
        ownSample = mft = manager = device = MemorySegment.NULL;
        try {
            // The MFShutdown result is read only to satisfy the exact invocation type, then
            // ignored.
            int unused = (int) Com.mfShutdown.invokeExact();
            // CoUninitialize runs only when the constructor counted its COM initialization.
            if (comInit) Com.coUninitialize.invokeExact();
        } catch (Throwable ignored) {
        }
        arena.close();
    }
}
