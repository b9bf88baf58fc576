/*
 * Decodes H.264 video from either length-prefixed NAL units (when an avcC record set a length
 * size) or Annex B start-code streams, storing parameter sets in id-indexed tables and turning
 * slices into pictures. A picture opens at a slice whose first macroblock is 0. It closes at the
 * next such slice, at the end of each decode call, or on flush. Its slices go either to the accel
 * back end or to SliceDecoder, with a deblock worker fed decoded rows. Closing a picture marks
 * references, advances picture-order state, adds it to the DPB and emits pictures in (sequence,
 * POC) order once more are waiting than reorderDepth allows. Every NAL is unescaped into the one
 * shared rbsp buffer and parsed through the one shared BitReader, so each NAL is fully consumed
 * before the next is read.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.VideoFrameSink;
import com.ixrolio.velocityprime.internal.BitReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.264 decoder.
 * Handles the picture lifecycle (POC, reference marking, reorder and DPB bumping)
 * and drives {@link SliceDecoder} per slice.
 */
public final class H264Decoder implements VideoDecoder {

    /**
     * Indexed by parameter set id; a later SPS with the same id replaces the earlier entry.
     */
    private final Sps[] sps = new Sps[32];
    /**
     * Indexed by PPS id; a later PPS with the same id replaces the earlier entry.
     */
    private final Pps[] pps = new Pps[256];
    private final SliceDecoder slices = new SliceDecoder();
    /**
     * The worker reads sliceParams through this supplier, so it still sees the array after slice()
     * swaps in a larger copy.
     */
    private final DeblockWorker deblock = new DeblockWorker(() -> this.sliceParams);
    private final BitReader br = new BitReader();

    /**
     * pool holds every allocated picture; dpb is the subset still referenced or waiting for
     * output, and pooled pictures outside it are reused by obtain.
     */
    private final List<Picture> pool = new ArrayList<>();
    private final List<Picture> dpb = new ArrayList<>();
    /**
     * Reference lists hold up to 32 active entries plus one spare slot, which modify uses when it
     * shifts entries right at index active.
     */
    private final Picture[] l0 = new Picture[33];
    private final Picture[] l1 = new Picture[33];
    /**
     * Scratch array for the initial list order, before it is cut to the active count.
     */
    private final Picture[] tmpList = new Picture[33];

    private Deblock.Params[] sliceParams = new Deblock.Params[16];

    /**
     * Unescaped NAL payload, grown by unescape, with up to 8 zero bytes after the data for the bit
     * readers.
     */
    private byte[] rbsp = new byte[64 * 1024];
    /**
     * Zero selects Annex B start-code parsing in decode; configure sets 1 to 4.
     */
    private int nalLengthSize;
    /**
     * Macroblock state sized to the active SPS; created and used only on the CPU path.
     */
    private MbInfo info;

    // current picture
    private Picture cur;
    /**
     * Header of the first slice of cur; finishPicture uses it for reference marking and order
     * state.
     */
    private SliceHeader curHeader;
    /**
     * Number of slices begun in cur; it is the index into sliceParams and is passed to
     * SliceDecoder.
     */
    private int sliceCount;
    /**
     * SPS of the last started picture; a change in its macroblock size resets the DPB, and emit
     * crops with it.
     */
    private Sps activeSps;

    // picture-order state
    private int prevPocMsb, prevPocLsb; // POC type 0
    private int prevFrameNum, prevFrameNumOffset; // POC types 1 and 2
    private int frameNumOffset;
    /**
     * -1 means no long-term index is allowed; set by IDR pictures and by MMCO 4 and 5.
     */
    private int maxLongTermIdx = -1;

    // decoder control
    private boolean skipNonRef;
    /**
     * Cleared by startPicture and set when a slice of the current picture throws.
     */
    private boolean broken;
    /**
     * While true, the remaining slices of the current picture are dropped.
     */
    private boolean skipping;
    /**
     * Incremented for each IDR and each MMCO 5 picture; pictures carry it as sequence, so bump
     * outputs an older sequence before a newer one whatever their POCs.
     */
    private long epoch;

    /** Optional GPU back end (null = CPU path). */
    private final Accel accel;
    /** Top and bottom POC of the current picture. */
    private int lastTop, lastBottom;
    /** POC-type-0 MSB/LSB of the current reference picture, committed only at {@code finishPicture}. */
    private int pendingMsb, pendingLsb;

    public H264Decoder() {
        this((Accel) null);
    }

    /** Decoder with an optional hardware back end. */
    H264Decoder(Accel accel) {
        this.accel = accel;
        // One deblocking parameter set per slice; slice() grows the array when needed.
        for (int i = 0; i < sliceParams.length; i++) sliceParams[i] = new Deblock.Params();
        // Routes the slice decoder's row notifications to the deblock worker.
        slices.rowListener = deblock::rowsDecoded;
    }

    /** Decoder with an optional hardware back end, configured from an avcC record. */
    H264Decoder(byte[] avcC, Accel accel) {
        this(accel);
        // A record under 7 bytes, or null, leaves nalLengthSize at 0, so decode then expects start
        // codes.
        if (avcC != null && avcC.length >= 7) configure(avcC);
    }

    public H264Decoder(byte[] avcC) {
        this((Accel) null);
        if (avcC != null && avcC.length >= 7) configure(avcC);
    }

    /**
     * Byte 4's low two bits give the length-field size minus one (0xFF gives 4 bytes), and byte
     * 5's low five bits give the SPS count. Each entry is a 16-bit big-endian length followed by
     * the NAL, then a PPS count byte and entries in the same form. The pts Long.MIN_VALUE and null
     * sink keep emit from outputting anything.
     */
    private void configure(byte[] c) {
        nalLengthSize = (c[4] & 3) + 1;
        int n = c[5] & 31;
        int p = 6;

        // A truncated length field or payload ends the list, and the remaining entries are
        // ignored.
        for (int i = 0; i < n && p + 2 <= c.length; i++) {
            int len = ((c[p] & 0xff) << 8) | (c[p + 1] & 0xff);
            p += 2;
            if (p + len > c.length) break;
            nal(c, p, len, Long.MIN_VALUE, null);
            p += len;
        }

        // Record without a PPS section.
        if (p >= c.length) return;
        n = c[p++] & 0xff;
        for (int i = 0; i < n && p + 2 <= c.length; i++) {
            int len = ((c[p] & 0xff) << 8) | (c[p + 1] & 0xff);
            p += 2;
            if (p + len > c.length) break;
            nal(c, p, len, Long.MIN_VALUE, null);
            p += len;
        }
    }

    @Override
    public void skipNonReference(boolean skip) {
        skipNonRef = skip;
    }

    @Override
    public void decode(byte[] data, int off, int len, long pts, VideoFrameSink sink) {
        int end = off + len;

        if (nalLengthSize > 0) {
            for (int p = off; p + nalLengthSize <= end; ) {
                int n = 0;
                // Big-endian length, e.g. the 4 bytes 00 00 01 2C give 300.
                for (int i = 0; i < nalLengthSize; i++)
                    n = (n << 8) | (data[p + i] & 0xff);
                p += nalLengthSize;
                // A zero length or one running past the buffer ends parsing. With 4-byte lengths a
                // set top bit makes n negative and also stops here.
                if (n <= 0 || p + n > end) break;
                nal(data, p, n, pts, sink);
                p += n;
            }
        } else {
            // Position just after the first 00 00 01, where the NAL header byte sits.
            int p = nextStart(data, off, end);
            while (p >= 0 && p < end) {
                int q = nextStart(data, p, end);
                // q - 3 is where the next 00 00 01 begins; for a 4-byte code 00 00 00 01 the extra
                // leading zero is left for the next line to strip.
                int stop = q < 0 ? end : q - 3; // start of the next prefix
                while (stop > p && data[stop - 1] == 0) stop--; // trailing zeros
                if (stop > p) nal(data, p, stop - p, pts, sink);
                p = q;
            }
        }

        // Each decoded buffer ends the current picture.
        finishPicture(sink);
    }

    /**
     * Returns the index just past the first 00 00 01 at or after from, or -1; i + 2 < end keeps
     * all three bytes inside the range.
     */
    private static int nextStart(byte[] d, int from, int end) {
        for (int i = from; i + 2 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) return i + 3;
        }
        return -1;
    }

    /** Removes 00 00 03 emulation prevention; returns rbsp length. */
    private int unescape(byte[] d, int off, int len) {
        // Grows to 1.5 times the length plus 8, e.g. len 100000 gives 150008, so the 8 padding
        // bytes always fit.
        if (rbsp.length < len + 8) rbsp = new byte[len + (len >> 1) + 8];
        int n = 0;
        int zeros = 0;
        for (int i = off; i < off + len; i++) {
            int b = d[i] & 0xff;
            // After two zero bytes a 03 is dropped and the count restarts, so 00 00 03 00 becomes
            // 00 00 00.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            rbsp[n++] = (byte) b;
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        // zero padding past the end for the readers
        Arrays.fill(rbsp, n, Math.min(rbsp.length, n + 8), (byte) 0);
        return n;
    }

    /**
     * Header byte: low five bits are the NAL type, bits 5 and 6 the ref idc; e.g. 0x65 gives type
     * 5 (IDR slice) and ref idc 3. Types other than 1, 5, 7 and 8 are ignored.
     */
    private void nal(byte[] d, int off, int len, long pts, VideoFrameSink sink) {
        if (len < 1) return;
        int header = d[off] & 0xff;
        int type = header & 0x1f;
        int refIdc = (header >> 5) & 3;

        switch (type) {
            case 7 -> { // SPS
                // Parameter sets are parsed from the payload after the one-byte header.
                int n = unescape(d, off + 1, len - 1);
                br.reset(rbsp, 0, n);
                Sps s = Sps.parse(br);
                sps[s.id] = s;
            }
            case 8 -> { // PPS
                int n = unescape(d, off + 1, len - 1);
                br.reset(rbsp, 0, n);
                Pps p = Pps.parse(br, sps);
                pps[p.id] = p;
            }
            case 1, 5 -> slice(d, off, len, type, refIdc, pts, sink);
            default -> {
            }
        }
    }

    private void slice(byte[] d, int off, int len, int type, int refIdc, long pts, VideoFrameSink sink) {
        int n = unescape(d, off + 1, len - 1);
        br.reset(rbsp, 0, n);
        SliceHeader h = SliceHeader.parse(br, type, refIdc, sps, pps);

        if (h.redundantPicCnt > 0) return; // redundant slice – keep the main one

        // A slice starting at macroblock 0 closes the previous picture before opening a new one.
        if (h.firstMb == 0) {
            finishPicture(sink);
            // Skip non-reference pictures on request, and non-IDR, non-intra pictures without references.
            skipping = (refIdc == 0 && skipNonRef) || (!h.idr && dpb.isEmpty() && h.type != 2);
            if (skipping) return;
            startPicture(h, pts, sink);
        } else if (cur == null || skipping) {
            return;
        }

        // append to the slice parameter queue (indexed by slice number for the deblock worker)
        if (sliceCount == sliceParams.length) {
            // Doubles the queue and fills the new tail with fresh Params objects, keeping slots
            // already in use.
            sliceParams = java.util.Arrays.copyOf(sliceParams, sliceCount * 2);
            for (int i = sliceCount; i < sliceParams.length; i++) sliceParams[i] = new Deblock.Params();
        }
        Deblock.Params prm = sliceParams[sliceCount];
        prm.disable = h.disableDeblocking;
        prm.alpha = h.alphaOffset;
        prm.beta = h.betaOffset;

        int n0 = 0;
        int n1 = 0;
        if (h.type != 2) n0 = buildList(h, 0, l0);
        if (h.type == 1) n1 = buildList(h, 1, l1);

        try {
            // The header offset counts from the payload after the NAL header byte, so 8 bits are
            // added for that byte.
            if (accel != null) accel.slice(cur, h, d, off, len, 8 + h.dataBitOffset, l0, n0, l1, n1);
            else slices.decode(h, rbsp, n, cur, info, l0, n0, l1, n1, sliceCount);
        } catch (RuntimeException e) {
            broken = true; // mark the picture as damaged
            throw e;
        } finally {
            // Counted even on failure, so a later slice of the picture gets its own Params slot.
            sliceCount++;
        }
    }

    // ---- picture management

    private void startPicture(SliceHeader h, long pts, VideoFrameSink sink) {
        Sps s = h.sps;

        // First picture or geometry change – start from an empty DPB.
        if (activeSps == null || activeSps.widthMbs != s.widthMbs || activeSps.heightMbs != s.heightMbs) {
            // Pictures of the old geometry are output first, then DPB and pool are dropped because
            // their buffers no longer fit.
            flush(sink);
            dpb.clear();
            pool.clear();
            if (accel != null) accel.configure(s);
            else info = new MbInfo(s.widthMbs, s.heightMbs);
        }
        activeSps = s;

        if (h.idr) {
            // A new coded video sequence: drain pending output (unless told to drop it),
            // forget all references and restart the picture-order state.
            if (!h.noOutputOfPriorPics) flushOutput(sink);
            // Pictures waiting for output have already been emitted above unless
            // no_output_of_prior_pics is set, in which case their output is cancelled here.
            for (Picture p : dpb) {
                p.shortRef = false;
                p.longRef = false;
                if (h.noOutputOfPriorPics) p.outputNeeded = false;
            }
            removeUnused();
            prevPocMsb = 0;
            prevPocLsb = 0;
            prevFrameNumOffset = 0;
            prevFrameNum = 0;
            // New sequence number, so the pictures of this sequence are output after any still
            // waiting from the previous one.
            epoch++;
        }

        // May output waiting pictures or evict the oldest reference to free a buffer.
        cur = obtain(s.widthMbs, s.heightMbs, sink);
        cur.begin();
        cur.frameNum = h.frameNum;
        cur.idr = h.idr;
        cur.pts = pts;
        cur.sequence = epoch;
        // poc() also sets lastTop and lastBottom, read just below, so this call must come first.
        cur.poc = poc(h, s);
        cur.pocTop = lastTop;
        cur.pocBottom = lastBottom;
        curHeader = h;
        sliceCount = 0;
        broken = false;

        // Refreshes frameNumWrap and picNum for the new frame_num before any slice builds or
        // modifies lists.
        updatePicNums(h.frameNum, s);
        // The accel back end keeps its own macroblock state, so the CPU reset below is skipped.
        if (accel != null) {
            accel.beginPicture(cur, h, dpb);
            return;
        }
        info.reset();
        java.util.Arrays.fill(cur.intra, false);
        deblock.begin(cur, info);
    }

    /**
     * Search order: a free, fitting, pooled picture outside the DPB; else a new one while under
     * the limit; else output one waiting picture and retry; else evict the reference with the
     * smallest frameNumWrap and retry. With no reference left, the CPU path allocates past the
     * limit and the accel path throws.
     */
    private Picture obtain(int width, int height, VideoFrameSink sink) {
        // GPU surfaces are capped by the back end.
        int limit = accel != null ? Math.min(dpbSize() + 2, accel.maxPictures()) : dpbSize() + 2;
        while (true) {
            for (Picture p : pool) {
                if (p.free() && !dpb.contains(p) && p.fits(width, height)) return p;
            }
            if (pool.size() < limit) {
                Picture p = newPicture(width, height);
                pool.add(p);
                return p;
            }
            // Nothing free: push out pending output first.
            if (bump(sink)) continue;
            // Otherwise evict the oldest reference picture.
            Picture oldest = null;
            for (Picture p : dpb) {
                // Compares frameNumWrap, which updatePicNums refreshes only for short-term
                // pictures.
                if (p.isRef() && (oldest == null || p.frameNumWrap < oldest.frameNumWrap)) oldest = p;
            }
            if (oldest == null) {
                if (accel != null) throw new IllegalStateException("No free GPU surface");
                Picture p = newPicture(width, height);
                pool.add(p);
                return p;
            }
            // Once unmarked, removeUnused may drop it from the DPB so the next pass can reuse it.
            oldest.shortRef = false;
            oldest.longRef = false;
            removeUnused();
        }
    }

    private Picture newPicture(int width, int height) {
        Picture p = new Picture(width, height, accel != null);
        // Surface index equals the picture's position in the pool.
        if (accel != null) p.surface = accel.surfaceFor(pool.size());
        return p;
    }

    /** MaxDpbFrames for the active SPS (A.3.1). */
    private int dpbSize() {
        Sps s = activeSps;
        if (s == null) return 16;
        // The limit is max_dec_frame_buffering when signalled, raised to maxNumRefFrames and
        // capped at 16.
        if (s.maxDecFrameBuffering > 0) return Math.min(16, Math.max(s.maxDecFrameBuffering, s.maxNumRefFrames));
        int maxDpbMbs = switch (s.level) {
            case 9, 10 -> 396;
            case 11 -> 900;
            case 12, 13, 20 -> 2376;
            case 21 -> 4752;
            case 22, 30 -> 8100;
            case 31 -> 18000;
            case 32 -> 20480;
            case 40, 41 -> 32768;
            case 42 -> 34816;
            case 50 -> 110400;
            case 51, 52 -> 184320;
            default -> 696320;
        };
        // Level limit divided by frame size; e.g. level 31 at 80x45 macroblocks gives 18000 / 3600
        // = 5 frames, then clamped to at least maxNumRefFrames and to 1..16.
        int frames = maxDpbMbs / Math.max(1, s.widthMbs * s.heightMbs);
        return Math.max(1, Math.min(16, Math.max(frames, s.maxNumRefFrames)));
    }

    /** How many pictures the output bumping may hold back. Streams signalling
     *  {@code max_num_reorder_frames} use that value. */
    private int reorderDepth() {
        Sps s = activeSps;
        // A negative value means the stream did not signal a reorder count.
        if (s != null && s.numReorderFrames >= 0) return s.numReorderFrames;
        // Baseline (no B frames) and POC type 2 (display order = decode order): display when decoded.
        // Otherwise wait for a full DPB before the order is known.
        if (s != null && (s.profile == 66 || s.pocType == 2)) return 0;
        return dpbSize();
    }

    // ---- picture order count (8.2.1)

    private int poc(SliceHeader h, Sps s) {
        int maxFrameNum = 1 << s.log2MaxFrameNum;
        switch (s.pocType) {
            case 0: {
                int maxLsb = 1 << s.log2MaxPocLsb;
                int lsb = h.pocLsb;
                int msb;
                // MSB wraps by half the LSB range: with maxLsb 16, prev lsb 14 and new lsb 2
                // differ by 12 >= 8, so msb rises by 16 and top becomes 18. Going from 2 to 14
                // lowers it by 16 instead.
                if (lsb < prevPocLsb && prevPocLsb - lsb >= maxLsb / 2) msb = prevPocMsb + maxLsb;
                else if (lsb > prevPocLsb && lsb - prevPocLsb > maxLsb / 2) msb = prevPocMsb - maxLsb;
                else msb = prevPocMsb;

                int top = msb + lsb;
                int bottom = top + h.deltaPocBottom;
                lastTop = top;
                lastBottom = bottom;
                // Only reference pictures stage their MSB and LSB; finishPicture commits them
                // after marking.
                if (h.nalRefIdc != 0) {
                    // prev POC state advances when the picture is finished
                    pendingMsb = msb;
                    pendingLsb = lsb;
                }
                return Math.min(top, bottom);
            }
            case 1: {
                // A frame_num below the previous one means it wrapped, so the offset grows by
                // maxFrameNum, e.g. 15 then 1 with maxFrameNum 16.
                int fno = h.idr ? 0
                        : prevFrameNum > h.frameNum ? prevFrameNumOffset + maxFrameNum : prevFrameNumOffset;
                frameNumOffset = fno;
                int n = s.numRefFramesInPocCycle;
                int abs = n != 0 ? fno + h.frameNum : 0;
                if (h.nalRefIdc == 0 && abs > 0) abs--;
                int expected = 0;
                if (abs > 0) {
                    int sum = 0;
                    for (int i = 0; i < n; i++) sum += s.offsetForRefFrame[i];
                    // E.g. offsets {4, 2} (sum 6) and abs 5: cycle 2, in 0, expected 2 * 6 + 4 =
                    // 16.
                    int cycle = (abs - 1) / n;
                    int in = (abs - 1) % n;
                    expected = cycle * sum;
                    for (int i = 0; i <= in; i++) expected += s.offsetForRefFrame[i];
                }
                if (h.nalRefIdc == 0) expected += s.offsetForNonRefPic;
                int top = expected + h.deltaPoc[0];
                int bottom = top + s.offsetForTopToBottom + h.deltaPoc[1];
                lastTop = top;
                lastBottom = bottom;
                return Math.min(top, bottom);
            }
            default: { // type 2
                int fno = h.idr ? 0
                        : prevFrameNum > h.frameNum ? prevFrameNumOffset + maxFrameNum : prevFrameNumOffset;
                frameNumOffset = fno;
                // Display order equals decode order: frame_num 3 gives POC 6 for a reference
                // picture and 5 for a non-reference one.
                int v = h.idr ? 0 : 2 * (fno + h.frameNum) - (h.nalRefIdc == 0 ? 1 : 0);
                lastTop = v;
                lastBottom = v;
                return v;
            }
        }
    }

    private void updatePicNums(int frameNum, Sps s) {
        int max = 1 << s.log2MaxFrameNum;
        for (Picture p : dpb) {
            if (p.shortRef) {
                // A frame_num above the current one predates a wrap; e.g. max 16, current 2,
                // stored 14 gives frameNumWrap -2.
                p.frameNumWrap = p.frameNum > frameNum ? p.frameNum - max : p.frameNum;
                p.picNum = p.frameNumWrap;
            }
            if (p.longRef) p.longTermPicNum = p.longTermFrameIdx;
        }
    }

    // ---- reference lists (8.2.4)

    private int buildList(SliceHeader h, int which, Picture[] out) {
        int n = 0;
        if (h.type == 0) {
            // P: short-term (pic_num desc) then long-term (long_term_pic_num asc)
            for (Picture p : dpb) if (p.shortRef) tmpList[n++] = p;
            sortRange(tmpList, 0, n, (a, b) -> Integer.compare(b.picNum, a.picNum));
            int s = n;
            for (Picture p : dpb) if (p.longRef && !p.shortRef) tmpList[n++] = p;
            sortRange(tmpList, s, n, (a, b) -> Integer.compare(a.longTermPicNum, b.longTermPicNum));
        } else {
            // B: POC-ordered
            int poc = cur.poc;
            int start = n;
            for (Picture p : dpb) {
                if (p.shortRef && (which == 0 ? p.poc < poc : p.poc > poc)) tmpList[n++] = p;
            }
            if (which == 0) sortRange(tmpList, start, n, (a, b) -> Integer.compare(b.poc, a.poc));
            else sortRange(tmpList, start, n, (a, b) -> Integer.compare(a.poc, b.poc));

            start = n;
            for (Picture p : dpb) {
                if (p.shortRef && (which == 0 ? p.poc > poc : p.poc < poc)) tmpList[n++] = p;
            }
            if (which == 0) sortRange(tmpList, start, n, (a, b) -> Integer.compare(a.poc, b.poc));
            else sortRange(tmpList, start, n, (a, b) -> Integer.compare(b.poc, a.poc));

            start = n;
            for (Picture p : dpb) if (p.longRef && !p.shortRef) tmpList[n++] = p;
            sortRange(tmpList, start, n, (a, b) -> Integer.compare(a.longTermPicNum, b.longTermPicNum));

            // When a list 1 longer than one entry matches list 0 exactly, its first two entries
            // are swapped; the comparison uses the untruncated initial lists.
            if (which == 1 && n > 1) {
                boolean same = true;
                int n0 = buildList0Count;
                if (n0 == n) {
                    for (int i = 0; i < n; i++) if (l0Init[i] != tmpList[i]) same = false;
                } else same = false;
                if (same) {
                    Picture t = tmpList[0];
                    tmpList[0] = tmpList[1];
                    tmpList[1] = t;
                }
            }
            if (which == 0) {
                System.arraycopy(tmpList, 0, l0Init, 0, n);
                buildList0Count = n;
            }
        }

        // Capped at 32 so modify can use index active. The count is returned even when fewer
        // pictures exist, leaving the tail null.
        int active = Math.min(which == 0 ? h.numRefIdxL0 : h.numRefIdxL1, out.length - 1);
        java.util.Arrays.fill(out, null);
        for (int i = 0; i < Math.min(n, active); i++) out[i] = tmpList[i];
        modify(h, which, out, active);
        return active;
    }

    /**
     * Initial list 0 of the latest B slice, kept for the list-1 swap test.
     */
    private final Picture[] l0Init = new Picture[33];
    private int buildList0Count;

    /**
     * Applies list modifications in order, inserting each found picture at the next index and
     * removing its later duplicate. E.g. frame_num 5, max 16, op 0 with value 6: 5 - 7 = -2 wraps
     * to 14, which exceeds 5, so picNum -2 is searched.
     */
    private void modify(SliceHeader h, int which, Picture[] list, int active) {
        // Bounded by the parsed array lengths as well as the signalled count.
        int count = Math.min(h.reorderCount[which],
                Math.min(h.reorderOp[which].length, h.reorderVal[which].length));
        if (count <= 0) return;
        active = Math.min(active, list.length - 1);
        int max = 1 << h.sps.log2MaxFrameNum;
        int pred = h.frameNum;
        int idx = 0;
        for (int k = 0; k < count; k++) {
            int op = h.reorderOp[which][k];
            int val = h.reorderVal[which][k];
            Picture pic = null;
            if (op == 0 || op == 1) {
                int abs = val + 1;
                int noWrap = op == 0 ? pred - abs : pred + abs;
                if (noWrap < 0) noWrap += max;
                if (noWrap >= max) noWrap -= max;
                pred = noWrap;
                int picNum = noWrap > h.frameNum ? noWrap - max : noWrap;
                for (Picture p : dpb) if (p.shortRef && p.picNum == picNum) pic = p;
            } else if (op == 2) {
                for (Picture p : dpb) if (p.longRef && p.longTermPicNum == val) pic = p;
            }
            // A picture not found in the DPB uses up no list index.
            if (pic == null) continue;
            // Entries shift one place right, up to the spare slot at index active.
            for (int c = active; c > idx; c--) list[c] = list[c - 1];
            list[idx++] = pic;
            int nIdx = idx;
            // Compacts the tail without the moved picture's second copy and nulls the freed slots.
            for (int c = idx; c <= active; c++) if (list[c] != pic) list[nIdx++] = list[c];
            for (int c = nIdx; c <= active; c++) list[c] = null;
        }
    }

    private interface Cmp {
        int compare(Picture a, Picture b);
    }

    /**
     * Stable insertion sort over [from, to), so equal keys keep their DPB order.
     */
    private static void sortRange(Picture[] a, int from, int to, Cmp c) {
        for (int i = from + 1; i < to; i++) {
            Picture x = a[i];
            int j = i - 1;
            while (j >= from && c.compare(a[j], x) > 0) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = x;
        }
    }

    // ---- picture completion

    private void finishPicture(VideoFrameSink sink) {
        if (cur == null) return;
        Picture p = cur;
        SliceHeader h = curHeader;
        cur = null;

        if (accel != null) accel.endPicture(p);
        else {
            deblock.finish();
            p.extendEdges();
        }

        Sps s = h.sps;
        // Only reference pictures are marked and move the POC-type-0 state forward.
        if (h.nalRefIdc != 0) {
            mark(p, h, s);
            if (s.pocType == 0) {
                if (p.mmco5) {
                    prevPocMsb = 0;
                    prevPocLsb = 0;
                } else {
                    // latest reference picture's state (non-reference pictures don't advance)
                    prevPocMsb = pendingMsb;
                    prevPocLsb = pendingLsb;
                }
            }
        }
        // frame_num state moves forward for every picture, reference or not.
        prevFrameNum = p.mmco5 ? 0 : h.frameNum;
        prevFrameNumOffset = p.mmco5 ? 0 : frameNumOffset;
        if (p.mmco5) {
            // After MMCO 5 the picture's POCs are shifted so the smaller becomes 0, e.g. top 10
            // and bottom 11 become 0 and 1, and it starts a new output sequence.
            p.pocTop -= p.poc;
            p.pocBottom -= p.poc;
            p.poc = 0;
            p.frameNum = 0;
            p.sequence = ++epoch; // output order restarts after the reset
        }

        p.outputNeeded = true;
        if (!dpb.contains(p)) dpb.add(p);
        // E.g. with a reorder depth of 2, a third waiting picture causes one output.
        while (countOutput() > reorderDepth() && bump(sink)) {
        }
        removeUnused();
    }

    // ---- reference marking (8.2.5)

    private void mark(Picture p, SliceHeader h, Sps s) {
        // An IDR becomes either long-term index 0 or short-term, discarding any MMCO processing.
        if (h.idr) {
            if (h.longTermReference) {
                p.longRef = true;
                p.longTermFrameIdx = 0;
                maxLongTermIdx = 0;
            } else {
                p.shortRef = true;
                maxLongTermIdx = -1;
            }
            return;
        }

        // Set by MMCO 6 so the current picture is not also marked short-term.
        boolean markedLong = false;
        if (!h.adaptiveMarking) {
            // sliding window: make room for one more short-term reference
            int shorts = 0;
            int longs = 0;
            for (Picture q : dpb) {
                if (q == p) continue;
                if (q.shortRef) shorts++;
                if (q.longRef) longs++;
            }
            // Drops the short-term picture with the smallest frameNumWrap while references fill
            // max(1, maxNumRefFrames); e.g. max 4 with 3 short-term and 1 long-term drops one.
            // Long-term pictures stay.
            while (shorts + longs >= Math.max(1, s.maxNumRefFrames) && shorts > 0) {
                Picture oldest = null;
                for (Picture q : dpb) {
                    if (q == p || !q.shortRef) continue;
                    if (oldest == null || q.frameNumWrap < oldest.frameNumWrap) oldest = q;
                }
                if (oldest == null) break;
                oldest.shortRef = false;
                shorts--;
            }
        } else {
            int curPicNum = h.frameNum;
            for (int i = 0; i < h.mmcoCount; i++) {
                int op = h.mmcoOp[i];
                switch (op) {
                    case 1 -> { // forget a short-term reference
                        // E.g. frame_num 7 with difference value 2 gives picNum 4.
                        int picNum = curPicNum - (h.mmcoA[i] + 1);
                        for (Picture q : dpb) if (q.shortRef && q.picNum == picNum) q.shortRef = false;
                    }
                    case 2 -> { // forget a long-term reference
                        for (Picture q : dpb)
                            if (q.longRef && q.longTermPicNum == h.mmcoA[i]) q.longRef = false;
                    }
                    case 3 -> { // short-term → long-term
                        int picNum = curPicNum - (h.mmcoA[i] + 1);
                        // Any other holder of this long-term index loses it first.
                        int idx = h.mmcoB[i];
                        for (Picture q : dpb) if (q.longRef && q.longTermFrameIdx == idx) q.longRef = false;
                        for (Picture q : dpb) {
                            if (q.shortRef && q.picNum == picNum) {
                                q.shortRef = false;
                                q.longRef = true;
                                q.longTermFrameIdx = idx;
                                q.longTermPicNum = idx;
                            }
                        }
                    }
                    case 4 -> { // max long-term idx
                        // The value is max_long_term_frame_idx plus one, so 0 gives -1 and unmarks
                        // every long-term picture.
                        maxLongTermIdx = h.mmcoA[i] - 1;
                        for (Picture q : dpb)
                            if (q.longRef && q.longTermFrameIdx > maxLongTermIdx) q.longRef = false;
                    }
                    case 5 -> { // reset
                        for (Picture q : dpb) {
                            q.shortRef = false;
                            q.longRef = false;
                        }
                        maxLongTermIdx = -1;
                        p.mmco5 = true; // the reset applies to this picture's decoding POC
                    }
                    case 6 -> { // current → long-term
                        int idx = h.mmcoB[i];
                        for (Picture q : dpb) if (q.longRef && q.longTermFrameIdx == idx) q.longRef = false;
                        p.longRef = true;
                        p.longTermFrameIdx = idx;
                        p.longTermPicNum = idx;
                        markedLong = true;
                    }
                    default -> {
                    }
                }
            }
        }
        // Even after MMCO 5 the current picture ends up short-term.
        if (!markedLong) p.shortRef = true;
    }

    // ---- output bumping (C.4)

    private int countOutput() {
        int n = 0;
        for (Picture p : dpb) if (p.outputNeeded) n++;
        return n;
    }

    /**
     * Outputs the waiting picture with the lowest sequence, then lowest POC, clearing its flag
     * first; returns false when none waits.
     */
    private boolean bump(VideoFrameSink sink) {
        Picture best = null;
        for (Picture p : dpb) {
            if (!p.outputNeeded) continue;
            if (best == null || p.sequence < best.sequence
                    || (p.sequence == best.sequence && p.poc < best.poc)) best = p;
        }
        if (best == null) return false;
        best.outputNeeded = false;
        emit(best, sink);
        return true;
    }

    /**
     * Crops with the active SPS; chroma offsets use half the luma crop, e.g. a bottom crop of 8 on
     * 1088 rows gives 1080. BT.709 is chosen for matrix 1, or matrix 2 at 720 rows or more.
     */
    private void emit(Picture p, VideoFrameSink sink) {
        if (sink == null || p.pts == Long.MIN_VALUE) return; // header/config decode
        Sps s = activeSps;
        int cl = s.cropLeft;
        int ct = s.cropTop;
        int w = p.width - s.cropLeft - s.cropRight;
        int height = p.height - s.cropTop - s.cropBottom;
        int yOff = p.originY + ct * p.strideY + cl;
        int cOff = p.originC + (ct / 2) * p.strideC + cl / 2;
        boolean bt709 = s.matrix == 1 || (s.matrix == 2 && p.height >= 720);
        if (accel != null) accel.output(p, s, sink, s.fullRange, bt709);
        else sink.frame(p.y, p.u, p.v, yOff, cOff, p.strideY, p.strideC, w, height, p.pts,
                s.fullRange, bt709);
    }

    private void flushOutput(VideoFrameSink sink) {
        while (bump(sink)) {
        }
    }

    private void removeUnused() {
        dpb.removeIf(Picture::free);
    }

    /**
     * Outputs the open picture and everything waiting while keeping reference markings.
     */
    @Override
    public void flush(VideoFrameSink sink) {
        finishPicture(sink);
        flushOutput(sink);
        removeUnused();
    }

    @Override
    public void reset() {
        if (cur != null && accel == null) deblock.finish();
        cur = null;
        dpb.clear();
        for (Picture p : pool) {
            p.shortRef = false;
            p.longRef = false;
            p.outputNeeded = false;
        }
        prevPocMsb = 0;
        prevPocLsb = 0;
        prevFrameNum = 0;
        prevFrameNumOffset = 0;
        maxLongTermIdx = -1;
    }

    /** Whether a hardware-accelerated back end is active. */
    public boolean accelerated() {
        return accel != null;
    }

    /** True when decoding a slice of the last picture failed. */
    public boolean lastPictureBroken() {
        // Cleared when each picture starts, so it reflects the latest started picture only.
        return broken;
    }

    @Override
    public void close() {
        // reset() is called first so any open CPU picture finishes deblocking before the worker is
        // closed.
        reset();
        deblock.close();
        if (accel != null) accel.close();
        pool.clear();
        info = null;
    }
}
