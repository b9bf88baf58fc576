/*
 * Drives one VA-API H.264 decode session. configure creates a config, a pool of SURFACES surfaces
 * and a context for the stream's size and profile, and reuses them while those stay the same. Each
 * picture is then one beginPicture, which submits the picture-parameter and scaling-matrix
 * buffers, followed by one slice call per slice, which submits the slice parameters, weight tables
 * and a copy of the slice bytes, and finally endPicture. output waits for a surface, reads it
 * through a cached NV12 image and splits the chroma into reusable I420 arrays for the sink. All
 * native structs live in one arena, are rewritten in place on every call, and are freed together
 * in close.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.codec.VideoFrameSink;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.List;

/**
 * The VA-API hardware half of the H.264 decoder: fills the VA parameter buffers from the parsed
 * headers, submits the slice data, and reads decoded NV12 surfaces back into I420 arrays.
 */
final class VaapiAccel implements Accel {
    /**
     * Size of the surface pool; maxPictures reports it, so the decoder's pool index maps straight
     * to surfaces[index].
     */
    private static final int SURFACES = 20;

    // struct sizes (bytes) of the va.h structures filled below
    private static final int PIC_SIZE = 36;
    private static final int PP_SIZE = 672;
    private static final int IQ_SIZE = 240;
    private static final int SP_SIZE = 3128;
    /**
     * Values for the flags word at offset 8 of each VAPictureH264 entry: invalid marks an empty
     * slot, and short or long marks the kind of reference.
     */
    private static final int FLAG_INVALID = 0x01, FLAG_SHORT = 0x08, FLAG_LONG = 0x10;

    /**
     * Owns every native segment until close, including the ones allocated later: configure's
     * attribute block, output's format block and any larger slice buffer.
     */
    private final Arena arena = Arena.ofShared();
    private final Va.Display display;
    private final MemorySegment dpy;
    /**
     * pp, iq and sp are rewritten for each picture or slice; out receives IDs from the create
     * calls; bufs holds the buffer IDs passed to vaRenderPicture; mapped receives the mapped
     * pointer; surfaces holds the pool's surface IDs.
     */
    private final MemorySegment pp, iq, sp, out, bufs, mapped, surfaces;
    private MemorySegment sliceData;
    /**
     * -1 means not created; surfaceW, surfaceH and profile record what the live context was built
     * for, so configure can compare against them.
     */
    private int config = -1, context = -1, surfaceW, surfaceH;
    private boolean haveSurfaces;
    private int profile = -1;

    private final MemorySegment image; // VAImage output struct
    private boolean haveImage;
    /**
     * The same arrays go to the sink on every output and are overwritten by the next one.
     */
    private byte[] y = new byte[0], u = new byte[0], v = new byte[0], row = new byte[0];
    /**
     * inPicture is true between a successful vaBeginPicture and endPicture; closed makes close run
     * only once.
     */
    private boolean inPicture, closed;

    VaapiAccel() {
        display = Va.openDisplay();
        dpy = display.dpy();

        pp = arena.allocate(PP_SIZE, 8);
        iq = arena.allocate(IQ_SIZE, 8);
        sp = arena.allocate(SP_SIZE, 8);
        out = arena.allocate(Va.INT);
        bufs = arena.allocate(Va.INT, 4);
        mapped = arena.allocate(Va.PTR);
        surfaces = arena.allocate(Va.INT, SURFACES);
        // Initial 1 MiB slice upload buffer, 16-byte aligned; slice replaces it when a NAL unit is
        // larger.
        sliceData = arena.allocate(1 << 20, 16);
        image = arena.allocate(120, 8); // sizeof(VAImage)
    }

    /** The VA profile for the SPS profile_idc: 66 maps to 13, 77 to 6 (Main), anything else to 7 (High). */
    static int profileFor(Sps s) {
        return switch (s.profile) {
            case 66 -> 13;
            case 77 -> 6;
            default -> 7;
        };
    }

    /**
     * Probes a profile by creating a config and destroying it at once; any nonzero status or
     * thrown error gives false, and the temporary arena frees the attribute and ID blocks.
     */
    boolean canDecode(int prof) {
        if (!Va.hasProfile(dpy, prof)) return false;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment attr = a.allocate(8, 4);
            attr.set(Va.INT, 0, 0);
            attr.set(Va.INT, 4, 1);
            MemorySegment id = a.allocate(Va.INT);
            int st = (int) Va.createConfig.invokeExact(dpy, prof, 1, attr, 1, id);
            if (st != 0) return false;
            int ignored = (int) Va.destroyConfig.invokeExact(dpy, id.get(Va.INT, 0));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Every profile the display exposes, for the fallback diagnostic. */
    String profiles() {
        var b = new StringBuilder("[");
        // Tries profile numbers -1 through 39 and lists the ones the display accepts, each
        // followed by a space, e.g. "[6 7 13 ]".
        for (int p = -1; p < 40; p++) if (Va.hasProfile(dpy, p)) b.append(p).append(' ');
        return b.append(']').toString();
    }

    @Override
    public int maxPictures() {
        return SURFACES;
    }

    @Override
    public void configure(Sps sps) {
        int w = sps.width(), h = sps.height();
        int prof = profileFor(sps);
        // Same size and profile as the live context: keep the config, surfaces and context.
        if (context >= 0 && w == surfaceW && h == surfaceH && prof == profile) return;
        // Also frees the cached image, which was sized for the old surfaces.
        destroyContext(); // new size or profile: tear down and rebuild
        try {
            MemorySegment attr = arena.allocate(8, 4);
            attr.set(Va.INT, 0, 0);
            attr.set(Va.INT, 4, 1);
            int st = (int) Va.createConfig.invokeExact(dpy, prof, 1, attr, 1, out);
            // A nonzero status from the Main request is retried once as High; any other failure
            // goes straight to the check.
            if (st != 0 && prof == 6) {
                // Main refused: fall back to a High config
                prof = 7;
                st = (int) Va.createConfig.invokeExact(dpy, prof, 1, attr, 1, out);
            }
            Va.check(st, "vaCreateConfig");
            config = out.get(Va.INT, 0);
            // Stores the SPS-derived value, not the fallback, so the reuse test on the next
            // configure compares against what profileFor returns.
            profile = profileFor(sps);
            Va.check((int) Va.createSurfaces.invokeExact(dpy, 1, w, h, surfaces, SURFACES,
                    MemorySegment.NULL, 0), "vaCreateSurfaces");
            // Set right after creation so destroyContext frees the surfaces even if
            // vaCreateContext then fails.
            haveSurfaces = true;
            surfaceW = w;
            surfaceH = h;
            Va.check((int) Va.createContext.invokeExact(dpy, config, w, h, 1, surfaces, SURFACES, out),
                    "vaCreateContext");
            // context is assigned last, so context >= 0 means every step of setup succeeded.
            context = out.get(Va.INT, 0);
        } catch (RuntimeException e) {
            // Failures from Va.check pass through unchanged; checked throwables from invokeExact
            // are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    @Override
    public int surfaceFor(int poolIndex) {
        // poolIndex must lie in 0..SURFACES-1; getAtIndex throws IndexOutOfBoundsException
        // otherwise.
        return surfaces.getAtIndex(Va.INT, poolIndex); // pool and surface indices are 1:1
    }

    /**
     * Writes one 36-byte entry at off: surface ID, frame index, flags, top POC and bottom POC;
     * bytes 20 to 35 are not touched, so callers zero the struct first.
     */
    private static void picture(MemorySegment s, long off, Picture p, boolean asRef) {
        // A null picture or one with no surface becomes an empty slot with surface -1.
        if (p == null || p.surface < 0) {
            s.set(Va.INT, off, -1);
            s.set(Va.INT, off + 4, 0); // frame_idx
            s.set(Va.INT, off + 8, FLAG_INVALID);
            s.set(Va.INT, off + 12, 0);
            s.set(Va.INT, off + 16, 0);
            return;
        }
        s.set(Va.INT, off, p.surface);
        // Long-term references carry LongTermFrameIdx; short-term ones carry frame_num.
        s.set(Va.INT, off + 4, p.longRef ? p.longTermFrameIdx : p.frameNum);
        // asRef false leaves flags at 0, as for CurrPic, whose flags beginPicture sets next.
        s.set(Va.INT, off + 8, asRef ? (p.longRef ? FLAG_LONG : FLAG_SHORT) : 0);
        s.set(Va.INT, off + 12, p.pocTop);
        s.set(Va.INT, off + 16, p.pocBottom);
    }

    @Override
    public void beginPicture(Picture cur, SliceHeader h, List<Picture> dpb) {
        Sps s = h.sps;
        Pps p = h.pps;

        // VAPictureParameterBufferH264
        pp.fill((byte) 0);
        picture(pp, 0, cur, false); // CurrPic: the surface we're decoding into
        // A reference picture gets the long-term flag only on an IDR marked long-term, and the
        // short-term flag otherwise.
        if (h.nalRefIdc != 0) pp.set(Va.INT, 8, h.longTermReference && h.idr ? FLAG_LONG : FLAG_SHORT);
        int n = 0;
        for (Picture r : dpb) {
            // Skips the current picture and non-references and stops at 16 entries; three
            // references fill offsets 36, 72 and 108, and the loop below marks the other 13 slots
            // empty.
            if (r == cur || !(r.shortRef || r.longRef) || n >= 16) continue;
            picture(pp, 36L + 36L * n, r, true);
            n++;
        }
        for (; n < 16; n++) picture(pp, 36L + 36L * n, null, false);
        // Sizes in macroblocks minus one: 1920 wide is 120 MBs, stored as 119.
        pp.set(ValueLayout.JAVA_SHORT, 612, (short) (s.widthMbs - 1));
        pp.set(ValueLayout.JAVA_SHORT, 614, (short) (s.heightMbs - 1));
        // Bit depths are stored minus 8, so 8-bit video gives 0.
        pp.set(ValueLayout.JAVA_BYTE, 616, (byte) (s.bitDepthLuma - 8));
        pp.set(ValueLayout.JAVA_BYTE, 617, (byte) (s.bitDepthChroma - 8));
        pp.set(ValueLayout.JAVA_BYTE, 618, (byte) s.maxNumRefFrames);

        // seq_fields bitfield: chroma format in bits 0–1, flags in bits 3–7, log2_max_frame_num
        // minus 4 in bits 8–11, POC type in bits 12–13, log2_max_poc_lsb minus 4 in bits 14–17
        // (POC type 0 only), bit 18 last; log2MaxFrameNum 8 contributes 4 << 8 = 0x400.
        int seq = (s.chromaFormat & 3)
                | (s.gapsAllowed ? 1 << 3 : 0) | (s.frameMbsOnly ? 1 << 4 : 0)
                | (s.mbaff ? 1 << 5 : 0) | (s.direct8x8Inference ? 1 << 6 : 0)
                | (s.level >= 31 ? 1 << 7 : 0)
                | ((s.log2MaxFrameNum - 4 & 0xF) << 8) | ((s.pocType & 3) << 12)
                | (((s.pocType == 0 ? s.log2MaxPocLsb - 4 : 0) & 0xF) << 14)
                | (s.deltaPicOrderAlwaysZero ? 1 << 18 : 0);
        pp.set(Va.INT, 620, seq);

        // pic_init_qp is stored minus 26, e.g. 26 gives 0; the zeroed struct leaves byte 629 at 0
        // anyway.
        pp.set(ValueLayout.JAVA_BYTE, 628, (byte) (p.initQp - 26));
        pp.set(ValueLayout.JAVA_BYTE, 629, (byte) 0);
        pp.set(ValueLayout.JAVA_BYTE, 630, (byte) p.chromaQpOffset);
        pp.set(ValueLayout.JAVA_BYTE, 631, (byte) p.chromaQpOffset2);

        // pic_fields bitfield; bit 5 stays clear and bit 10 marks a reference picture.
        int pic = (p.cabac ? 1 : 0) | (p.weightedPred ? 1 << 1 : 0) | ((p.weightedBipred & 3) << 2)
                | (p.transform8x8 ? 1 << 4 : 0) | (p.constrainedIntra ? 1 << 6 : 0)
                | (p.bottomFieldPicOrder ? 1 << 7 : 0) | (p.deblockingControl ? 1 << 8 : 0)
                | (p.redundantPicCnt ? 1 << 9 : 0) | (h.nalRefIdc != 0 ? 1 << 10 : 0);
        pp.set(Va.INT, 632, pic);
        pp.set(ValueLayout.JAVA_SHORT, 636, (short) h.frameNum);

        // VAIQMatrixBufferH264
        iq.fill((byte) 0);
        // Six 4x4 lists at a 16-byte stride fill bytes 0–95, and two 8x8 lists fill 96–223; the
        // last 16 bytes stay zero.
        for (int i = 0; i < 6; i++)
            MemorySegment.copy(p.scaling4[i], 0, iq, ValueLayout.JAVA_BYTE, i * 16L, 16);
        for (int i = 0; i < 2; i++)
            MemorySegment.copy(p.scaling8[i], 0, iq, ValueLayout.JAVA_BYTE, 96L + i * 64L, 64);

        try {
            Va.check((int) Va.beginPicture.invokeExact(dpy, context, cur.surface), "vaBeginPicture");
            // Set only after begin succeeds, so endPicture never ends a picture that was not
            // begun.
            inPicture = true;
            // Picture parameters are submitted first, then the scaling matrices, each in its own
            // render call.
            render(0, pp, PP_SIZE);
            render(1, iq, IQ_SIZE);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Creates a buffer from data, submits it through bufs slot 0, and destroys it in finally even
     * if rendering fails; the destroy status is ignored.
     */
    private void render(int type, MemorySegment data, int size) throws Throwable {
        Va.check((int) Va.createBuffer.invokeExact(dpy, context, type, size, 1, data, out), "vaCreateBuffer");
        int id = out.get(Va.INT, 0);
        bufs.set(Va.INT, 0, id);
        try {
            Va.check((int) Va.renderPicture.invokeExact(dpy, context, bufs, 1), "vaRenderPicture");
        } finally {
            int ignored = (int) Va.destroyBuffer.invokeExact(dpy, id);
        }
    }

    @Override
    public void slice(Picture cur, SliceHeader h, byte[] nal, int off, int len, int headerBits,
                      Picture[] l0, int n0, Picture[] l1, int n1) {
        // VASliceParameterBufferH264
        sp.fill((byte) 0); // zero the whole struct
        // Each slice goes in one buffer starting at offset 0 of sliceData; headerBits tells the
        // driver how many bits of the NAL unit precede the slice data.
        sp.set(Va.INT, 0, len); // slice_data_size
        sp.set(Va.INT, 4, 0);   // slice_data_offset
        sp.set(Va.INT, 8, 0);   // SLICE_DATA_FLAG_ALL
        sp.set(ValueLayout.JAVA_SHORT, 12, (short) headerBits); // slice_data_bit_offset
        sp.set(ValueLayout.JAVA_SHORT, 14, (short) h.firstMb);
        sp.set(ValueLayout.JAVA_BYTE, 16, (byte) h.type);
        sp.set(ValueLayout.JAVA_BYTE, 17, (byte) (h.directSpatial ? 1 : 0));
        // num_ref_idx_lX_active_minus1: the live reference list lengths, not the pool sizes
        sp.set(ValueLayout.JAVA_BYTE, 18, (byte) Math.max(0, n0 - 1));
        sp.set(ValueLayout.JAVA_BYTE, 19, (byte) Math.max(0, n1 - 1));
        sp.set(ValueLayout.JAVA_BYTE, 20, (byte) h.cabacInitIdc);
        // For example, slice QP 30 with initQp 26 stores 4.
        sp.set(ValueLayout.JAVA_BYTE, 21, (byte) (h.qp - h.pps.initQp)); // slice_qp_delta
        sp.set(ValueLayout.JAVA_BYTE, 22, (byte) h.disableDeblocking);
        // Both offsets are stored halved, so an alpha offset of -4 is stored as -2.
        sp.set(ValueLayout.JAVA_BYTE, 23, (byte) (h.alphaOffset / 2));
        sp.set(ValueLayout.JAVA_BYTE, 24, (byte) (h.betaOffset / 2));

        // 32 slots per list: RefPicList0 spans bytes 28–1179 and RefPicList1 spans 1180–2331;
        // slots past n0 or n1 are empty.
        for (int i = 0; i < 32; i++) {
            picture(sp, 28L + 36L * i, i < n0 ? l0[i] : null, true);
            picture(sp, 28L + 36L * 32 + 36L * i, i < n1 ? l1[i] : null, true);
        }

        // weight denominators: explicit from the header, 5 for implicit bi-prediction, else 0
        boolean implicit = !h.explicitWeights && n1 > 0 && h.pps.weightedBipred == 2;
        int lumaDenom = h.explicitWeights ? h.lumaLog2Wd : (implicit ? 5 : 0);
        int chromaDenom = h.explicitWeights ? h.chromaLog2Wd : (implicit ? 5 : 0);
        sp.set(ValueLayout.JAVA_BYTE, 2332, (byte) lumaDenom);
        sp.set(ValueLayout.JAVA_BYTE, 2333, (byte) chromaDenom);
        // List-0 layout: luma flag at 2334, 32 luma weights at 2336, offsets at 2400, chroma flag
        // at 2464, 32 weight pairs at 2466, offset pairs at 2594; list 1 repeats this from 2722
        // and ends at 3110, so the last 18 bytes stay zero.
        weights(h, 0, n0, lumaDenom, chromaDenom, 2334, 2336, 2400, 2464, 2466, 2594);
        weights(h, 1, n1, lumaDenom, chromaDenom, 2722, 2724, 2788, 2852, 2854, 2982);

        // grow the upload buffer with 50% headroom
        if (sliceData.byteSize() < len)
            sliceData = arena.allocate(len + (len >> 1), 16);
        // A 2,000,000-byte slice exceeds 1 MiB, so the check above allocates 3,000,000 bytes; the
        // old segment stays in the arena.
        MemorySegment.copy(nal, off, sliceData, ValueLayout.JAVA_BYTE, 0, len);
        try {
            Va.check((int) Va.createBuffer.invokeExact(dpy, context, 4, SP_SIZE, 1, sp, out),
                    "vaCreateBuffer");
            int headerBuf = out.get(Va.INT, 0);
            int st = (int) Va.createBuffer.invokeExact(dpy, context, 5, len, 1, sliceData, out);
            // If the data buffer cannot be created, the header buffer is destroyed before the
            // check throws.
            if (st != 0) {
                int ignored = (int) Va.destroyBuffer.invokeExact(dpy, headerBuf);
                Va.check(st, "vaCreateBuffer");
            }
            int dataBuf = out.get(Va.INT, 0);
            bufs.set(Va.INT, 0, headerBuf);
            bufs.set(Va.INT, 4, dataBuf);
            try {
                // Both buffers go in one call so the driver sees the parameters and data together;
                // finally destroys both either way.
                Va.check((int) Va.renderPicture.invokeExact(dpy, context, bufs, 2), "vaRenderPicture");
            } finally {
                int ignored = (int) Va.destroyBuffer.invokeExact(dpy, headerBuf);
                ignored = (int) Va.destroyBuffer.invokeExact(dpy, dataBuf);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * For each of n references, writes the luma weight and offset and two chroma weight and offset
     * pairs; entries without an explicit flag get weight 1 << denom (32 for denom 5) and offset 0,
     * and entries past n stay zero.
     */
    private void weights(SliceHeader h, int list, int n, int lumaDenom, int chromaDenom,
                         int lumaFlag, int lw, int lo, int chromaFlag, int cw, int co) {
        boolean anyL = false, anyC = false;
        for (int i = 0; i < n; i++) {
            boolean l = h.explicitWeights && h.lumaWeightFlag[list][i];
            boolean c = h.explicitWeights && h.chromaWeightFlag[list][i];
            anyL |= l;
            anyC |= c;
            sp.set(ValueLayout.JAVA_SHORT, lw + 2L * i, (short) (l ? h.lumaWeight[list][i] : 1 << lumaDenom));
            sp.set(ValueLayout.JAVA_SHORT, lo + 2L * i, (short) (l ? h.lumaOffset[list][i] : 0));
            for (int k = 0; k < 2; k++) {
                sp.set(ValueLayout.JAVA_SHORT, cw + 4L * i + 2L * k,
                        (short) (c ? h.chromaWeight[list][i][k] : 1 << chromaDenom));
                sp.set(ValueLayout.JAVA_SHORT, co + 4L * i + 2L * k, (short) (c ? h.chromaOffset[list][i][k] : 0));
            }
        }
        // Each list's flag is set if any of its entries has explicit weights.
        sp.set(ValueLayout.JAVA_BYTE, lumaFlag, (byte) (anyL ? 1 : 0));
        sp.set(ValueLayout.JAVA_BYTE, chromaFlag, (byte) (anyC ? 1 : 0));
    }

    @Override
    public void endPicture(Picture cur) {
        // Without a begun picture this does nothing; the flag is cleared before the call, so a
        // failed vaEndPicture does not leave it set.
        if (!inPicture) return;
        inPicture = false;
        try {
            Va.check((int) Va.endPicture.invokeExact(dpy, context), "vaEndPicture");
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    @Override
    public void output(Picture p, Sps s, VideoFrameSink sink, boolean fullRange, boolean bt709) {
        // Crops, then rounds down to even: 1088 rows with cropBottom 8 give 1080, and 1079 would
        // give 1078.
        int w = (p.width - s.cropLeft - s.cropRight) & ~1;
        int h = (p.height - s.cropTop - s.cropBottom) & ~1;
        try {
            // copy the decoded surface into a surface-sized NV12 image; the crop is applied at copy time
            Va.check((int) Va.syncSurface.invokeExact(dpy, p.surface), "vaSyncSurface");
            // The image is created once per context at surface size; destroyContext drops it, so a
            // new size makes a new one.
            if (!haveImage) {
                MemorySegment fmt = arena.allocate(48, 4); // VAImageFormat: fourcc NV12, byte order 1, 12 bpp
                fmt.set(Va.INT, 0, 842094158);
                fmt.set(Va.INT, 4, 1);
                fmt.set(Va.INT, 8, 12);
                Va.check((int) Va.createImage.invokeExact(dpy, fmt, surfaceW, surfaceH, image),
                        "vaCreateImage");
                haveImage = true;
            }
            int imageId = image.get(Va.INT, 0);      // VAImage.image_id
            int buf = image.get(Va.INT, 52);         // VAImage.buf
            // Reads the whole surface; copy applies the crop afterwards.
            Va.check((int) Va.getImage.invokeExact(dpy, p.surface, 0, 0, surfaceW, surfaceH, imageId),
                    "vaGetImage");
            Va.check((int) Va.mapBuffer.invokeExact(dpy, buf, mapped), "vaMapBuffer");
            try {
                int size = image.get(Va.INT, 60);    // VAImage.data_size
                // Reinterprets the mapped pointer to data_size bytes so that copy's reads are
                // bounds-checked.
                MemorySegment data = mapped.get(Va.PTR, 0).reinterpret(size);
                int pitchY = image.get(Va.INT, 68);  // pitches[0]
                int pitchUv = image.get(Va.INT, 72); // pitches[1]
                int offY = image.get(Va.INT, 80);    // offsets[0]
                int offUv = image.get(Va.INT, 84);   // offsets[1]
                copy(data, pitchY, pitchUv, offY, offUv, s.cropLeft, s.cropTop, w, h);
            } finally {
                // Unmaps even if copy throws.
                int ignored = (int) Va.unmapBuffer.invokeExact(dpy, buf);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        // Runs after unmapping; luma stride is w and chroma stride is w / 2. With a null sink the
        // frame is read back but not delivered.
        if (sink != null) sink.frame(y, u, v, 0, 0, w, w / 2, w, h, p.pts, fullRange, bt709);
    }

    /** Copy the NV12 image into the sink's I420 arrays, applying the crop rectangle. */
    private void copy(MemorySegment data, int pitchY, int pitchUv, int offY, int offUv,
                      int cl, int ct, int w, int h) {
        // Chroma is half size each way: 1920x1080 gives 960x540.
        int cw = w / 2, ch = h / 2;
        // w and h are even, so cw * ch is exactly w * h / 4, and growing on the luma size also
        // covers both chroma planes.
        if (y.length < w * h) {
            y = new byte[w * h];
            u = new byte[cw * ch];
            v = new byte[cw * ch];
        }
        // Scratch for one interleaved UV row of w bytes, which is cw U/V pairs.
        if (row.length < w) row = new byte[w];
        for (int r = 0; r < h; r++)
            MemorySegment.copy(data, ValueLayout.JAVA_BYTE, offY + (long) (ct + r) * pitchY + cl, y, r * w, w);
        for (int r = 0; r < ch; r++) {
            // Rows start at ct / 2 and the column at cl rounded down to even, keeping U/V pairs
            // aligned; cl 3 starts at byte 2, which is chroma column 1.
            MemorySegment.copy(data, ValueLayout.JAVA_BYTE, offUv + (long) (ct / 2 + r) * pitchUv + (cl & ~1),
                    row, 0, w);
            int o = r * cw;
            for (int i = 0; i < cw; i++) {
                // Even bytes are U and odd bytes are V.
                u[o + i] = row[2 * i];
                v[o + i] = row[2 * i + 1];
            }
        }
    }

    /**
     * Frees resources in reverse order of creation (image, context, surfaces, config) and resets
     * each marker, so a second call does nothing.
     */
    private void destroyContext() {
        try {
            if (haveImage) {
                int ignored = (int) Va.destroyImage.invokeExact(dpy, image.get(Va.INT, 0));
                haveImage = false;
            }
            if (context >= 0) {
                int ignored = (int) Va.destroyContext.invokeExact(dpy, context);
                context = -1;
            }
            if (haveSurfaces) {
                int ignored = (int) Va.destroySurfaces.invokeExact(dpy, surfaces, SURFACES);
                haveSurfaces = false;
            }
            if (config >= 0) {
                int ignored = (int) Va.destroyConfig.invokeExact(dpy, config);
                config = -1;
            }
        } catch (Throwable ignored) {
            // best-effort teardown
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // The display and then the arena are closed only after teardown, because the destroy calls
        // read surface and image IDs from arena memory.
        destroyContext();
        display.close();
        arena.close();
    }
}
