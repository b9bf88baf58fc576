/*
 * Decodes compressed video packets on an NVIDIA GPU through native calls and hands each displayed
 * picture to a sink as three separate 8-bit planes. decode passes each packet through stage, which
 * rewrites length-prefixed units into a start-code payload and puts the stream configuration first
 * when needed. parse then submits that payload to the native parser, which calls back into
 * onSequence (creates or keeps the decoder and sizes the host buffer), onDecode (decodes one
 * picture) and onDisplay (maps the frame, copies it to host memory and calls deliver). sink and
 * callbackError are set only for the length of one parse call, and errors raised in callbacks are
 * stored there and rethrown after the native call returns. The constructor acquires the shared
 * context, and close must run once to free the native objects and release that context.
 */
package com.ixrolio.velocityprime.codec.hw;

import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.VideoFrameSink;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;

/**
 * NVIDIA NVDEC via {@code nvcuvid}/{@code cuda}, driven by FFM. Each decoded NV12 frame is
 * copied to pinned host memory and deinterleaved into I420 planes for the sink.
 */
final class NvdecDecoder implements VideoDecoder {

    /**
     * Start-code prefix that stage and config write before every unit they copy into the payload.
     */
    private static final byte[] START = {0, 0, 0, 1};
    // Extra display delay accounted for in the surface count and the PTS queue.
    private static final int DISPLAY_DELAY = 1;

    /**
     * Written into the parser parameters and the decoder create info; it also decides packetOrder
     * and whether nalLength is set.
     */
    private final int codec;
    private final boolean packetOrder; // displayed frames take their PTS from the input queue
    private final byte[] avcC;
    /**
     * Owns the upcall stubs, the packet, procParams, the two out-cells and every payload segment,
     * so all of them stay valid until close.
     */
    private final Arena arena = Arena.ofShared();
    // Input PTS in submission order, consumed by the display callback.
    private final ArrayDeque<Long> order = new ArrayDeque<>();

    /**
     * Obtained from Nv.acquireContext and balanced by Nv.releaseContext in close, or in the
     * constructor if setup fails.
     */
    private final MemorySegment ctx;
    /**
     * Handle filled in by lockCreate, written into each decoder create block and destroyed in
     * close.
     */
    private final MemorySegment lock;
    /**
     * Native function pointers bound to this instance's three callbacks; createParser stores them
     * at offsets 48, 56 and 64 of the parser parameters.
     */
    private final MemorySegment seqStub;
    private final MemorySegment decodeStub;
    private final MemorySegment displayStub;
    /**
     * Reused by every parse call and zero-filled before each use.
     */
    private final MemorySegment packet;
    /**
     * Reused for every displayed frame and zero-filled before each map call.
     */
    private final MemorySegment procParams;
    private final MemorySegment outPtr;
    private final MemorySegment outPitch;

    /**
     * NULL means no parser exists; parse creates one lazily, and flush, reset and close destroy
     * it.
     */
    private MemorySegment parser = MemorySegment.NULL;
    /**
     * Stays NULL until the first successful sequence callback; onDecode rejects pictures while it
     * is NULL.
     */
    private MemorySegment decoder = MemorySegment.NULL;
    /**
     * Starts at 1 MiB and is replaced by a larger segment from the same arena when a packet needs
     * more room.
     */
    private MemorySegment payload; // Annex-B payload handed to the parser
    /**
     * Page-locked staging buffer; hostSize is its capacity and is 0 whenever it is NULL.
     */
    private MemorySegment host = MemorySegment.NULL; // host staging
    private long hostSize;
    /**
     * When set, it is the byte count of each length prefix, 1 to 4, taken from the low two bits of
     * avcC[4] plus one, so 0xFF gives 4.
     */
    private int nalLength; // 0 = Annex B
    /**
     * Tracks whether the configuration units have already been written into a payload for the
     * current parser.
     */
    private boolean sentConfig;

    /**
     * Even display size used for the output planes; the coded size, crop origin and surface count
     * below describe the current decoder.
     */
    private int width;
    private int height;
    private int surfaces;
    private int codedW;
    private int codedH;
    private int cropLeft;
    private int cropTop;
    private boolean fullRange;
    private boolean bt709;
    /**
     * Output planes reused across frames and grown only when a larger picture arrives.
     */
    private byte[] y = new byte[0];
    private byte[] u = new byte[0];
    private byte[] v = new byte[0];

    // Per-packet state read by the callbacks.
    private VideoFrameSink sink;
    /**
     * Upcalls must not let exceptions escape into native code, so each callback stores its failure
     * here and parse throws it once the native call returns.
     */
    private RuntimeException callbackError;
    private boolean closed;

    /**
     * Acquires the context first and then builds the lock, the stubs and the buffers; any failure
     * closes the arena and releases the context before rethrowing.
     */
    NvdecDecoder(int codec, byte[] avcC) throws Throwable {
        this.codec = codec;
        this.packetOrder = codec == 10 || codec == 11;
        this.avcC = avcC;
        this.ctx = Nv.acquireContext();
        try {
            MemorySegment l = arena.allocate(Nv.PTR);
            Nv.check((int) Nv.lockCreate.invokeExact(l, ctx), "cuvidCtxLockCreate");
            this.lock = l.get(Nv.PTR, 0);

            // A lookup made inside this class can reach the private callbacks, and bindTo fixes
            // the receiver so each handle matches the (pointer, pointer) to int descriptor.
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodType mt = MethodType.methodType(int.class, MemorySegment.class, MemorySegment.class);
            FunctionDescriptor fd = FunctionDescriptor.of(Nv.INT, Nv.PTR, Nv.PTR);
            seqStub = Nv.LINKER.upcallStub(
                    lk.findVirtual(NvdecDecoder.class, "onSequence", mt).bindTo(this), fd, arena);
            decodeStub = Nv.LINKER.upcallStub(
                    lk.findVirtual(NvdecDecoder.class, "onDecode", mt).bindTo(this), fd, arena);
            displayStub = Nv.LINKER.upcallStub(
                    lk.findVirtual(NvdecDecoder.class, "onDisplay", mt).bindTo(this), fd, arena);

            packet = arena.allocate(64, 8);
            procParams = arena.allocate(512, 8);
            outPtr = arena.allocate(Nv.LONG);
            outPitch = arena.allocate(Nv.INT);
            payload = arena.allocate(1 << 20, 16);

            // Input is treated as length-prefixed only for codec value 4 with at least 7 bytes of
            // avcC; otherwise nalLength stays 0 and packets pass through unchanged.
            if (codec == 4 && avcC != null && avcC.length >= 7) {
                nalLength = (avcC[4] & 0x03) + 1;
            }
        } catch (Throwable t) {
            arena.close();
            Nv.releaseContext();
            throw t;
        }
    }

    /**
     * Builds the parameter block in a temporary confined arena that is freed on return, with the
     * codec at offset 0 and the three callback pointers at 48 to 64.
     */
    private void createParser() throws Throwable {
        try (Arena a = Arena.ofConfined()) {
            MemorySegment p = a.allocate(256, 8);
            p.set(Nv.INT, 0, codec);
            p.set(Nv.INT, 4, 4);
            p.set(Nv.INT, 8, 0);
            p.set(Nv.INT, 12, 0);
            p.set(Nv.INT, 16, 1);
            p.set(Nv.PTR, 48, seqStub);
            p.set(Nv.PTR, 56, decodeStub);
            p.set(Nv.PTR, 64, displayStub);
            MemorySegment out = a.allocate(Nv.PTR);
            Nv.check((int) Nv.parserCreate.invokeExact(out, p), "cuvidCreateVideoParser");
            parser = out.get(Nv.PTR, 0);
        }
        sentConfig = false;
    }

    // --------------------------------------------------------------- callbacks

    /**
     * The sequence callback: returns the decode surface count, and only recreates the
     * decoder when the coded size, display size or required surfaces change.
     */
    private int onSequence(MemorySegment user, MemorySegment fmtPtr) {
        // On failure this returns 0 to the parser and leaves the error in callbackError for parse
        // to throw.
        try {
            MemorySegment f = fmtPtr.reinterpret(64);
            int cw = f.get(Nv.INT, 16);
            int ch = f.get(Nv.INT, 20);
            // Display rect: left, top, right, bottom.
            int left = f.get(Nv.INT, 24);
            int top = f.get(Nv.INT, 28);
            int right = f.get(Nv.INT, 32);
            int bottom = f.get(Nv.INT, 36);
            int minSurfaces = f.get(ValueLayout.JAVA_BYTE, 15) & 0xFF;
            int signal = f.get(ValueLayout.JAVA_BYTE, 56) & 0xFF;
            int matrix = f.get(ValueLayout.JAVA_BYTE, 59) & 0xFF;
            int depth = f.get(ValueLayout.JAVA_BYTE, 13) & 0xFF;
            int chroma = f.get(Nv.INT, 40);
            // Only depth 0 and chroma value 1 are accepted, because deliver assumes one byte per
            // sample and half-size chroma.
            if (depth != 0 || chroma != 1) {
                throw new IllegalStateException("Only 8-bit 4:2:0 video is decoded on the GPU");
            }
            // Clearing the low bit rounds the display size down to even, so right 1921 and left 0
            // gives 1920; deliver halves both dimensions for the chroma planes.
            int w = (right - left) & ~1;
            int h = (bottom - top) & ~1;
            // The parser's minimum is raised to at least 8, then the display delay and 3 more are
            // added: a minimum of 5 gives 12, and a minimum of 20 gives 24.
            int need = Math.max(minSurfaces, 8) + DISPLAY_DELAY + 3;
            fullRange = (signal & 8) != 0;
            // For matrix codes 0 and 2 the height decides, so 1080 rows sets bt709 and 480 rows
            // does not.
            bt709 = matrix == 1 || ((matrix == 2 || matrix == 0) && h >= 720);

            // The decoder is kept when sizes match and it already has enough surfaces, even if
            // fewer are now needed, and the existing count is returned.
            if (!decoder.equals(MemorySegment.NULL) && cw == codedW && ch == codedH
                    && w == width && h == height && need <= surfaces) {
                return surfaces;
            }
            destroyDecoder();

            // The create block is laid out field by field, with putLong advancing by the
            // platform's C long size and align padding before 8-byte fields, so offsets hold on
            // both 4-byte and 8-byte long platforms.
            final int cl = Nv.C_LONG_SIZE;
            try (Arena a = Arena.ofConfined()) {
                MemorySegment ci = a.allocate(256, 8);
                int o = 0;
                o = putLong(ci, o, cw);
                o = putLong(ci, o, ch);
                o = putLong(ci, o, need);
                ci.set(Nv.INT, o, codec); o += 4;
                ci.set(Nv.INT, o, 1); o += 4;
                // With 4-byte longs the offset is 20 here and stays 20; with 8-byte longs it is
                // 32, which is already aligned.
                o = align(o, cl);
                o = putLong(ci, o, 4L);
                o = putLong(ci, o, 0);
                o = putLong(ci, o, 0);
                o = putLong(ci, o, cw);
                o = putLong(ci, o, ch);
                o = putLong(ci, o, 0);
                // Source display area as four 16-bit values: left, top, right, bottom.
                ci.set(ValueLayout.JAVA_SHORT, o, (short) left);
                ci.set(ValueLayout.JAVA_SHORT, o + 2, (short) top);
                ci.set(ValueLayout.JAVA_SHORT, o + 4, (short) right);
                ci.set(ValueLayout.JAVA_SHORT, o + 6, (short) bottom);
                o += 8;
                ci.set(Nv.INT, o, 0); o += 4;
                ci.set(Nv.INT, o, 0); o += 4;
                o = align(o, cl);
                o = putLong(ci, o, w);
                o = putLong(ci, o, h);
                o = putLong(ci, o, 2L);
                o = align(o, 8);
                ci.set(Nv.PTR, o, lock); o += 8;
                // Target rectangle covers the whole even output size, from 0,0 to w,h.
                ci.set(ValueLayout.JAVA_SHORT, o, (short) 0);
                ci.set(ValueLayout.JAVA_SHORT, o + 2, (short) 0);
                ci.set(ValueLayout.JAVA_SHORT, o + 4, (short) w);
                ci.set(ValueLayout.JAVA_SHORT, o + 6, (short) h);
                MemorySegment out = a.allocate(Nv.PTR);
                // The create call runs between Nv.push(ctx) and an Nv.pop in finally, so the pop
                // happens even when the call throws.
                Nv.push(ctx);
                try {
                    Nv.check((int) Nv.decoderCreate.invokeExact(out, ci), "cuvidCreateDecoder");
                } finally {
                    Nv.pop(a);
                }
                decoder = out.get(Nv.PTR, 0);
            }
            // Recorded only after creation succeeds; if it fails the old decoder is already gone
            // and decoder stays NULL.
            codedW = cw;
            codedH = ch;
            cropLeft = left;
            cropTop = top;
            width = w;
            height = h;
            surfaces = need;
            // Host buffer for a 256-aligned NV12 frame plus slack.
            long dz = (long) align(w, 256) * h * 3 / 2 + 64 * 1024L;
            ensureHost(dz);
            return surfaces;
        } catch (Throwable t) {
            callbackError = t instanceof RuntimeException re ? re : new IllegalStateException(t.getMessage(), t);
            return 0;
        }
    }

    /**
     * Grows only, freeing the old buffer first, so a failed allocation leaves host NULL with
     * hostSize 0 rather than a stale size.
     */
    private void ensureHost(long size) throws Throwable {
        if (hostSize >= size) {
            return;
        }
        freeHost();
        try (Arena a = Arena.ofConfined()) {
            MemorySegment out = a.allocate(Nv.PTR);
            Nv.push(ctx);
            try {
                Nv.check((int) Nv.cuMemAllocHost.invokeExact(out, size), "cuMemAllocHost");
            } finally {
                Nv.pop(a);
            }
            // Reinterpreted to the allocated size so later copies from host are bounds-checked
            // against it.
            host = out.get(Nv.PTR, 0).reinterpret(size);
            hostSize = size;
        }
    }

    /** Writes a C {@code long} (32-bit on Windows, 64-bit on LP64 platforms). */
    private static int putLong(MemorySegment s, int o, long v) {
        // Returns the offset just past the written value so callers can chain field writes.
        if (Nv.C_LONG_SIZE == 8) {
            s.set(Nv.LONG, o, v);
        } else {
            s.set(Nv.INT, o, (int) v);
        }
        return o + Nv.C_LONG_SIZE;
    }

    /**
     * Rounds v up to a multiple of a, for example align(1921, 256) gives 2176 / 256 = 8 times 256
     * = 2048; a must be positive.
     */
    private static int align(int v, int a) {
        return (v + a - 1) / a * a;
    }

    /**
     * Returns 1 when decodePicture reports 0 and 0 otherwise, including when no decoder exists
     * because the sequence callback failed.
     */
    private int onDecode(MemorySegment user, MemorySegment pic) {
        try {
            if (decoder.equals(MemorySegment.NULL)) {
                return 0;
            }
            int rc = (int) Nv.decodePicture.invokeExact(decoder, pic);
            return rc == 0 ? 1 : 0;
        } catch (Throwable t) {
            callbackError = new IllegalStateException("cuvidDecodePicture: " + t.getMessage(), t);
            return 0;
        }
    }

    private int onDisplay(MemorySegment user, MemorySegment infoPtr) {
        // A NULL info pointer is acknowledged without touching the timestamp queue or mapping
        // anything.
        if (infoPtr.equals(MemorySegment.NULL)) {
            return 1; // EOS flush marker
        }
        try {
            MemorySegment info = infoPtr.reinterpret(32);
            int index = info.get(Nv.INT, 0);
            long pts = info.get(Nv.LONG, 16);
            // With a delay of 1 the queue is trimmed to two entries before the oldest is taken:
            // [10, 20, 30] drops 10, then returns 20 and leaves [30].
            if (packetOrder && !order.isEmpty()) {
                // Keep only the most recent submitted PTS before taking the oldest of them.
                while (order.size() > DISPLAY_DELAY + 1) {
                    order.poll();
                }
                pts = order.poll();
            }

            // Map, copy the NV12 frame to host memory, unmap.
            procParams.fill((byte) 0);
            procParams.set(Nv.INT, 0, 1); // progressive
            int rc = (int) Nv.mapFrame.invokeExact(decoder, index, outPtr, outPitch, procParams);
            if (rc != 0) {
                throw new IllegalStateException("cuvidMapVideoFrame failed (" + rc + ")");
            }
            long dev = outPtr.get(Nv.LONG, 0);
            int pitch = outPitch.get(Nv.INT, 0);
            // Full Y plane plus the half-height interleaved chroma plane at the mapped pitch, so
            // pitch 2048 and height 1080 gives 3,317,760 bytes.
            long bytes = (long) pitch * height * 3 / 2;
            try {
                // Growth sits inside the try so the frame is unmapped even if allocation or the
                // copy fails; the buffer can grow here when the pitch exceeds the estimate made in
                // onSequence.
                ensureHost(bytes + 64 * 1024L);
                Nv.check((int) Nv.cuMemcpyDtoH.invokeExact(host, dev, bytes), "cuMemcpyDtoH");
            } finally {
                int unmapped = (int) Nv.unmapFrame.invokeExact(decoder, dev);
            }
            // Runs after unmapping, since it reads only the host copy.
            deliver(pitch, pts);
            return 1;
        } catch (Throwable t) {
            callbackError = t instanceof RuntimeException re
                    ? re : new IllegalStateException(t.getMessage(), t);
            return 0;
        }
    }

    /** Copies the staged host NV12 frame into packed I420 and presents it. */
    private void deliver(int pitch, long pts) {
        // Copies w bytes from each pitched row, skipping the row padding the device adds.
        int w = width;
        int h = height;
        int cw = w / 2;
        int chh = h / 2;
        // Checking y alone is enough: because w and h are even, u and v always hold exactly a
        // quarter of y's length.
        if (y.length < w * h) {
            y = new byte[w * h];
            u = new byte[cw * chh];
            v = new byte[cw * chh];
        }
        for (int r = 0; r < h; r++) {
            MemorySegment.copy(host, ValueLayout.JAVA_BYTE, (long) r * pitch, y, r * w, w);
        }
        long base = (long) pitch * h; // NV12 interleaved UV follows the Y plane
        byte[] row = this.row.length >= w ? this.row : (this.row = new byte[w]);
        for (int r = 0; r < chh; r++) {
            MemorySegment.copy(host, ValueLayout.JAVA_BYTE, base + (long) r * pitch, row, 0, w);
            int o = r * cw;
            // In each interleaved row even bytes go to u and odd bytes to v, so U0 V0 U1 V1
            // becomes u = U0 U1 and v = V0 V1.
            for (int i = 0; i < cw; i++) {
                u[o + i] = row[2 * i];
                v[o + i] = row[2 * i + 1];
            }
        }
        // Read once; it is null outside parse, and then the frame is converted but not delivered.
        VideoFrameSink s = sink;
        if (s != null) {
            s.frame(y, u, v, 0, 0, w, cw, w, h, pts, fullRange, bt709);
        }
    }

    private byte[] row = new byte[0];

    // --------------------------------------------------------------- input

    private int stage(byte[] data, int off, int len) {
        int need = len * 2 + 1024 + (avcC == null ? 0 : avcC.length * 2);
        if (payload.byteSize() < need) {
            payload = arena.allocate(need + (need >> 1), 16);
        }
        int p = 0;
        // Configuration goes first, then every length-prefixed unit is rewritten with a start code
        // in its place.
        if (nalLength > 0) {
            if (!sentConfig) {
                p = config(p);
            }
            int end = off + len;
            int i = off;
            while (i + nalLength <= end) {
                int n = 0;
                for (int k = 0; k < nalLength; k++) {
                    // The prefix is read big-endian, so bytes 00 00 01 2C give a unit length of
                    // 300.
                    n = (n << 8) | (data[i + k] & 0xFF);
                }
                i += nalLength;
                // Scanning stops at a zero or negative length or at a unit that would run past the
                // packet, and the rest of the packet is dropped.
                if (n <= 0 || i + n > end) {
                    break;
                }
                MemorySegment.copy(START, 0, payload, ValueLayout.JAVA_BYTE, p, 4);
                p += 4;
                MemorySegment.copy(data, i, payload, ValueLayout.JAVA_BYTE, p, n);
                p += n;
                i += n;
            }
        } else {
            MemorySegment.copy(data, off, payload, ValueLayout.JAVA_BYTE, 0, len);
            p = len;
        }
        sentConfig = true;
        return p;
    }

    /** Converts the {@code AVCC} extradata into start-code SPS/PPS. */
    private int config(int p) {
        byte[] c = avcC;
        int q = 5;
        int sps = c[q++] & 0x1f;
        for (int i = 0; i < sps && q + 2 <= c.length; i++) {
            int n = ((c[q] & 0xFF) << 8) | (c[q + 1] & 0xFF);
            q += 2;
            if (q + n > c.length) {
                break;
            }
            MemorySegment.copy(START, 0, payload, ValueLayout.JAVA_BYTE, p, 4);
            MemorySegment.copy(c, q, payload, ValueLayout.JAVA_BYTE, p + 4, n);
            p += 4 + n;
            q += n;
        }
        // Without a byte left for the second count, only the first group is written.
        if (q >= c.length) {
            return p;
        }
        int pps = c[q++] & 0xFF;
        for (int i = 0; i < pps && q + 2 <= c.length; i++) {
            int n = ((c[q] & 0xFF) << 8) | (c[q + 1] & 0xFF);
            q += 2;
            if (q + n > c.length) {
                break;
            }
            MemorySegment.copy(START, 0, payload, ValueLayout.JAVA_BYTE, p, 4);
            MemorySegment.copy(c, q, payload, ValueLayout.JAVA_BYTE, p + 4, n);
            p += 4 + n;
            q += n;
        }
        return p;
    }

    /**
     * Sets sink and clears callbackError before the native call, and clears sink in finally so
     * later callbacks cannot reach a sink from an earlier call.
     */
    private void parse(int len, int flags, long pts, VideoFrameSink s) {
        if (closed) {
            throw new IllegalStateException("closed");
        }
        sink = s;
        callbackError = null;
        try (Arena a = Arena.ofConfined()) {
            if (parser.equals(MemorySegment.NULL)) {
                createParser();
            }
            final int cl = Nv.C_LONG_SIZE;
            // CUVIDSOURCEDATAPACKET: flags, payload size, payload, timestamp.
            packet.fill((byte) 0);
            // Fields sit at 0, cl, 2cl and 2cl + 8, which is 0, 8, 16, 24 with 8-byte C longs and
            // 0, 4, 8, 16 with 4-byte ones.
            putLong(packet, 0, flags);    // flags (end of stream = 1)
            putLong(packet, cl, len);     // payload size
            packet.set(Nv.PTR, 2L * cl, len > 0 ? payload : MemorySegment.NULL);
            packet.set(Nv.LONG, 2L * cl + 8, pts);
            Nv.push(ctx);
            int rc;
            try {
                rc = (int) Nv.parserParse.invokeExact(parser, packet);
            } finally {
                Nv.pop(a);
            }
            // A stored callback error is thrown ahead of the parser's own return code.
            if (callbackError != null) {
                throw callbackError;
            }
            if (rc != 0) {
                throw new IllegalStateException("cuvidParseVideoData failed (" + rc + ")");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("NVDEC failed: " + t.getMessage(), t);
        } finally {
            sink = null;
        }
    }

    @Override
    public void decode(byte[] data, int off, int len, long pts, VideoFrameSink s) {
        // When staging yields no bytes, nothing is queued or parsed, which keeps the timestamp
        // queue in step with the packets actually submitted.
        int n = stage(data, off, len);
        if (n <= 0) {
            return;
        }
        if (packetOrder) {
            order.add(pts);
            // The queue holds at most 8 timestamps, dropping the oldest first.
            while (order.size() > 8) { order.poll(); }
        }
        parse(n, 0x0a, pts, s);
    }

    @Override
    public void flush(VideoFrameSink s) {
        if (parser.equals(MemorySegment.NULL)) {
            return;
        }
        parse(0, 0x01, 0, s); // end of stream drains the parser
        // The parser is recreated, with config resent, on the next decode.
        destroyParser();
        order.clear();
    }

    @Override
    public void reset() {
        destroyParser();
        order.clear();
    }

    /**
     * Errors from the native destroy call are ignored; clearing sentConfig makes the next staged
     * packet carry the configuration again.
     */
    private void destroyParser() {
        if (!parser.equals(MemorySegment.NULL)) {
            try {
                int rc = (int) Nv.parserDestroy.invokeExact(parser);
            } catch (Throwable ignored) {
            }
            parser = MemorySegment.NULL;
        }
        sentConfig = false;
    }

    /**
     * Destroys within the pushed context and ignores errors, always leaving decoder NULL.
     */
    private void destroyDecoder() {
        if (!decoder.equals(MemorySegment.NULL)) {
            try (Arena a = Arena.ofConfined()) {
                Nv.push(ctx);
                try {
                    int rc = (int) Nv.decoderDestroy.invokeExact(decoder);
                } finally {
                    Nv.pop(a);
                }
            } catch (Throwable ignored) {
            }
            decoder = MemorySegment.NULL;
        }
    }

    /**
     * Frees the buffer within the pushed context, ignores errors and resets the capacity so
     * ensureHost will allocate again.
     */
    private void freeHost() {
        if (!host.equals(MemorySegment.NULL)) {
            try (Arena a = Arena.ofConfined()) {
                Nv.push(ctx);
                try {
                    int rc = (int) Nv.cuMemFreeHost.invokeExact(host);
                } finally {
                    Nv.pop(a);
                }
            } catch (Throwable ignored) {
            }
            host = MemorySegment.NULL;
            hostSize = 0;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        destroyParser();
        destroyDecoder();
        freeHost();
        try {
            int rc = (int) Nv.lockDestroy.invokeExact(lock);
        } catch (Throwable ignored) {
        }
        arena.close();
        Nv.releaseContext();
    }
}
