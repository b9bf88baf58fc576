/*
 * Decodes the macroblocks of one H.264 slice into the current picture, using either CABAC or CAVLC
 * for entropy decoding. decode() binds the slice header, reference lists and bitstream. It then
 * loops over macroblocks: enter() sets the position, slice tag and neighbours, then either a skip
 * path or macroblock() runs, then rowCheck(). macroblock() reads mb_type and branches. The intra
 * path does mode prediction, cbp, residual and reconstructIntra. The P and B paths read ref_idx
 * and mvd, run vector prediction or direct derivation, then finishInter,
 * motionCompensatePartitions and interResidual. The scratch arrays and the running qp, decodedMask
 * and listMask fields are shared by every step, so residual parsing happens before reconstruction
 * and motion is stored before compensation. Per-macroblock and per-4x4 results go into MbInfo and
 * the Picture arrays, where later macroblocks read them for contexts, intra modes and vector
 * prediction.
 */
package com.ixrolio.velocityprime.codec.h264;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Slice entropy parsing, macroblock prediction and reconstruction. Handles I, P and B slices, CAVLC
 * and CABAC, every luma/chroma intra mode, the three inter partition shapes plus all B and P
 * sub-macroblock shapes, direct prediction (spatial and temporal), skip runs, all prediction-weight
 * modes, PCM macroblocks, arbitrary slice grouping through {@code mb->slice} anchors, and reference
 * selection through a caller-supplied list.
 *
 * <p>The decoder keeps the already reconstructed planes in the current {@link Picture}, so intra
 * prediction reads the neighbouring samples directly from them.
 */
final class SliceDecoder {

	// --- CABAC context offsets per block category ----------------------------------------------

	/** {@code ctxBlockCat} offsets into the coded_block_flag contexts. */
	private static final int[] CBF_OFF = {0, 4, 8, 12, 16};
	/**
	 * Per-category offsets added to the significance/last context bases (105 and 166) in
	 * residualBlock; category 5 (8x8) does not use this table because it has its own bases.
	 */
	private static final int[] SIG_OFF = {0, 15, 29, 44, 47};
	/**
	 * Per-category offsets added to the level context base 227 in residualBlock; category 5 uses
	 * base 426 instead.
	 */
	private static final int[] ABS_OFF = {0, 10, 20, 30, 39};

	/**
	 * Sub-macroblock partition counts, widths and heights for the P and B sub_mb types, sub-block
	 * units.
	 */
	private static final int[] SUB_P_PARTS = {1, 2, 2, 4};

	/**
	 * Width and height in 4x4 units per P sub_mb_type: type 0 covers 2x2, type 1 is two 2x1 halves
	 * stacked, type 2 is two 1x2 halves side by side, type 3 is four 1x1 blocks.
	 */
	private static final int[] SUB_P_W = {2, 2, 1, 1};
	private static final int[] SUB_P_H = {2, 1, 2, 1};
	/**
	 * Indexed by B sub_mb_type 0..12: type 0 (direct) is split into four 1x1 entries, 1..3 cover
	 * the whole 8x8, even types 4..8 are 2x1 pairs, odd types 5..9 are 1x2 pairs, and 10..12 are
	 * four 1x1 blocks.
	 */
	private static final int[] SUB_B_PARTS = {4, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 4, 4};
	private static final int[] SUB_B_W = {1, 2, 2, 2, 2, 1, 2, 1, 2, 1, 1, 1, 1};
	private static final int[] SUB_B_H = {1, 2, 2, 2, 1, 2, 1, 2, 1, 2, 1, 1, 1};

	/** B sub_mb_type prediction bits that use list 0/1. */
	private static final int[] SUB_B_PRED = {0, 1, 2, 3, 1, 1, 2, 2, 3, 3, 1, 2, 3};

	/**
	 * B 16x16/16x8/8x16 per-partition prediction bits (bit 0 list 0, bit 1 list 1), indexed by
	 * mb_type.
	 */
	private static final int[][] B_PART_PRED = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {1, 1}, {1, 1},
			{2, 2}, {2, 2}, {1, 2}, {1, 2}, {2, 1}, {2, 1}, {1, 3}, {1, 3}, {2, 3}, {2, 3}, {3, 1},
			{3, 1}, {3, 2}, {3, 2}, {3, 3}, {3, 3}};

	// --- parsing engines ------------------------------------------------------------------------

	final Cabac cabac = new Cabac();
	/**
	 * Cavlc is given this decoder so it can reach the shared levels, positions, coef and scale
	 * tables through the accessors further down.
	 */
	final Cavlc cavlc = new Cavlc(this);
	/**
	 * Intra and Inter only compute samples; every choice of mode, availability and vector is made
	 * here.
	 */
	private final Intra intra = new Intra();
	private final Inter inter = new Inter();

	// --- scratch ----------------------------------------------------------------------------------

	/** Dequantised transform coefficients of the current macroblock, raster 4x4 blocks. */
	final int[] coef = new int[256];
	/**
	 * Luma DC of an Intra16x16 macroblock: dcIn holds the 16 levels in raster order, dcOut
	 * receives one DC per 4x4 block, and dcTmp is the transform's working space.
	 */
	private final int[] dcIn = new int[16];
	private final int[] dcOut = new int[16];
	private final int[] dcTmp = new int[16];
	/**
	 * Two 2x2 chroma DC blocks, Cb at 0..3 and Cr at 4..7; chromaResidual copies entry c*4+b into
	 * coefficient 0 of AC block b.
	 */
	final int[] chromaDc = new int[8];
	/**
	 * Eight 4x4 chroma blocks of 16 coefficients each, Cb blocks 0..3 then Cr blocks 4..7, in
	 * raster position order.
	 */
	final int[] chromaAc = new int[8 * 16];
	/**
	 * Decoded levels and their scan positions for one block, in scan order; 64 entries fit the
	 * largest (8x8) block.
	 */
	private final int[] levels = new int[64];
	private final int[] positions = new int[64];
	/**
	 * Prediction scratch: the A arrays hold the list-0 prediction and the B arrays the list-1
	 * prediction, laid out with stride 16 for luma and 8 for chroma.
	 */
	private final int[] predA = new int[16 * 16];
	private final int[] predB = new int[16 * 16];
	private final int[] predCbA = new int[64];
	private final int[] predCbB = new int[64];
	private final int[] predCrA = new int[64];
	private final int[] predCrB = new int[64];

	/** Scale lists cached per qp (the scaling matrix depends on the active PPS). */
	private final int[][][] ls4 = new int[6][6][16];

	/**
	 * ls8 holds one list for intra (index 0) and one for inter (index 1). In ls4, index 0 is intra
	 * luma, 1 and 2 intra Cb and Cr, 3 inter luma, 4 and 5 inter Cb and Cr. Each list is selected
	 * by qp % 6.
	 */
	private final int[][][] ls8 = new int[2][6][64];
	/**
	 * The Pps the tables were last built for; decode() compares instances by identity, so a new
	 * Pps object forces a rebuild even if its lists are equal.
	 */
	private Pps scalingFor;

	/** Sub-macroblock types and per-partition reference indices of the current macroblock. */
	private final int[] subType = new int[4];
	/**
	 * Reference index per 8x8 (B_8x8 and P_8x8) or per partition (16x8, 8x16), -1 when that list
	 * is not used.
	 */
	private final int[] refL0 = new int[4];
	private final int[] refL1 = new int[4];

	// --- per-slice state ------------------------------------------------------------------------

	SliceHeader h;
	/**
	 * cur is written as macroblocks complete. info holds per-macroblock side data shared across
	 * slices of the picture. list/listLen are the two reference lists, and sliceNum is the tag
	 * that neighbours() compares against.
	 */
	Picture cur;
	MbInfo info;
	Picture[][] list = new Picture[2][];
	int[] listLen = new int[2];
	int sliceNum;

	/** Current macroblock and its map position. */
	int mb;

	/**
	 * Derived from mb in enter(); mbX also drives rowCheck().
	 */
	int mbX, mbY;

	/** Running quantiser and whether the previous macroblock carried a qp_delta. */
	int qp;
	/**
	 * Selects the first-bin context of the next CABAC mb_qp_delta; it is cleared by skipped, PCM
	 * and residual-free macroblocks.
	 */
	boolean lastQpDelta;

	/** Neighbour macroblock indices in this slice, or -1. */
	int mbA, mbB, mbC, mbD;

	/** Decoded-4x4 bit map of the current macroblock for intra neighbour lookups. */
	int decodedMask;

	/**
	 * Code for the current macroblock type: 1 I4x4, 2 I8x8, 3 I16x16, 4 PCM, 5 P inter, 6 P skip,
	 * 7 B inter, 8 B skip, 9 B direct 16x16.
	 */
	int kind;

	/**
	 * cbp bits 0..3 flag the four luma 8x8 blocks; bits 4..5 are the chroma pattern (0 none, 1 DC
	 * only, 2 DC and AC). t8 marks use of the 8x8 transform.
	 */
	int cbp;
	boolean t8;

	/**
	 * Taken from the PPS entropy flag per slice; every syntax element branches on it.
	 */
	boolean cabacMode;

	/** Row-completion notifier; invoked with the number of fully reconstructed macroblock rows. */
	IntConsumer rowListener;

	/**
	 * Buffer and end offset kept so pcm() can restart the CABAC engine right after the raw
	 * samples.
	 */
	private byte[] cabacData;
	private int cabacEnd;

	/**
	 * Decode one slice's macroblocks into the current picture.
	 *
	 * @param sliceNum anchor used to tag the {@code mb->slice} map
	 */
	void decode(SliceHeader h, byte[] rbsp, int len, Picture cur, MbInfo info, Picture[] l0, int n0,
		Picture[] l1, int n1, int sliceNum) {
		// All per-slice fields are set before any parsing, because the helper methods read them as
		// shared state.
		this.h = h;
		this.cur = cur;
		this.info = info;
		this.list[0] = l0;
		this.list[1] = l1;
		this.listLen[0] = n0;
		this.listLen[1] = n1;
		this.sliceNum = sliceNum;
		this.cabacMode = h.pps.cabac;
		this.cabacData = rbsp;
		this.cabacEnd = len;

		// Scale lists depend only on the PPS, so they are rebuilt only when a different PPS object
		// becomes active.
		if (this.scalingFor != h.pps) {
			buildScaling(h.pps);
		}
		// For a B slice (type 1) with weighted_bipred mode 2, the weight table is rebuilt every
		// slice because it depends on the current reference lists and the current picture's POC.
		if (h.type == 1 && h.pps.weightedBipred == 2) {
			buildImplicit();
		}

		// The quantiser restarts at the slice qp, and the mb_qp_delta context starts as if the
		// previous delta were zero.
		this.qp = h.qp;
		this.lastQpDelta = false;

		final int total = info.count;
		this.mb = h.firstMb;
		// first_mb_in_slice must lie inside the picture; otherwise enter() would index the maps
		// out of range.
		if (this.mb >= total) {
			throw new IllegalStateException("first_mb_in_slice out of range");
		}

		if (this.cabacMode) {
			// CABAC data starts on a byte boundary, so the header bit offset is rounded up; for
			// example an offset of 33 bits gives (33 + 7) >> 3 = 5.
			final int byteOff = (h.dataBitOffset + 7) >> 3;
			// Contexts are initialised from the slice type, cabac_init_idc and the slice qp before
			// the arithmetic decoder reads its first bytes.
			this.cabac.initContexts(h.type, h.cabacInitIdc, h.qp);
			this.cabac.start(rbsp, byteOff, len);
		} else {
			this.cavlc.start(rbsp, len, h.dataBitOffset);
		}

		if (this.cabacMode) {
			do {
				enter();
				boolean skipped = h.type != 2 && decodeSkipFlag();
				if (skipped) {
					skipMb();
				} else {
					macroblock();
				}
				rowCheck();
				if (this.cabac.terminate() == 1) {
					return;
				}
				// Reading past the slice data is treated as corrupt input rather than decoding
				// garbage.
				if (this.cabac.overrun()) {
					throw new IllegalStateException("Slice data overrun");
				}
				this.mb++;
			} while (this.mb < total);
		} else {
			// CAVLC order: in P/B slices, an mb_skip_run ue(v) of skipped macroblocks comes first,
			// then one coded macroblock, repeated while RBSP data remains.
			do {
				if (h.type != 2) {
					int run = this.cavlc.ue();
					for (int k = 0; k < run; k++) {
						// Each skipped macroblock is bounds-checked, because the run length comes
						// straight from the stream.
						if (this.mb >= total) {
							throw new IllegalStateException(
								"mb_skip_run past the end of the picture");
						}
						enter();
						skipMb();
						rowCheck();
						this.mb++;
					}
					// A slice may end on a skip run; when data ends right after a non-empty run,
					// there is no trailing coded macroblock.
					if (run > 0 && !this.cavlc.moreData()) {
						return;
					}
				}
				if (this.mb >= total) {
					throw new IllegalStateException("Slice runs past the end of the picture");
				}
				enter();
				macroblock();
				rowCheck();
				this.mb++;
			} while (this.cavlc.moreData() && this.mb < total);
		}
	}

	/** Notify the row listener once a line of macroblocks is fully reconstructed. */
	private void rowCheck() {
		// Fires when the last column of a row finishes and passes the number of completed rows;
		// with mbW 4 and mb 7, mbX is 3 and mbY is 1, so the listener gets 2.
		if (this.mbX == this.info.mbW - 1 && this.rowListener != null) {
			this.rowListener.accept(this.mbY + 1);
		}
	}

	private void enter() {
		// Sets the position and slice tag before anything reads neighbours. The tag written here
		// is what later macroblocks compare in neighbours().
		this.mbX = this.mb % this.info.mbW;
		this.mbY = this.mb / this.info.mbW;
		this.info.slice[this.mb] = this.sliceNum;
		neighbours();
	}

	private void neighbours() {
		final int w = this.info.mbW;
		// A is left, B above, C above-right and D above-left. Each is available only inside the
		// picture and when it carries the same slice tag, so slice boundaries act like picture
		// edges.
		this.mbA = (this.mbX > 0 && this.info.slice[this.mb - 1] == this.sliceNum) ? this.mb - 1
			: -1;
		this.mbB = (this.mbY > 0 && this.info.slice[this.mb - w] == this.sliceNum) ? this.mb - w
			: -1;
		this.mbC = (this.mbY > 0 && this.mbX < w - 1
			&& this.info.slice[this.mb - w + 1] == this.sliceNum) ? this.mb - w + 1 : -1;
		this.mbD = (this.mbX > 0 && this.mbY > 0
			&& this.info.slice[this.mb - w - 1] == this.sliceNum) ? this.mb - w - 1 : -1;
	}

	private void buildScaling(Pps pps) {
		for (int i = 0; i < 6; i++) {
			for (int m = 0; m < 6; m++) {
				for (int k = 0; k < 16; k++) {
					// Each entry is the PPS weight (masked to 0..255 because Java bytes are
					// signed) times the normalisation factor for qp % 6 and the coefficient's row
					// and column; for example a weight of 16 scales the norm factor by 16.
					this.ls4[i][m][k] = (pps.scaling4[i][k] & 0xFF) * Tables.norm4(m, k >> 2,
						k & 3);
				}
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int m = 0; m < 6; m++) {
				for (int k = 0; k < 64; k++) {
					this.ls8[i][m][k] = (pps.scaling8[i][k] & 0xFF) * Tables.norm8(m, k >> 3,
						k & 7);
				}
			}
		}
		// Remembered so decode() can skip the rebuild for later slices that use the same PPS.
		this.scalingFor = pps;
	}

	/**
	 * Implicit weighted bipred: for each pair of active references derive the list-0 weight (in
	 * units of 1/64) from the POC distances and cache it in {@link #implicitW}.
	 */
	private void buildImplicit() {
		for (int i = 0; i < this.listLen[0]; i++) {
			for (int j = 0; j < this.listLen[1]; j++) {
				final Picture p0 = this.list[0][i], p1 = this.list[1][j];
				// The default of 32/64 gives equal weights; it is kept for long-term or missing
				// references, equal POCs, or a scale factor out of range.
				int w0 = 32;
				if (p0 != null && p1 != null && !p0.longRef && !p1.longRef) {
					// Worked example: POCs 0 and 8 with the current picture at 2 give td 8, tb 2,
					// tx (16384 + 4) / 8 = 2048, dsf (2 * 2048 + 32) >> 6 = 64, so w0 = 64 - 16 =
					// 48 and w1 = 16.
					final int td = clip3(-128, 127, p1.poc - p0.poc);
					if (td != 0) {
						final int tb = clip3(-128, 127, this.cur.poc - p0.poc);
						final int tx = (16384 + Math.abs(td / 2)) / td;
						final int dsf = clip3(-1024, 1023, (tb * tx + 32) >> 6);
						if ((dsf >> 2) >= -64 && (dsf >> 2) <= 128) {
							w0 = 64 - (dsf >> 2);
						}
					}
				}
				// Indexed by list-0 and list-1 reference index; motionCompensate reads it with the
				// partition's ref0 and ref1.
				this.implicitW[i][j] = w0;
			}
		}
	}

	static int clip3(int lo, int hi, int v) {
		// Clamps v to [lo, hi]; used for POC distances, scale factors and chroma qp indices.
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** Implicit weight slot for list_0[i] / list_1[j]; see {@link #buildImplicit()}. */
	private final int[][] implicitW = new int[32][32];

	// --- skip flags -------------------------------------------------------------------------------

	private boolean decodeSkipFlag() {
		{
			// The context increment counts the available neighbours A and B that are not skipped
			// (0..2), added to base 24 in B slices or 11 in P slices.
			int inc = 0;
			if (this.mbA >= 0 && !MbInfo.skip(this.info.kind[this.mbA])) {
				inc++;
			}
			if (this.mbB >= 0 && !MbInfo.skip(this.info.kind[this.mbB])) {
				inc++;
			}
			return this.cabac.decode((this.h.type == 1 ? 24 : 11) + inc) == 1;
		}
	}

	/** Clear per-macroblock decode state before a skip/macroblock is parsed. */
	private void clearMbState() {
		// 24 nnz entries per macroblock: 16 luma 4x4, then 4 Cb and 4 Cr. 32 mvd bytes: 16 blocks
		// with two components each. These must be reset because the skip and PCM paths do not
		// overwrite them all, and later neighbours read them for contexts.
		final int base = this.mb * 24;
		Arrays.fill(this.info.nnz, base, base + 24, (byte) 0);
		Arrays.fill(this.info.mvd[0], this.mb * 32, this.mb * 32 + 32, (byte) 0);
		Arrays.fill(this.info.mvd[1], this.mb * 32, this.mb * 32 + 32, (byte) 0);
		Arrays.fill(this.info.direct, this.mb * 4, this.mb * 4 + 4, false);
		this.info.dcFlags[this.mb] = 0;
		this.info.cbp[this.mb] = 0;
		this.info.t8[this.mb] = false;
		this.info.chromaMode[this.mb] = 0;
		// Cleared here; intraMb sets it back to true, so a stale intra flag from a previous
		// picture cannot leak into direct prediction.
		this.cur.intra[this.mb] = false;
	}

	private void storeQp() {
		// The per-macroblock qp is stored for later readers of MbInfo. The chroma qp goes through
		// the mapping table after clamping qp plus offset to 0..51; for example qp 30 with offset
		// -2 reads entry 28.
		this.info.qp[this.mb] = (byte) this.qp;
		this.info.qpCb[this.mb] = (byte) Tables.CHROMA_QP[clip3(0, 51,
			this.qp + this.h.pps.chromaQpOffset)];
		this.info.qpCr[this.mb] = (byte) Tables.CHROMA_QP[clip3(0, 51,
			this.qp + this.h.pps.chromaQpOffset2)];
	}

	/** Skipped macroblock: copy/predict with the appropriate implicit motion. */
	private void skipMb() {
		// Skipped macroblocks carry no residual, but qp is still recorded. decodedMask is zeroed
		// so nb() sees no blocks of this macroblock as decoded yet.
		clearMbState();
		storeQp();
		this.lastQpDelta = false;
		this.decodedMask = 0;
		if (this.h.type == 0) {
			this.info.kind[this.mb] = 6;
			this.kind = 6;
			// P skip (slice type 0): the vector is zero when A or B is missing, or when either has
			// reference 0 with a zero vector. Otherwise it is the 16x16 median prediction for
			// reference 0.
			int mvx = 0, mvy = 0;
			final int a = nb(-1, 0), b = nb(0, -1);
			final boolean zero = a < 0 || b < 0
				|| ((this.cur.ref[0][a] == 0 && this.cur.mv[0][a * 2] == 0
					&& this.cur.mv[0][a * 2 + 1] == 0) || (this.cur.ref[0][b] == 0
					&& this.cur.mv[0][b * 2] == 0 && this.cur.mv[0][b * 2 + 1] == 0));
			if (!zero) {
				predictMv(0, 0, 0, 0, 4, 4, 0);
				mvx = this.mvTmp[0];
				mvy = this.mvTmp[1];
			}
			setMotion(0, 0, 0, 4, 4, mvx, mvy, 0);
			// List 1 is marked unused so the compensator takes the single-list path from list-0
			// reference 0.
			setMotion(1, 0, 0, 4, 4, 0, 0, -1);
			motionCompensate(0, 0, 4, 4, 0, -1);
		} else {
			this.info.kind[this.mb] = 8;
			this.kind = 8;
			// B skip: every 8x8 is flagged direct so refIdx context derivation in later
			// macroblocks ignores these blocks, then direct motion is derived and compensated with
			// no residual.
			java.util.Arrays.fill(this.info.direct, this.mb * 4, this.mb * 4 + 4, true);
			directPrediction(-1);
		}
	}

	// --- macroblock layers ----------------------------------------------------------------------

	private void macroblock() {
		clearMbState();
		this.decodedMask = 0;
		this.t8 = false;
		this.cbp = 0;

		int mbType, itype;
		if (this.h.type == 2) {
			mbType = -1;
			itype = this.cabacMode ? intraMbType(3, true) : this.cavlc.ue();
		} else if (this.h.type == 0) {
			mbType = this.cabacMode ? pMbType() : this.cavlc.ue();
			itype = mbType >= 5 ? mbType - 5 : -1;
		} else {
			mbType = this.cabacMode ? bMbType() : this.cavlc.ue();
			itype = mbType >= 23 ? mbType - 23 : -1;
		}

		if (itype >= 0) {
			intraMb(itype);
			return;
		}

		if (this.h.type == 0) {
			// Inter types beyond the P (0..4) and B (0..22) ranges can only come from a corrupt
			// stream.
			if (mbType > 4) {
				throw new IllegalStateException("Bad P mb_type " + mbType);
			}
			interP(mbType);
		} else {
			if (mbType > 22) {
				throw new IllegalStateException("Bad B mb_type " + mbType);
			}
			interB(mbType);
		}
	}

	private int intraMbType(int base, boolean intraSlice) {
		// Decodes the intra mb_type bins and returns 0 for I_NxN, 25 for PCM (signalled by the
		// terminate bin), and 1..24 for the Intra16x16 types.
		int st = base;
		if (intraSlice) {
			int inc = 0;
			if (this.mbA >= 0 && this.info.kind[this.mbA] != 1
				&& this.info.kind[this.mbA] != 2) {
				inc++;
			}
			if (this.mbB >= 0 && this.info.kind[this.mbB] != 1
				&& this.info.kind[this.mbB] != 2) {
				inc++;
			}
			if (this.cabac.decode(base + inc) == 0) {
				return 0;
			}
			st = base + 2;
		} else {
			if (this.cabac.decode(base) == 0) {
				return 0;
			}
		}
		if (this.cabac.terminate() == 1) {
			return 25;
		}
		final int k = intraSlice ? 1 : 0;
		// The result is 1 + 12*(luma coded) + 4*(chroma pattern) + prediction mode. For example
		// bins 1, 1, 0, 1, 0 give 1 + 12 + 4 + 2 = 19, which intraMb reads as luma cbp 15, chroma
		// 1, mode 2.
		int t = 1 + 12 * this.cabac.decode(st + 1);
		if (this.cabac.decode(st + 2) == 1) {
			t += 4 + 4 * this.cabac.decode(st + 2 + k);
		}
		t += 2 * this.cabac.decode(st + 3 + k);
		t += this.cabac.decode(st + 3 + 2 * k);
		return t;
	}

	private int pMbType() {
		// A prefix of 0 selects an inter type through two more bins, returning 0 (16x16), 3 (8x8),
		// 2 (8x16) or 1 (16x8). A prefix of 1 adds the intra type (from context 17) to 5.
		if (this.cabac.decode(14) == 0) {
			if (this.cabac.decode(15) == 0) {
				return this.cabac.decode(16) == 0 ? 0 : 3;
			}
			return this.cabac.decode(17) == 0 ? 2 : 1;
		}
		return 5 + intraMbType(17, false);
	}

	private int bMbType() {
		{
			int inc = 0;
			// The first bin's increment counts available neighbours that are not B skip or B
			// direct (kinds 8 and 9); a 0 bin means B_Direct_16x16.
			if (this.mbA >= 0 && this.info.kind[this.mbA] != 8
				&& this.info.kind[this.mbA] != 9) {
				inc++;
			}
			if (this.mbB >= 0 && this.info.kind[this.mbB] != 8
				&& this.info.kind[this.mbB] != 9) {
				inc++;
			}
			if (this.cabac.decode(27 + inc) == 0) {
				return 0;
			}
		}
		// A second bin of 0 leaves a single bin choosing mb_type 1 or 2.
		if (this.cabac.decode(30) == 0) {
			return 1 + this.cabac.decode(32);
		}
		// Four bins form a value read MSB first: 0..7 map to mb_type 3..10, 13 is the intra prefix
		// (mb_type 23 and up), 14 maps to 11, and 15 maps to 22 (B_8x8).
		int bits = this.cabac.decode(31) << 3;
		bits |= this.cabac.decode(32) << 2;
		bits |= this.cabac.decode(32) << 1;
		bits |= this.cabac.decode(32);
		if (bits < 8) {
			return bits + 3;
		}
		if (bits == 13) {
			return 23 + intraMbType(32, false);
		}
		if (bits == 14) {
			return 11;
		}
		if (bits == 15) {
			return 22;
		}
		// Values 8..12 take a fifth bin and map to (bits * 2 + bin) - 4; for example bits 8 with a
		// 1 give 13, and bits 12 with a 0 give 20.
		bits = (bits << 1) | this.cabac.decode(32);
		return bits - 4;
	}

	// --- intra ------------------------------------------------------------------------------------

	private void intraMb(int itype) {
		// The intra flag is set before the PCM branch so that PCM also counts as intra in direct
		// prediction and availability checks.
		this.cur.intra[this.mb] = true;
		if (itype == 25) {
			pcm();
			return;
		}

		final boolean constrained = this.h.pps.constrainedIntra;
		int predMode16 = -1;
		if (itype == 0) {
			if (this.h.pps.transform8x8) {
				// transform_size_8x8_flag is present only when the PPS allows it; its CABAC
				// context counts neighbours that use the 8x8 transform.
				this.t8 = this.cabacMode ? this.cabac.decode(399 + t8Inc()) == 1 : this.cavlc.bit();
			}
			this.kind = this.t8 ? 2 : 1;
			this.info.kind[this.mb] = this.kind;
			final int n = this.t8 ? 4 : 16;
			for (int i = 0; i < n; i++) {
				// For each 4x4 (or 8x8) block, one flag says "use the predicted mode". Otherwise
				// three bits give rem; CABAC sends these bits LSB first.
				final boolean prev =
					this.cabacMode ? this.cabac.decode(68) == 1 : this.cavlc.bit();
				int rem = -1;
				if (!prev) {
					if (this.cabacMode) {
						rem = this.cabac.decode(69);
						rem |= this.cabac.decode(69) << 1;
						rem |= this.cabac.decode(69) << 2;
					} else {
						rem = this.cavlc.bits(3);
					}
				}
				// 8x8 index i maps to the raster index of its top-left 4x4 block; for example i =
				// 3 gives 2 + 8 = 10. The 4x4 decode index is mapped through BLK_TO_RASTER.
				final int raster = this.t8 ? ((i & 1) * 2 + (i >> 1) * 8)
					: Tables.BLK_TO_RASTER[i];
				final int x4 = raster & 3, y4 = raster >> 2;
				final int predicted = predIntraMode(x4, y4, constrained);
				// rem skips the predicted mode: with predicted 2, rem 1 gives mode 1 and rem 2
				// gives mode 3.
				final int mode = prev ? predicted : (rem < predicted ? rem : rem + 1);
				if (this.t8) {
					// An 8x8 mode is copied to all four of its 4x4 entries, so neighbour lookups
					// at 4x4 granularity find it.
					for (int k = 0; k < 4; k++) {
						this.info.i4[this.mb * 16 + raster + (k & 1) + (k >> 1) * 4] = (byte) mode;
					}
				} else {
					this.info.i4[this.mb * 16 + raster] = (byte) mode;
				}
			}
		} else {
			this.kind = 3;
			this.info.kind[this.mb] = this.kind;
			// Intra16x16 stores DC (2) in every 4x4 slot, so readers of i4 see a defined value for
			// this macroblock.
			Arrays.fill(this.info.i4, this.mb * 16, this.mb * 16 + 16, (byte) 2);
			// Decodes the Intra16x16 type: for itype 19, (19 - 1) & 3 = 2 is the luma mode, (18 >>
			// 2) % 3 = 1 the chroma pattern, and 18 >= 12 sets all four luma cbp bits.
			predMode16 = (itype - 1) & 3;
			final int chroma = ((itype - 1) >> 2) % 3;
			final int luma = (itype - 1) >= 12 ? 15 : 0;
			this.cbp = luma | (chroma << 4);
		}

		final int cm = this.cabacMode ? chromaPredMode() : this.cavlc.ue();
		// Only chroma prediction modes 0..3 exist; anything larger aborts the slice.
		if (cm > 3) {
			throw new IllegalStateException("Bad chroma pred mode");
		}
		this.info.chromaMode[this.mb] = (byte) cm;

		// Intra16x16 already has its cbp from mb_type; the other intra types read
		// coded_block_pattern here.
		if (this.kind != 3) {
			this.cbp = this.cabacMode ? cbpCabac() : this.cavlc.cbp(true);
		}
		this.info.cbp[this.mb] = this.cbp;
		this.info.t8[this.mb] = this.t8;

		// The residual must be parsed (and qp updated) before reconstruction, because
		// reconstruction adds the coefficients straight onto the predicted samples.
		residualAndQp();
		reconstructIntra(predMode16, cm, constrained);
	}

	private int t8Inc() {
		{
			// Returns 0..2: one for each available neighbour that used the 8x8 transform.
			int inc = 0;
			if (this.mbA >= 0 && this.info.t8[this.mbA]) {
				inc++;
			}
			if (this.mbB >= 0 && this.info.t8[this.mbB]) {
				inc++;
			}
			return inc;
		}
	}

	private int predIntraMode(int x4, int y4, boolean constrained) {
		// The predicted mode is the smaller of the left and upper modes, or DC (2) when either
		// neighbour is unavailable.
		final int a = intraNeighbourMode(x4 - 1, y4, constrained);
		final int b = intraNeighbourMode(x4, y4 - 1, constrained);
		if (a < 0 || b < 0) {
			return 2;
		}
		return Math.min(a, b);
	}

	/**
	 * Intra mode of the neighbour for prediction-mode derivation: non-I4x4 (or unavailable under
	 * constrained intra) neighbours yield DC.
	 */
	private int intraNeighbourMode(int x4, int y4, boolean constrained) {
		final int m, blk;
		// Coordinates inside the macroblock read modes already written earlier in intraMb. A
		// negative x reads column 3 of A, and a negative y reads row 3 of B.
		if (x4 >= 0 && y4 >= 0) {
			m = this.mb;
			blk = y4 * 4 + x4;
		} else if (x4 < 0) {
			if (this.mbA < 0) {
				return -1;
			}
			m = this.mbA;
			blk = y4 * 4 + 3;
		} else {
			if (this.mbB < 0) {
				return -1;
			}
			m = this.mbB;
			blk = 12 + x4;
		}
		final int k = this.info.kind[m];
		if (m != this.mb) {
			// A non-intra neighbour returns -1 under constrained intra, which forces DC through
			// predIntraMode. Otherwise it and any non-NxN intra neighbour return 2, which still
			// takes part in the min.
			if (!MbInfo.intra(k)) {
				return constrained ? -1 : 2;
			}
			if (k != 1 && k != 2) {
				return 2;
			}
		}
		return this.info.i4[m * 16 + blk];
	}

	private int chromaPredMode() {
		{
			int inc = 0;
			// The context increment counts neighbours that are intra, not PCM, and have a non-zero
			// chroma mode. The value is then a truncated unary code up to 3, whose later bins
			// share context 67.
			if (this.mbA >= 0 && MbInfo.intra(this.info.kind[this.mbA])
				&& this.info.kind[this.mbA] != 4 && this.info.chromaMode[this.mbA]
				!= 0) {
				inc++;
			}
			if (this.mbB >= 0 && MbInfo.intra(this.info.kind[this.mbB])
				&& this.info.kind[this.mbB] != 4 && this.info.chromaMode[this.mbB]
				!= 0) {
				inc++;
			}
			if (this.cabac.decode(64 + inc) == 0) {
				return 0;
			}
		}
		if (this.cabac.decode(67) == 0) {
			return 1;
		}
		return this.cabac.decode(67) == 0 ? 2 : 3;
	}

	/**
	 * Coded block pattern of a neighbour for the CABAC context derivation; unavailable, PCM and
	 * skipped neighbours get their implied patterns.
	 */
	private int neighbourCbp(int m, boolean intraCur) {
		// Unavailable neighbours imply all luma coded, plus chroma pattern 2 when the current
		// macroblock is intra. PCM implies everything coded, and skipped neighbours imply nothing
		// coded.
		if (m < 0) {
			return intraCur ? 0x2F : 0x0F;
		}
		if (this.info.kind[m] == 4) {
			return 0x2F;
		}
		if (MbInfo.skip(this.info.kind[m])) {
			return 0;
		}
		return this.info.cbp[m];
	}

	private int cbpCabac() {
		final boolean intraCur = MbInfo.intra(this.kind);
		int a = neighbourCbp(this.mbA, intraCur);
		int b = neighbourCbp(this.mbB, intraCur);
		// unavailable neighbours assume all luma coded
		if (this.mbA < 0) {
			// Unavailable neighbours are forced to luma-all-coded; their chroma part is ignored
			// further down through the ca/cb tests.
			a = (a & 0x30) | 0x0F;
		}
		if (this.mbB < 0) {
			b = (b & 0x30) | 0x0F;
		}

		int c = 0;
		{
			// Each luma bin's increment is (left 8x8 not coded) + 2*(upper 8x8 not coded). Bin 0
			// reads A bit 1 and B bit 2, bin 1 reads its own bit 0 and B bit 3, bin 2 reads A bit
			// 3 and its own bit 0, and bin 3 reads its own bits 2 and 1.
			int ctx = (((a & 2) == 0 ? 1 : 0) + 2 * ((b & 4) == 0 ? 1 : 0));
			c |= this.cabac.decode(73 + ctx);
			ctx = (((c & 1) == 0 ? 1 : 0) + 2 * ((b & 8) == 0 ? 1 : 0));
			c |= this.cabac.decode(73 + ctx) << 1;
			ctx = (((a & 8) == 0 ? 1 : 0) + 2 * ((c & 1) == 0 ? 1 : 0));
			c |= this.cabac.decode(73 + ctx) << 2;
			ctx = (((c & 4) == 0 ? 1 : 0) + 2 * ((c & 2) == 0 ? 1 : 0));
			c |= this.cabac.decode(73 + ctx) << 3;
		}
		final int ca = this.mbA < 0 ? 0 : ((a >> 4) & 3);
		final int cb = this.mbB < 0 ? 0 : ((b >> 4) & 3);
		{
			// The first chroma bin's increment depends on whether the neighbours have any chroma
			// coded; a second bin, with contexts 81..84, decides between pattern 1 and pattern 2
			// from whether the neighbours have pattern 2.
			int ctx = (ca > 0 ? 1 : 0) + (cb > 0 ? 2 : 0);
			if (this.cabac.decode(77 + ctx) == 0) {
				return c;
			}
			ctx = 4 + ((ca == 2) ? 1 : 0) + ((cb == 2) ? 2 : 0);
			c |= (1 + this.cabac.decode(77 + ctx)) << 4;
		}
		return c;
	}

	/** PCM macroblock: samples are raw, the engines restart after them. */
	private void pcm() {
		this.kind = 4;
		this.info.kind[this.mb] = this.kind;
		final byte[] src;
		final int p;
		if (this.cabacMode) {
			src = this.cabacData;
			// Raw samples start at a byte-aligned position the engine reports; they are 256 luma
			// bytes, then 64 Cb, then 64 Cr, stored unchanged as 8-bit samples.
			p = this.cabac.pcmStart();
		} else {
			src = this.cavlc.data();
			p = this.cavlc.alignedByte();
		}
		int q = p;
		{
			final int oy = this.cur.originY + this.mbY * 16 * this.cur.strideY + this.mbX * 16;
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					this.cur.y[oy + y * this.cur.strideY + x] = src[q++];
				}
			}
			final int oc = this.cur.originC + this.mbY * 8 * this.cur.strideC + this.mbX * 8;
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					this.cur.u[oc + y * this.cur.strideC + x] = src[q++];
				}
			}
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					this.cur.v[oc + y * this.cur.strideC + x] = src[q++];
				}
			}
		}
		if (this.cabacMode) {
			// After the 384 sample bytes the entropy engine is restarted at q, because the samples
			// are not part of the coded stream.
			this.cabac.start(src, q, this.cabacEnd);
		} else {
			this.cavlc.seekByte(q);
		}
		// mark full coefficients so neighbours derive the right counts
		Arrays.fill(this.info.nnz, this.mb * 24, this.mb * 24 + 24, (byte) 16);
		// All three DC flags are set, cbp is 0x2F, qp is 0 and the chroma qp comes from the
		// offsets alone, so later context and filter readers treat PCM as fully coded at qp 0.
		this.info.dcFlags[this.mb] = 7;
		this.info.cbp[this.mb] = 0x2F;
		this.info.qp[this.mb] = 0;
		this.info.qpCb[this.mb] = (byte) Tables.CHROMA_QP[clip3(0, 51, this.h.pps.chromaQpOffset)];
		this.info.qpCr[this.mb] = (byte) Tables.CHROMA_QP[clip3(0, 51, this.h.pps.chromaQpOffset2)];
		Arrays.fill(this.info.i4, this.mb * 16, this.mb * 16 + 16, (byte) 2);
		this.lastQpDelta = false;
	}

	void setData(byte[] data, int end) {
		// Replaces the buffer and end offset that pcm() reads raw samples from and restarts CABAC
		// on; decode() sets the same two fields for each slice.
		this.cabacData = data;
		this.cabacEnd = end;
	}

	// --- residual ------------------------------------------------------------------------------------

	private void residualAndQp() {
		// mb_qp_delta is read only when something is coded; Intra16x16 always reads it because its
		// DC block is always parsed.
		if (this.cbp != 0 || this.kind == 3) {
			final int dq = this.cabacMode ? qpDelta() : this.cavlc.se();
			if (dq < -26 || dq > 25) {
				throw new IllegalStateException("Bad mb_qp_delta " + dq);
			}
			this.lastQpDelta = dq != 0;
			// qp wraps modulo 52: qp 50 with delta 5 gives 107 % 52 = 3.
			this.qp = (this.qp + dq + 52) % 52;
		} else {
			this.lastQpDelta = false;
		}
		// qp is stored even when there is no residual, so neighbours and later stages see the
		// running value.
		storeQp();

		if (this.cbp == 0 && this.kind != 3) {
			return;
		}
		if (this.cabacMode) {
			residualCabac();
		} else {
			this.cavlc.residual(this.kind, this.cbp, this.t8);
		}
	}

	private int qpDelta() {
		{
			// Unary code: the first bin's context depends on whether the previous macroblock had a
			// non-zero delta, the second bin uses 62, and later bins use 63. Runs longer than 104
			// bins abort the slice.
			int ctx = 60 + (this.lastQpDelta ? 1 : 0);
			if (this.cabac.decode(ctx) == 0) {
				return 0;
			}
			int k = 1;
			ctx = 62;
			while (this.cabac.decode(ctx) == 1) {
				k++;
				ctx = 63;
				if (k > 104) {
					throw new IllegalStateException("Bad mb_qp_delta");
				}
			}
			// Maps the bin count k to a signed delta: 1 to +1, 2 to -1, 3 to +2, 4 to -2.
			return (k & 1) != 0 ? ((k + 1) >> 1) : (-(k >> 1));
		}
	}

	// --- CABAC residual ------------------------------------------------------------------------

	private int cbfInc(int a, int b) {
		// A neighbour with any coefficients adds 1 (left) or 2 (upper) to the coded_block_flag
		// context.
		return (a > 0 ? 1 : 0) + (b > 0 ? 2 : 0);
	}

	private int lumaNnzNeighbour(int x4, int y4) {
		final boolean intraCur = MbInfo.intra(this.kind);
		// Inside the macroblock, the count comes from blocks parsed earlier in this macroblock.
		// Across an edge it reads column 3 of A or row 3 of B. An unavailable neighbour counts as
		// coded for intra and not coded for inter.
		if (x4 >= 0 && y4 >= 0) {
			return this.info.nnz[this.mb * 24 + y4 * 4 + x4];
		}
		final int m = x4 < 0 ? this.mbA : this.mbB;
		if (m < 0) {
			return intraCur ? 1 : 0;
		}
		final int blk = x4 < 0 ? y4 * 4 + 3 : 12 + x4;
		return this.info.nnz[m * 24 + blk];
	}

	private int chromaNnzNeighbour(int c, int cx, int cy) {
		final boolean intraCur = MbInfo.intra(this.kind);
		if (cx >= 0 && cy >= 0) {
			// Same rule as lumaNnzNeighbour for the 2x2 chroma blocks of component c, which are
			// stored at nnz offset 16 + c*4.
			return this.info.nnz[this.mb * 24 + 16 + c * 4 + cy * 2 + cx];
		}
		final int m = cx < 0 ? this.mbA : this.mbB;
		if (m < 0) {
			return intraCur ? 1 : 0;
		}
		final int blk = cx < 0 ? cy * 2 + 1 : 2 + cx;
		return this.info.nnz[m * 24 + 16 + c * 4 + blk];
	}

	private int dcNeighbour(int bit) {
		final boolean intraCur = MbInfo.intra(this.kind);
		// Bit 0 is the luma DC flag and bits 1 and 2 are the Cb and Cr DC flags; unavailable
		// neighbours count as coded for intra only.
		final int a = this.mbA < 0 ? (intraCur ? 1 : 0) : ((this.info.dcFlags[this.mbA] >> bit) & 1);
		final int b = this.mbB < 0 ? (intraCur ? 1 : 0) : ((this.info.dcFlags[this.mbB] >> bit) & 1);
		return a + 2 * b;
	}

	private void residualCabac() {
		// Cleared because dequantisation writes only the positions that carry levels.
		Arrays.fill(this.coef, 0);
		final boolean intraMb = MbInfo.intra(this.kind);
		final int lq = this.qp;

		if (this.kind == 3) {
			{
				// luma DC (16 coefficients, excluded from the AC blocks)
				final int n = residualBlock(0, 16, true, dcNeighbour(0), 0);
				Arrays.fill(this.dcIn, 0);
				if (n > 0) {
					this.info.dcFlags[this.mb] |= 1;
					for (int i = 0; i < n; i++) {
						this.dcIn[Tables.ZIGZAG4[this.positions[i]]] = this.levels[i];
					}
					Transform.lumaDc(this.dcIn, this.dcOut, this.dcTmp, lq, this.ls4[0][lq % 6][0]);
				} else {
					Arrays.fill(this.dcOut, 0);
				}
				// place DC at coefficient 0 of each 4x4 block
				for (int r = 0; r < 16; r++) {
					// One DC per raster 4x4 block goes into coefficient 0; the AC blocks below
					// then fill positions 1..15.
					this.coef[r * 16] = this.dcOut[r];
				}
			}
			if ((this.cbp & 0x0F) != 0) {
				for (int b = 0; b < 16; b++) {
					final int raster = Tables.BLK_TO_RASTER[b];
					final int x4 = raster & 3, y4 = raster >> 2;
					final int inc = cbfInc(lumaNnzNeighbour(x4 - 1, y4),
						lumaNnzNeighbour(x4, y4 - 1));
					// AC blocks use category 1 with 15 coefficients and startIdx 1, so the stored
					// positions are scan indices 1..15 and the count excludes the DC.
					final int cnt = residualBlock(1, 15, true, inc, 1);
					this.info.nnz[this.mb * 24 + raster] = (byte) cnt;
					dequant4(raster * 16, cnt, 1, this.ls4[0][lq % 6], lq);
				}
			}
		} else if (this.t8) {
			// 8x8 blocks use category 5 and read no coded_block_flag here; the 8x8 scale list is 0
			// for intra and 1 for inter.
			final int list = intraMb ? 0 : 1;
			for (int b8 = 0; b8 < 4; b8++) {
				if ((this.cbp & (1 << b8)) == 0) {
					continue;
				}
				final int cnt = residualBlock(5, 64, false, 0, 0);
				final int base = b8 * 64;
				final int[] sc = this.ls8[list][lq % 6];
				for (int i = 0; i < cnt; i++) {
					final int pos = Tables.ZIGZAG8[this.positions[i]];
					final int v = this.levels[i] * sc[pos];
					this.coef[base + pos] =
						lq >= 36 ? (v << (lq / 6 - 6)) : ((v + (1 << (5 - lq / 6))) >> (6 - lq / 6));
				}
				final int r0 = (b8 & 1) * 2 + (b8 >> 1) * 8;
				// The count is copied to all four 4x4 nnz slots of the quadrant, so 4x4-based
				// neighbour contexts and the reconstruction see it.
				for (int k = 0; k < 4; k++) {
					this.info.nnz[this.mb * 24 + r0 + (k & 1) + (k >> 1) * 4] = (byte) cnt;
				}
			}
		} else {
			final int list = intraMb ? 0 : 3;
			for (int b = 0; b < 16; b++) {
				// Decode index b belongs to 8x8 quadrant b >> 2, and that quadrant's cbp bit
				// decides whether the block is parsed at all.
				if ((this.cbp & (1 << (b >> 2))) == 0) {
					continue;
				}
				final int raster = Tables.BLK_TO_RASTER[b];
				final int x4 = raster & 3, y4 = raster >> 2;
				final int inc = cbfInc(lumaNnzNeighbour(x4 - 1, y4), lumaNnzNeighbour(x4, y4 - 1));
				final int cnt = residualBlock(2, 16, true, inc, 0);
				this.info.nnz[this.mb * 24 + raster] = (byte) cnt;
				dequant4(raster * 16, cnt, 0, this.ls4[list][lq % 6], lq);
			}
		}

		// chroma
		Arrays.fill(this.chromaDc, 0);
		Arrays.fill(this.chromaAc, 0);
		final int chroma = this.cbp >> 4;
		if (chroma != 0) {
			for (int c = 0; c < 2; c++) {
				// Chroma DC uses category 3 with four coefficients; the scan position is used
				// directly as the 2x2 index, and the flag bit 1 + c records that it was coded.
				final int n = residualBlock(3, 4, true, dcNeighbour(1 + c), 0);
				if (n > 0) {
					this.info.dcFlags[this.mb] |= (2 << c);
					for (int i = 0; i < n; i++) {
						this.chromaDc[c * 4 + this.positions[i]] = this.levels[i];
					}
				}
				final int cq = c == 0 ? this.info.qpCb[this.mb] : this.info.qpCr[this.mb];
				final int list = (intraMb ? 1 : 4) + c;
				// The 2x2 transform runs on a four-entry copy even when no level was decoded, then
				// the result is copied back into the component's slice of chromaDc.
				Transform.chromaDc(chromaDcView(c), cq, this.ls4[list][cq % 6][0]);
				copyChromaDc(c);
			}
			if (chroma == 2) {
				for (int c = 0; c < 2; c++) {
					final int cq = c == 0 ? this.info.qpCb[this.mb] : this.info.qpCr[this.mb];
					final int list = (intraMb ? 1 : 4) + c;
					for (int b = 0; b < 4; b++) {
						final int cx = b & 1, cy = b >> 1;
						final int inc = cbfInc(chromaNnzNeighbour(c, cx - 1, cy),
							chromaNnzNeighbour(c, cx, cy - 1));
						// Chroma AC uses category 4 with startIdx 1; Cb scale lists are 1 (intra)
						// or 4 (inter), and Cr lists are one higher.
						final int cnt = residualBlock(4, 15, true, inc, 1);
						this.info.nnz[this.mb * 24 + 16 + c * 4 + b] = (byte) cnt;
						final int base = (c * 4 + b) * 16;
						final int[] sc = this.ls4[list][cq % 6];
						for (int i = 0; i < cnt; i++) {
							final int pos = Tables.ZIGZAG4[this.positions[i]];
							this.chromaAc[base + pos] = dq4(this.levels[i], sc[pos], cq);
						}
					}
				}
			}
		}
	}

	/**
	 * Four-entry staging buffer so the chroma DC transform can work on one component at a time.
	 */
	private final int[] dcView = new int[4];

	private int[] chromaDcView(int c) {
		System.arraycopy(this.chromaDc, c * 4, this.dcView, 0, 4);
		return this.dcView;
	}

	private void copyChromaDc(int c) {
		System.arraycopy(this.dcView, 0, this.chromaDc, c * 4, 4);
	}

	/**
	 * 4x4 dequantisation with the spec rounding. The AC coefficients are placed by the caller.
	 */
	static int dq4(int level, int scale, int q) {
		// 4x4 rule: shift left by q/6 - 4 when q >= 24, and otherwise round right by 4 - q/6; for
		// example level 3, scale 160, q 12 gives (480 + 2) >> 2 = 120.
		final int v = level * scale;
		return q >= 24 ? (v << (q / 6 - 4)) : ((v + (1 << (3 - q / 6))) >> (4 - q / 6));
	}

	/** Dequantise the decoded {@link #levels} into block {@link #coef} storage. */
	void dequant4(int base, int cnt, int start, int[] sc, int q) {
		// positions hold scan indices; ZIGZAG4 turns them into raster offsets inside the block
		// starting at base.
		for (int i = 0; i < cnt; i++) {
			final int pos = Tables.ZIGZAG4[this.positions[i]];
			this.coef[base + pos] = dq4(this.levels[i], sc[pos], q);
		}
	}

	// --- accessors for the CAVLC engine ----------------------------------------------------------

	int[] levels() {
		// These return the decoder's own arrays, so values the CAVLC engine writes land in the
		// same buffers that dequant4 and reconstruction read.
		return this.levels;
	}

	int[] positions() {
		return this.positions;
	}

	int[][][] ls4() {
		return this.ls4;
	}

	int[][][] ls8() {
		return this.ls8;
	}

	// --- CABAC significance/level coder ------------------------------------------------------------

	/**
	 * Decode one residual block, filling {@link #levels}/{@link #positions}. Returns the coefficient
	 * count.
	 *
	 * @param cat block category used to pick context offsets
	 * @param max maximum coefficients in the block (15/16 luma-AC, 16 luma DC, 64 8x8, etc.)
	 * @param cbfInc coded_block_flag context increment
	 * @param startIdx scan start (1 when the DC is excluded)
	 */
	private int residualBlock(int cat, int max, boolean cbfCoded, int cbfInc, int startIdx) {
		// A coded_block_flag of 0 means an empty block; 8x8 blocks (cbfCoded false) skip this
		// flag.
		if (cbfCoded && this.cabac.decode(85 + CBF_OFF[cat] + cbfInc) == 0) {
			return 0;
		}

		int count = 0;
		// last doubles as a sentinel: it is set to -1 once a last flag ends the map, and otherwise
		// position max - 1 is significant by implication.
		int last = max - 1;
		final boolean eightByEight = cat == 5;
		// significance map
		for (int i = 0; i < last; i++) {
			// 8x8 significance and last contexts come from per-position tables with bases 402 and
			// 417; the other categories add the scan index to the category offset, and category 3
			// caps the increment at 2.
			final int sigCtx = eightByEight
				? (402 + H264Tables.SIG_8X8[i])
				: (105 + SIG_OFF[cat] + (cat == 3 ? Math.min(i, 2) : i));
			if (this.cabac.decode(sigCtx) == 1) {
				// Example for chroma DC (max 4): significant at 0 with last 0, not significant at
				// 1, significant at 2 with last 0; the loop ends, position 3 is added implicitly,
				// and the count is 3.
				this.positions[count++] = i + startIdx;
				final int lastCtx = eightByEight
					? (417 + H264Tables.LAST_8X8[i])
					: (166 + SIG_OFF[cat] + (cat == 3 ? Math.min(i, 2) : i));
				if (this.cabac.decode(lastCtx) == 1) {
					last = -1;
					break;
				}
			}
		}
		if (last >= 0) {
			this.positions[count++] = last + startIdx;
		}

		// level magnitudes, reverse scan
		int gt1 = 0, eq1 = 0;
		final int absBase = eightByEight ? 426 : (227 + ABS_OFF[cat]);
		final int maxGt = cat == 3 ? 3 : 4;
		for (int k = count - 1; k >= 0; k--) {
			// The first bin uses increment 0 once any level above 1 has been seen, and otherwise
			// min(4, 1 + eq1).
			final int inc0 = gt1 != 0 ? 0 : Math.min(4, 1 + eq1);
			final int abs;
			if (this.cabac.decode(absBase + inc0) == 0) {
				abs = 1;
			} else {
				int ctx = absBase + 5 + Math.min(maxGt, gt1);
				int prefix = 1;
				// Unary prefix of up to 14 bins; for example a 1 followed by 1, 1, 0 gives prefix
				// 3 and magnitude 4.
				while (prefix < 14 && this.cabac.decode(ctx) == 1) {
					prefix++;
					ctx = absBase + 5 + Math.min(maxGt, gt1);
				}
				// A prefix of 14 is followed by a bypass Exp-Golomb (k = 0) suffix; for example
				// bypass 1, 0 then bit 1 gives suffix 2 and magnitude 17.
				if (prefix == 14) {
					int kk = 0;
					int suf = 0;
					while (this.cabac.bypass() == 1) {
						suf += 1 << kk;
						kk++;
						if (kk > 24) {
							throw new IllegalStateException("Bad coefficient escape");
						}
					}
					while (kk-- > 0) {
						suf += this.cabac.bypass() << kk;
					}
					prefix += suf;
				}
				abs = prefix + 1;
			}
			if (abs == 1) {
				eq1++;
			} else {
				gt1++;
			}
			// The sign is a single bypass bin after each magnitude.
			this.levels[k] = this.cabac.bypass() == 1 ? -abs : abs;
		}
		return count;
	}

	// --- reconstruction ------------------------------------------------------------------------------

	private void reconstructIntra(int predMode16, int chromaMode, boolean constrained) {
		final int sy = this.cur.strideY;
		final int oy = this.cur.originY + this.mbY * 16 * sy + this.mbX * 16;
		// A neighbour is usable when it exists in this slice, and under constrained intra only
		// when it is itself intra.
		final boolean availA = intraAvail(this.mbA, constrained);
		final boolean availB = intraAvail(this.mbB, constrained);
		final boolean availC = intraAvail(this.mbC, constrained);
		final boolean availD = intraAvail(this.mbD, constrained);

		if (this.kind == 3) {
			// Mode 0 needs the row above, mode 1 needs the left column, and mode 3 needs above,
			// left and the corner; mode 2 works without neighbours.
			if ((predMode16 == 0 && !availB) || (predMode16 == 1 && !availA)
				|| (predMode16 == 3 && (!availA || !availB || !availD))) {
				throw new IllegalStateException("Intra 16x16 mode needs missing neighbours");
			}
			// The prediction is written into the picture and the residual is added in place.
			this.intra.predict16(this.cur.y, oy, sy, predMode16, availB, availA, availD);
			for (int r = 0; r < 16; r++) {
				final int off = oy + ((r >> 2) * 4) * sy + (r & 3) * 4;
				// With no AC coefficients only the DC from the luma DC transform remains, so a
				// flat add of coefficient 0 is enough.
				if (this.info.nnz[this.mb * 24 + r] == 0) {
					Transform.dcAdd(this.coef[r * 16], 4, this.cur.y, off, sy);
				} else {
					Transform.idct4Add(this.coef, r * 16, this.cur.y, off, sy);
				}
			}
		} else if (this.kind == 2) {
			for (int b8 = 0; b8 < 4; b8++) {
				final int x8 = b8 & 1, y8 = b8 >> 1;
				final int off = oy + y8 * 8 * sy + x8 * 8;
				// Inside the macroblock, the upper and left quadrants are already reconstructed.
				// The corner of quadrant 1 comes from B and of quadrant 2 from A. The top-right is
				// B for quadrant 0, C for quadrant 1, available for quadrant 2, and missing for
				// quadrant 3.
				final boolean top = y8 > 0 || availB;
				final boolean left = x8 > 0 || availA;
				final boolean corner = (x8 > 0 && y8 > 0) || (x8 == 0 && y8 == 0 ? availD
					: (x8 == 0 ? availA : availB));
				final boolean tr = b8 == 0 ? availB : (b8 == 1 ? availC : (b8 == 2));
				// The mode is read from the top-left 4x4 slot of the quadrant, where intraMb
				// replicated it.
				final int mode = this.info.i4[this.mb * 16 + y8 * 8 + x8 * 2];
				this.intra.predictNxN(this.cur.y, off, sy, 8, mode, top, left, corner, tr);
				// Each quadrant is reconstructed before the next is predicted, because the later
				// quadrants predict from these samples.
				if ((this.cbp & (1 << b8)) != 0) {
					Transform.idct8Add(this.coef, b8 * 64, this.cur.y, off, sy);
				}
			}
		} else {
			for (int b = 0; b < 16; b++) {
				final int raster = Tables.BLK_TO_RASTER[b];
				final int x4 = raster & 3, y4 = raster >> 2;
				final int off = oy + y4 * 4 * sy + x4 * 4;
				final boolean top = y4 > 0 || availB;
				final boolean left = x4 > 0 || availA;
				final boolean corner = (x4 > 0 && y4 > 0) || (x4 == 0 && y4 == 0 ? availD
					: (x4 == 0 ? availA : availB));
				final boolean tr;
				// In row 0 the top-right comes from B, or from C for the last column. Column 3 of
				// lower rows never has one. Other blocks check decodedMask; for example raster 4
				// (x 0, y 1) tests bit 1.
				if (y4 == 0) {
					tr = x4 < 3 ? availB : availC;
				} else if (x4 == 3) {
					tr = false;
				} else {
					tr = (this.decodedMask & (1 << ((y4 - 1) * 4 + x4 + 1))) != 0;
				}
				final int mode = this.info.i4[this.mb * 16 + raster];
				this.intra.predictNxN(this.cur.y, off, sy, 4, mode, top, left, corner, tr);
				if (this.info.nnz[this.mb * 24 + raster] != 0) {
					Transform.idct4Add(this.coef, raster * 16, this.cur.y, off, sy);
				}
				// Set only after reconstruction, so the top-right test for later blocks sees only
				// finished blocks.
				this.decodedMask |= 1 << raster;
			}
		}

		final int sc = this.cur.strideC;
		final int oc = this.cur.originC + this.mbY * 8 * sc + this.mbX * 8;
		// Both chroma planes are predicted with the same mode and A/B availability before their
		// residual is added.
		this.intra.predictChroma(this.cur.u, oc, sc, chromaMode, availB, availA);
		this.intra.predictChroma(this.cur.v, oc, sc, chromaMode, availB, availA);
		chromaResidual(oc, sc);
	}

	private boolean intraAvail(int m, boolean constrained) {
		if (m < 0) {
			return false;
		}
		// A missing neighbour is never usable; constrained intra also rejects any neighbour that
		// is not intra.
		return !constrained || MbInfo.intra(this.info.kind[m]);
	}

	/**
	 * Chroma reconstruction from the DC block and AC coefficients (in {@link #chromaDc}/{@link
	 * #chromaAc}).
	 */
	private void chromaResidual(int oc, int sc) {
		// Chroma pattern 0 leaves the prediction as it is.
		if ((this.cbp >> 4) == 0) {
			return;
		}
		for (int c = 0; c < 2; c++) {
			final byte[] plane = c == 0 ? this.cur.u : this.cur.v;
			for (int b = 0; b < 4; b++) {
				final int base = (c * 4 + b) * 16;
				// The DC is placed into coefficient 0 of each AC block. With pattern 1 the nnz
				// counts stay 0, so only the flat DC add runs.
				this.chromaAc[base] = this.chromaDc[c * 4 + b];
				final int off = oc + (b >> 1) * 4 * sc + (b & 1) * 4;
				if (this.info.nnz[this.mb * 24 + 16 + c * 4 + b] == 0) {
					Transform.dcAdd(this.chromaAc[base], 4, plane, off, sc);
				} else {
					Transform.idct4Add(this.chromaAc, base, plane, off, sc);
				}
			}
		}
	}

	/** Add the residual of an inter macroblock to its motion-compensated prediction. */
	private void interResidual() {
		// The prediction is already in the picture from motion compensation, so only coded blocks
		// need a transform add.
		final int sy = this.cur.strideY;
		final int oy = this.cur.originY + this.mbY * 16 * sy + this.mbX * 16;
		if (this.t8) {
			for (int b8 = 0; b8 < 4; b8++) {
				if ((this.cbp & (1 << b8)) != 0) {
					final int off = oy + (b8 >> 1) * 8 * sy + (b8 & 1) * 8;
					Transform.idct8Add(this.coef, b8 * 64, this.cur.y, off, sy);
				}
			}
		} else {
			for (int r = 0; r < 16; r++) {
				if (this.info.nnz[this.mb * 24 + r] != 0) {
					final int off = oy + ((r >> 2) * 4) * sy + (r & 3) * 4;
					Transform.idct4Add(this.coef, r * 16, this.cur.y, off, sy);
				}
			}
		}
		final int sc = this.cur.strideC;
		final int oc = this.cur.originC + this.mbY * 8 * sc + this.mbX * 8;
		chromaResidual(oc, sc);
	}

	// --- motion vector prediction and compensation ------------------------------------------------

	/**
	 * Neighbour lookup for vector prediction of the 4x4 block at {@code (x, y)} relative to the
	 * current macroblock: returns the index into the current macroblock's {@code 16}-block layout,
	 * or the neighbour macroblock's, or -1 when unavailable.
	 */
	int nb(int x, int y) {
		// current macroblock
		if (x >= 0 && x < 4 && y >= 0 && y < 4) {
			// Inside the current macroblock a block counts only if its decodedMask bit is set. The
			// returned index addresses the picture's per-4x4 arrays (macroblock * 16 + block).
			final int r = y * 4 + x;
			return (this.decodedMask & (1 << r)) != 0 ? (this.mb * 16 + r) : -1;
		}
		// Above row: x < 0 is D's bottom-right block 15, x 0..3 is B's bottom row, and x >= 4 is
		// C's bottom-left block 12.
		if (y < 0) {
			if (x < 0) {
				return this.mbD >= 0 ? (this.mbD * 16 + 15) : -1;
			}
			if (x < 4) {
				return this.mbB >= 0 ? (this.mbB * 16 + 12 + x) : -1;
			}
			return this.mbC >= 0 ? (this.mbC * 16 + 12) : -1;
		}
		if (x < 0) {
			return this.mbA >= 0 ? (this.mbA * 16 + y * 4 + 3) : -1;
		}
		// Blocks to the right of or below the current macroblock are never available.
		return -1;
	}

	private int nbCtx(int x, int y) {
		// Unlike nb(), blocks inside the macroblock are used without checking decodedMask; their
		// mvd and ref values are either freshly written or reset by clearMbState.
		if (x >= 0 && y >= 0) {
			return this.mb * 16 + y * 4 + x;
		}
		if (y < 0) {
			return this.mbB >= 0 ? (this.mbB * 16 + 12 + x) : -1;
		}
		return this.mbA >= 0 ? (this.mbA * 16 + y * 4 + 3) : -1;
	}

	/**
	 * Median motion vector prediction (with the directional shortcuts) for a partition of {@code w4 x
	 * h4} blocks at {@code (x4, y4)} referencing {@code ref} in list {@code l}; result in {@link
	 * #mvTmp}.
	 */
	private void predictMv(int l, int x4, int y4, int shape, int w4, int h4, int ref) {
		final int a = nb(x4 - 1, y4);
		final int b = nb(x4, y4 - 1);
		// C is the block above-right of the partition, and D (above-left) replaces it when C is
		// unavailable.
		int c = nb(x4 + w4, y4 - 1);
		if (c < 0) {
			c = nb(x4 - 1, y4 - 1);
		}

		final short[] mv = this.cur.mv[l];
		final byte[] rf = this.cur.ref[l];
		// An unavailable neighbour counts as reference -1 with a zero vector.
		final int refA = a >= 0 ? rf[a] : -1;
		final int refB = b >= 0 ? rf[b] : -1;
		final int refC = c >= 0 ? rf[c] : -1;
		final int ax = refA >= 0 ? mv[a * 2] : 0;
		final int ay = refA >= 0 ? mv[a * 2 + 1] : 0;
		final int bx = refB >= 0 ? mv[b * 2] : 0;
		final int by = refB >= 0 ? mv[b * 2 + 1] : 0;
		final int cx = refC >= 0 ? mv[c * 2] : 0;
		final int cy = refC >= 0 ? mv[c * 2 + 1] : 0;

		// 16x8 partitions take B for the top half and A for the bottom half when that neighbour's
		// reference matches; 8x16 partitions take A for the left half and C for the right half.
		if (shape == 1) { // 16x8
			if (y4 == 0 && refB == ref) {
				this.mvTmp[0] = bx;
				this.mvTmp[1] = by;
				return;
			}
			if (y4 != 0 && refA == ref) {
				this.mvTmp[0] = ax;
				this.mvTmp[1] = ay;
				return;
			}
		} else if (shape == 2) { // 8x16
			if (x4 == 0 && refA == ref) {
				this.mvTmp[0] = ax;
				this.mvTmp[1] = ay;
				return;
			}
			if (x4 != 0 && refC == ref) {
				this.mvTmp[0] = cx;
				this.mvTmp[1] = cy;
				return;
			}
		}

		// When only A exists, its vector is used as it is.
		if (b < 0 && c < 0 && a >= 0) {
			this.mvTmp[0] = ax;
			this.mvTmp[1] = ay;
			return;
		}

		// With exactly one matching reference, that neighbour's vector wins. Otherwise the
		// component-wise median is taken: A (4,2), B (-2,6) and C (8,0) give (4,2).
		final int matches = (refA == ref ? 1 : 0) + (refB == ref ? 1 : 0) + (refC == ref ? 1 : 0);
		if (matches == 1) {
			if (refA == ref) {
				this.mvTmp[0] = ax;
				this.mvTmp[1] = ay;
			} else if (refB == ref) {
				this.mvTmp[0] = bx;
				this.mvTmp[1] = by;
			} else {
				this.mvTmp[0] = cx;
				this.mvTmp[1] = cy;
			}
			return;
		}

		this.mvTmp[0] = median(ax, bx, cx);
		this.mvTmp[1] = median(ay, by, cy);
	}

	private static int median(int a, int b, int c) {
		// Median of three values: max(min(a, b), min(max(a, b), c)).
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
	}

	/**
	 * Output of predictMv, read right after each call.
	 */
	private final int[] mvTmp = new int[2];

	/** Store motion and reference for a partition footprint. */
	private void setMotion(int l, int x4, int y4, int w4, int h4, int mvx, int mvy, int ref) {
		final short[] mv = this.cur.mv[l];
		final byte[] rf = this.cur.ref[l];
		final int[] id = this.cur.refId[l];
		// A reference index outside the list, or one that points to a null entry, aborts the
		// slice; index -1 stores picture id 0.
		final Picture p = (ref >= 0 && ref < this.listLen[l]) ? this.list[l][ref] : null;
		if (ref >= 0 && p == null) {
			throw new IllegalStateException("Reference index " + ref + " points at a missing picture");
		}
		final int pid = p == null ? 0 : p.id;
		// in B slices a list-0 entry without a reference does not mark its blocks as decoded
		final boolean mark = l == 1 || ref >= 0 || this.h.type != 1;
		for (int y = y4; y < y4 + h4; y++) {
			for (int x = x4; x < x4 + w4; x++) {
				final int blk = this.mb * 16 + y * 4 + x;
				// Vectors are stored as shorts, references as bytes, and picture ids next to them;
				// temporal direct later matches the ids against list 0.
				mv[blk * 2] = (short) mvx;
				mv[blk * 2 + 1] = (short) mvy;
				rf[blk] = (byte) ref;
				id[blk] = pid;
				// Set bits make these blocks visible to nb() for the partitions that follow in
				// this macroblock.
				if (mark) {
					this.decodedMask |= 1 << (y * 4 + x);
				}
			}
		}
	}

	private int refIdx(int l, int x4, int y4) {
		// With one reference or fewer nothing is coded and the index is 0; CAVLC uses a truncated
		// Exp-Golomb code with range max.
		final int max = (l == 0 ? this.h.numRefIdxL0 : this.h.numRefIdxL1) - 1;
		if (max <= 0) {
			return 0;
		}
		if (!this.cabacMode) {
			return this.cavlc.te(max);
		}
		{
			final int a = nbCtx(x4 - 1, y4), b = nbCtx(x4, y4 - 1);
			int inc = 0;
			// A neighbour adds 1 (left) or 2 (upper) when its reference is above 0 and it is
			// neither direct nor in a skipped macroblock.
			if (a >= 0 && this.cur.ref[l][a] > 0 && !directBlock(a) && !MbInfo
				.skip(this.info.kind[a / 16])) {
				inc++;
			}
			if (b >= 0 && this.cur.ref[l][b] > 0 && !directBlock(b) && !MbInfo
				.skip(this.info.kind[b / 16])) {
				inc += 2;
			}
			if (this.cabac.decode(54 + inc) == 0) {
				return 0;
			}
			// Unary code with context 58 for the second bin and 59 after it; bins 1, 1, 0 give
			// index 2, which must not exceed max.
			int r = 1;
			int ctx = 58;
			while (this.cabac.decode(ctx) == 1) {
				r++;
				ctx = 59;
				if (r > 32) {
					throw new IllegalStateException("Bad ref_idx");
				}
			}
			if (r > max) {
				throw new IllegalStateException("ref_idx out of range");
			}
			return r;
		}
	}

	private boolean directBlock(int blk) {
		// Maps a per-4x4 index to its 8x8 quadrant flag; for example raster 7 (x 3, y 1) gives
		// quadrant 1.
		final int m = blk / 16, r = blk % 16;
		return this.info.direct[m * 4 + ((r >> 3) << 1) + ((r & 3) >> 1)];
	}

	/** One motion vector difference component from CAVLC or CABAC. */
	private int mvd(int l, int x4, int y4, int comp) {
		if (!this.cabacMode) {
			return this.cavlc.se();
		}
		{
			final int a = nbCtx(x4 - 1, y4), b = nbCtx(x4, y4 - 1);
			final byte[] m = this.info.mvd[l];
			// The context uses the sum of the absolute mvds stored for the left and upper blocks:
			// below 3 gives increment 0, above 32 gives 2, and otherwise 1 (so a sum of 10 gives
			// 1). The x and y components use bases 40 and 47.
			final int sum = (a >= 0 ? (m[a * 2 + comp] & 0xFF) : 0) + (b >= 0 ? (m[b * 2 + comp]
				& 0xFF) : 0);
			final int base = comp == 0 ? 40 : 47;
			final int inc = sum < 3 ? 0 : (sum > 32 ? 2 : 1);
			if (this.cabac.decode(base + inc) == 0) {
				return 0;
			}
			int v = 1;
			{
				int ctx = base + 3;
				// Prefix bins use contexts base+3 up to base+6, stepping once for each of the
				// first three ones. The prefix stops at 9, after which a bypass Exp-Golomb suffix
				// with k = 3 follows; for example suffix bits 0 then 101 give 14.
				while (v < 9 && this.cabac.decode(ctx) == 1) {
					if (v < 4) {
						ctx++;
					}
					v++;
				}
				if (v >= 9) {
					int k = 3;
					while (this.cabac.bypass() == 1) {
						v += 1 << k;
						k++;
						if (k > 24) {
							throw new IllegalStateException("Bad mvd");
						}
					}
					while (k-- > 0) {
						v += this.cabac.bypass() << k;
					}
				}
				// The sign comes last as a bypass bin.
				return this.cabac.bypass() == 1 ? -v : v;
			}
		}
	}

	/** Store the decoded MVD magnitude grid used by the CABAC neighbour contexts. */
	private void storeMvd(int l, int x4, int y4, int w4, int h4, int dx, int dy) {
		final byte[] m = this.info.mvd[l];
		{
			// Magnitudes are capped at 127 so they fit a byte; readers mask with 0xFF.
			final int ax = Math.min(127, Math.abs(dx)), ay = Math.min(127, Math.abs(dy));
			for (int y = y4; y < y4 + h4; y++) {
				for (int x = x4; x < x4 + w4; x++) {
					final int blk = this.mb * 16 + y * 4 + x;
					m[blk * 2] = (byte) ax;
					m[blk * 2 + 1] = (byte) ay;
				}
			}
		}
	}

	// --- inter-prediction macroblocks ---------------------------------------------------------------

	private void interP(int mbType) {
		this.kind = 5;
		this.info.kind[this.mb] = this.kind;

		// P mb_type 0 is 16x16, 1 is 16x8, 2 is 8x16, and 3 and 4 are 8x8; type 4 reads no ref_idx
		// and uses 0 for all four quadrants.
		final int parts = mbType == 0 ? 1 : ((mbType == 3 || mbType == 4) ? 4 : 2);

		if (parts == 4) {
			for (int i = 0; i < 4; i++) {
				// Syntax order: all four sub types, then all four ref_idx, then the mvds, quadrant
				// by quadrant.
				this.subType[i] = this.cabacMode ? pSubType() : this.cavlc.ue();
				if (this.subType[i] > 3) {
					throw new IllegalStateException("Bad P sub_mb_type");
				}
			}
			// ref_idx for all four 8x8 partitions first
			for (int i = 0; i < 4; i++) {
				this.refL0[i] =
					mbType == 4 ? 0 : refIdx(0, (i & 1) * 2, (i >> 1) * 2);
				// References are written before any vector, so CABAC ref_idx contexts for later
				// quadrants see earlier quadrants' indices.
				writeRefOnly(0, (i & 1) * 2, (i >> 1) * 2, 2, 2, this.refL0[i]);
			}
			for (int i = 0; i < 4; i++) {
				final int x8 = (i & 1) * 2, y8 = (i >> 1) * 2;
				final int st = this.subType[i];
				for (int s = 0; s < SUB_P_PARTS[st]; s++) {
					final int w = SUB_P_W[st], hh = SUB_P_H[st];
					// Sub-partition s is placed from its type: for example type 3 with s = 2 sits
					// at (x8, y8 + 1), and type 1 with s = 1 sits at (x8, y8 + 1).
					final int x4 = x8 + (st == 2 || st == 3 ? (s & 1) : 0);
					final int y4 = y8 + (st == 1 ? s : (st == 3 ? (s >> 1) : 0));
					final int dx = mvd(0, x4, y4, 0);
					final int dy = mvd(0, x4, y4, 1);
					storeMvd(0, x4, y4, w, hh, dx, dy);
					predictMv(0, x4, y4, 0, w, hh, this.refL0[i]);
					setMotion(0, x4, y4, w, hh, this.mvTmp[0] + dx, this.mvTmp[1] + dy,
						this.refL0[i]);
				}
			}
		} else {
			// 16x16, 16x8 or 8x16
			final int w = mbType == 2 ? 2 : 4;
			final int hh = mbType == 1 ? 2 : 4;
			final int shape = mbType == 1 ? 1 : (mbType == 2 ? 2 : 0);
			for (int p = 0; p < parts; p++) {
				this.refL0[p] = refIdx(0, mbType == 2 ? (p * 2) : 0, mbType == 1 ? (p * 2) : 0);
				writeRefOnly(0, mbType == 2 ? (p * 2) : 0, mbType == 1 ? (p * 2) : 0, w, hh,
					this.refL0[p]);
			}
			for (int p = 0; p < parts; p++) {
				final int x4 = mbType == 2 ? (p * 2) : 0;
				final int y4 = mbType == 1 ? (p * 2) : 0;
				final int dx = mvd(0, x4, y4, 0);
				final int dy = mvd(0, x4, y4, 1);
				storeMvd(0, x4, y4, w, hh, dx, dy);
				predictMv(0, x4, y4, shape, w, hh, this.refL0[p]);
				setMotion(0, x4, y4, w, hh, this.mvTmp[0] + dx, this.mvTmp[1] + dy, this.refL0[p]);
			}
		}
		// List 1 is marked unused without changing decodedMask.
		setMotionNoMask(1, 0, 0, 4, 4, 0, 0, -1);

		// any sub-macroblock smaller than 8x8 (8x4, 4x8 or 4x4) disables the 8x8 transform
		boolean small = false;
		if (parts == 4) {
			for (int i = 0; i < 4; i++) {
				// Any sub type other than 0 (8x8) means a smaller partition, which forbids the 8x8
				// transform flag.
				small |= this.subType[i] != 0;
			}
		}
		// Residual parsing comes first because it continues the bitstream. Compensation then
		// writes the prediction, and interResidual adds the coefficients kept in coef.
		finishInter(!small);
		motionCompensatePartitions();
		interResidual();
	}

	/** Write reference only so cross-partition ref_idx neighbours resolve. */
	private void writeRefOnly(int l, int x4, int y4, int w4, int h4, int ref) {
		// Only the reference array is written; decodedMask is untouched, so vector prediction
		// still treats these blocks as undecoded.
		final byte[] rf = this.cur.ref[l];
		for (int y = y4; y < y4 + h4; y++) {
			for (int x = x4; x < x4 + w4; x++) {
				rf[this.mb * 16 + y * 4 + x] = (byte) ref;
			}
		}
	}

	/** Store motion vectors without changing the spatial availability mask. */
	private void setMotionNoMask(int l, int x4, int y4, int w4, int h4, int mvx, int mvy, int ref) {
		// Vectors stored this way are not visible to nb() until some later step sets the mask.
		final int saved = this.decodedMask;
		setMotion(l, x4, y4, w4, h4, mvx, mvy, ref);
		this.decodedMask = saved;
	}

	private int pSubType() {
		// Bins map to P sub types 0 (first bin 1), 1, 2 or 3.
		if (this.cabac.decode(21) == 1) {
			return 0;
		}
		if (this.cabac.decode(22) == 0) {
			return 1;
		}
		return this.cabac.decode(23) == 1 ? 2 : 3;
	}

	private int bSubType() {
		// A first bin of 0 means direct (0); then come one-bin choices 1/2 and 11/12, or a 3-bit
		// build. For example bins 1, 1, 1, 0, 1, 0 give 3 + 4 + 2 = 9.
		if (this.cabac.decode(36) == 0) {
			return 0;
		}
		if (this.cabac.decode(37) == 0) {
			return 1 + this.cabac.decode(39);
		}
		int t = 3;
		if (this.cabac.decode(38) == 1) {
			if (this.cabac.decode(39) == 1) {
				return 11 + this.cabac.decode(39);
			}
			t += 4;
		}
		t += 2 * this.cabac.decode(39);
		t += this.cabac.decode(39);
		return t;
	}

	/** Common tail for inter macroblocks: cbp, transform flag, qp, residual. */
	private void finishInter(boolean allow8x8) {
		// The transform flag is read only when luma cbp is non-zero, the PPS allows it, and the
		// partitioning permits it. The i4 slots are set to DC for intra mode prediction in later
		// macroblocks.
		this.cbp = this.cabacMode ? cbpCabac() : this.cavlc.cbp(false);
		this.info.cbp[this.mb] = this.cbp;
		if ((this.cbp & 0x0F) != 0 && this.h.pps.transform8x8 && allow8x8) {
			this.t8 = this.cabacMode ? this.cabac.decode(399 + t8Inc()) == 1 : this.cavlc.bit();
		}
		this.info.t8[this.mb] = this.t8;
		Arrays.fill(this.info.i4, this.mb * 16, this.mb * 16 + 16, (byte) 2);
		residualAndQp();
	}

	private void interB(int mbType) {
		if (mbType == 0) {
			// B_Direct_16x16
			this.kind = 9;
			this.info.kind[this.mb] = this.kind;
			java.util.Arrays.fill(this.info.direct, this.mb * 4, this.mb * 4 + 4, true);
			directMotion(-1);
			finishInter(this.h.sps.direct8x8Inference);
			motionCompensatePartitions();
			interResidual();
			return;
		}

		this.kind = 7;
		this.info.kind[this.mb] = this.kind;

		if (mbType == 22) {
			for (int i = 0; i < 4; i++) {
				// Each direct quadrant (sub type 0) is flagged at once so refIdx contexts can skip
				// it.
				this.subType[i] = this.cabacMode ? bSubType() : this.cavlc.ue();
				if (this.subType[i] > 12) {
					throw new IllegalStateException("Bad B sub_mb_type");
				}
				this.info.direct[this.mb * 4 + i] = this.subType[i] == 0;
			}
			for (int i = 0; i < 4; i++) {
				final int x8 = (i & 1) * 2, y8 = (i >> 1) * 2;
				// A quadrant reads a list-0 index only when its sub type predicts from list 0;
				// otherwise it gets -1.
				this.refL0[i] = (this.subType[i] != 0 && (SUB_B_PRED[this.subType[i]] & 1) != 0)
					? refIdx(0, x8, y8) : -1;
				if (this.subType[i] != 0) {
					writeRefOnly(0, x8, y8, 2, 2, this.refL0[i]);
				}
			}
			for (int i = 0; i < 4; i++) {
				final int x8 = (i & 1) * 2, y8 = (i >> 1) * 2;
				this.refL1[i] = (this.subType[i] != 0 && (SUB_B_PRED[this.subType[i]] & 2) != 0)
					? refIdx(1, x8, y8) : -1;
				if (this.subType[i] != 0) {
					writeRefOnly(1, x8, y8, 2, 2, this.refL1[i]);
				}
			}
			boolean anyDirect = false;
			for (int i = 0; i < 4; i++) {
				anyDirect |= this.subType[i] == 0;
			}
			// Direct quadrants get their motion before any mvd is read. Without a direct quadrant
			// the list masks are cleared here, because directMotion is the other place that resets
			// them.
			if (anyDirect) {
				directMotion(-2);
			} else {
				this.listMask[0] = 0;
				this.listMask[1] = 0;
			}
			// All list-0 mvds come before list-1 mvds. Direct quadrants become visible in listMask
			// in quadrant order, so later partitions can predict from them.
			for (int list = 0; list < 2; list++) {
				for (int i = 0; i < 4; i++) {
					final int st = this.subType[i];
					final int x8 = (i & 1) * 2, y8 = (i >> 1) * 2;
					if (st == 0) {
						for (int y = y8; y < y8 + 2; y++) {
							for (int x = x8; x < x8 + 2; x++) {
								this.listMask[list] |= 1 << (y * 4 + x);
							}
						}
						continue;
					}
					final int ref = list == 0 ? this.refL0[i] : this.refL1[i];
					final int w = SUB_B_W[st], hh = SUB_B_H[st];
					final int n = SUB_B_PARTS[st];
					for (int s = 0; s < n; s++) {
						// Places sub-partition s: for example type 5 (1x2 pair) with s = 1 sits at
						// (x8 + 1, y8), and type 10 with s = 3 at (x8 + 1, y8 + 1).
						final int x4 = x8 + (w == 1 ? ((n == 4) ? (s & 1) : s) : 0);
						final int y4 = y8 + (hh == 1 ? ((n == 4) ? (s >> 1) : s) : 0);
						// A list the quadrant does not use gets reference -1, which also marks the
						// blocks in that list's mask.
						if (ref < 0) {
							setMotionList(list, x4, y4, w, hh, 0, 0, -1);
							continue;
						}
						final int dx = mvd(list, x4, y4, 0);
						final int dy = mvd(list, x4, y4, 1);
						storeMvd(list, x4, y4, w, hh, dx, dy);
						predictMvList(list, x4, y4, 0, w, hh, ref);
						setMotionList(list, x4, y4, w, hh, this.mvTmp[0] + dx, this.mvTmp[1] + dy,
							ref);
					}
				}
			}
			boolean small = false;
			for (int i = 0; i < 4; i++) {
				if (this.subType[i] == 0) {
					// Direct quadrants count as small unless direct_8x8_inference is set; other
					// quadrants count as small when they have more than one sub-partition.
					small |= !this.h.sps.direct8x8Inference;
				} else {
					small |= SUB_B_PARTS[this.subType[i]] > 1;
				}
			}
			finishInter(!small);
			motionCompensatePartitions();
			interResidual();
			return;
		}

		// 16x16 / 16x8 / 8x16
		final int parts = mbType <= 3 ? 1 : 2;
		final int shape = mbType <= 3 ? 0 : ((mbType & 1) == 0 ? 1 : 2);
		final int w = shape == 2 ? 2 : 4;
		final int hh = shape == 1 ? 2 : 4;

		// For example mb_type 12 gives {1, 3}: the first partition uses list 0 only and the second
		// uses both lists.
		final int[] pred = B_PART_PRED[mbType];
		for (int p = 0; p < parts; p++) {
			final int x4 = shape == 2 ? (p * 2) : 0;
			final int y4 = shape == 1 ? (p * 2) : 0;
			this.refL0[p] = (pred[p] & 1) != 0 ? refIdx(0, x4, y4) : -1;
			writeRefOnly(0, x4, y4, w, hh, this.refL0[p]);
		}
		for (int p = 0; p < parts; p++) {
			final int x4 = shape == 2 ? (p * 2) : 0;
			final int y4 = shape == 1 ? (p * 2) : 0;
			this.refL1[p] = (pred[p] & 2) != 0 ? refIdx(1, x4, y4) : -1;
			writeRefOnly(1, x4, y4, w, hh, this.refL1[p]);
		}
		for (int list = 0; list < 2; list++) {
			for (int p = 0; p < parts; p++) {
				final int x4 = shape == 2 ? (p * 2) : 0;
				final int y4 = shape == 1 ? (p * 2) : 0;
				final int ref = list == 0 ? this.refL0[p] : this.refL1[p];
				if (ref < 0) {
					setMotionList(list, x4, y4, w, hh, 0, 0, -1);
					continue;
				}
				final int dx = mvd(list, x4, y4, 0), dy = mvd(list, x4, y4, 1);
				storeMvd(list, x4, y4, w, hh, dx, dy);
				predictMvList(list, x4, y4, shape, w, hh, ref);
				setMotionList(list, x4, y4, w, hh, this.mvTmp[0] + dx, this.mvTmp[1] + dy, ref);
			}
		}
		finishInter(true);
		motionCompensatePartitions();
		interResidual();
	}

	/**
	 * Per-list bitmask of 4x4 blocks in this macroblock that already have motion for that list. B
	 * paths swap it into decodedMask so availability is tracked per list.
	 */
	private final int[] listMask = new int[2];

	// prediction shims that resolve neighbour availability for a single list, used by the B paths
	private void predictMvList(int l, int x4, int y4, int shape, int w4, int h4, int ref) {
		// Swaps in the list's mask for the prediction only and restores decodedMask afterwards.
		final int saved = this.decodedMask;
		this.decodedMask = this.listMask[l];
		predictMv(l, x4, y4, shape, w4, h4, ref);
		this.decodedMask = saved;
	}

	private void setMotionList(int l, int x4, int y4, int w4, int h4, int mvx, int mvy, int ref) {
		// Stores the motion, adds the footprint to this list's mask, and restores decodedMask.
		final int saved = this.decodedMask;
		setMotion(l, x4, y4, w4, h4, mvx, mvy, ref);
		for (int y = y4; y < y4 + h4; y++) {
			for (int x = x4; x < x4 + w4; x++) {
				this.listMask[l] |= 1 << (y * 4 + x);
			}
		}
		this.decodedMask = saved;
	}

	// --- direct prediction ----------------------------------------------------------------------

	/**
	 * Derive list 0/1 motion for direct partitions and store it (no compensation). {@code part} is -1
	 * (16x16 direct) or -2 (only the 8x8 sub-macroblocks with a direct sub_mb_type).
	 */
	private void directMotion(int part) {
		// reset the per-list availability masks
		this.listMask[0] = 0;
		this.listMask[1] = 0;
		// The co-located picture is list-1 entry 0, and the co-located macroblock has the same
		// index as the current one.
		final Picture col = this.listLen[1] > 0 ? this.list[1][0] : null;
		if (col == null) {
			throw new IllegalStateException("Direct prediction without a list 1 reference");
		}
		final int colMb = this.mb;

		if (this.h.directSpatial) {
			// spatial derivation from the neighbour references
			final int savedMask = this.decodedMask;
			this.decodedMask = 0;
			int r0 = spatialRef(0), r1 = spatialRef(1);
			int mv0x = 0, mv0y = 0, mv1x = 0, mv1y = 0;
			// When both lists lack a neighbour reference, both use reference 0 with zero vectors;
			// a list with only a negative result keeps -1 and goes unused.
			final boolean zero = r0 < 0 && r1 < 0;
			if (zero) {
				r0 = 0;
				r1 = 0;
			} else {
				if (r0 >= 0) {
					predictMv(0, 0, 0, 0, 4, 4, r0);
					mv0x = this.mvTmp[0];
					mv0y = this.mvTmp[1];
				}
				if (r1 >= 0) {
					predictMv(1, 0, 0, 0, 4, 4, r1);
					mv1x = this.mvTmp[0];
					mv1y = this.mvTmp[1];
				}
			}
			this.decodedMask = savedMask;

			final boolean colShort = col.shortRef && !col.longRef;
			for (int i = 0; i < 4; i++) {
				if (part == -2 && this.subType[i] != 0) {
					continue;
				}
				for (int k = 0; k < 4; k++) {
					final int x4 = (i & 1) * 2 + (k & 1), y4 = (i >> 1) * 2 + (k >> 1);
					final int cb = colBlock(colMb, x4, y4);
					boolean colZero = false;
					// colZero needs a short-term co-located picture and an inter co-located
					// macroblock. The co-located 4x4 block uses its list-0 data when present, else
					// list 1, and must have reference 0 and both vector components within -1..1.
					if (!zero && colShort && !col.intra[colMb]) {
						final int l = col.ref[0][cb] >= 0 ? 0 : 1;
						final int cref = col.ref[l][cb], cx = col.mv[l][cb * 2], cy = col.mv[l][cb * 2 + 1];
						colZero =
							cref == 0 && cx >= -1 && cx <= 1 && cy >= -1 && cy <= 1;
					}
					// A list whose spatial reference is 0 takes a zero vector on colZero blocks;
					// for example co-located (1, -1) with r0 0 zeroes list 0, while r1 = 1 keeps
					// its prediction.
					final int a0x = zero ? 0 : ((colZero && r0 == 0) ? 0 : mv0x), a0y = zero ? 0 : ((colZero && r0 == 0) ? 0 : mv0y);
					final int a1x = zero ? 0 : ((colZero && r1 == 0) ? 0 : mv1x), a1y = zero ? 0 : ((colZero && r1 == 0) ? 0 : mv1y);
					setMotionNoMask(0, x4, y4, 1, 1, a0x, a0y, r0);
					setMotionNoMask(1, x4, y4, 1, 1, a1x, a1y, r1);
				}
			}
		} else {
			// temporal derivation from the co-located block in L1[0]
			for (int i = 0; i < 4; i++) {
				if (part == -2 && this.subType[i] != 0) {
					continue;
				}
				for (int k = 0; k < 4; k++) {
					final int x4 = (i & 1) * 2 + (k & 1), y4 = (i >> 1) * 2 + (k >> 1);
					final int cb = colBlock(colMb, x4, y4);

					int cx = 0, cy = 0;
					int r0 = 0;
					// An intra co-located block gives reference 0 with a zero vector. Otherwise
					// the list-0 index is the entry whose picture id matches the co-located
					// reference, falling back to 0.
					if (!col.intra[colMb]) {
						final int l = col.ref[0][cb] >= 0 ? 0 : 1;
						cx = col.mv[l][cb * 2];
						cy = col.mv[l][cb * 2 + 1];
						final int refPic = col.refId[l][cb];
						r0 = -1;
						for (int j = 0; j < this.listLen[0]; j++) {
							if (this.list[0][j] != null && this.list[0][j].id == refPic) {
								r0 = j;
								break;
							}
						}
						if (r0 < 0) {
							r0 = 0;
						}
					}

					final Picture p0 = this.list[0][r0], p1 = this.list[1][0];
					final int m0x, m0y, m1x, m1y;
					// Scaling: td 8, tb 4 give dsf 128, so co-located (10, -6) yields list 0 (5,
					// -3) and list 1 (-5, 3). Long-term references or equal POCs keep the
					// co-located vector for list 0 and zero for list 1.
					final int td = clip3(-128, 127, p1.poc - p0.poc);
					if (p0.longRef || td == 0) {
						m0x = cx;
						m0y = cy;
						m1x = 0;
						m1y = 0;
					} else {
						final int tb = clip3(-128, 127, this.cur.poc - p0.poc);
						final int tx = (16384 + Math.abs(td / 2)) / td;
						final int dsf = clip3(-1024, 1023, (tb * tx + 32) >> 6);
						m0x = (dsf * cx + 128) >> 8;
						m0y = (dsf * cy + 128) >> 8;
						m1x = m0x - cx;
						m1y = m0y - cy;
					}
					setMotionNoMask(0, x4, y4, 1, 1, m0x, m0y, r0);
					// The list-1 reference of temporal direct is always index 0.
					setMotionNoMask(1, x4, y4, 1, 1, m1x, m1y, 0);
				}
			}
		}
		// a fully direct macroblock marks all of its blocks as decoded
		if (part == -1) {
			// For part -2, decodedMask is left as it is; the caller adds the direct quadrants to
			// listMask instead.
			this.decodedMask = 0xFFFF;
		}
	}

	/**
	 * Co-located 4x4 block index, applying the {@code direct_8x8_inference_flag} corner snap.
	 */
	private int colBlock(int colMb, int x4, int y4) {
		if (this.h.sps.direct8x8Inference) {
			// With inference, each quadrant snaps to its corner block of the co-located
			// macroblock; for example (1, 2) becomes (0, 3), block 12.
			x4 = x4 < 2 ? 0 : 3;
			y4 = y4 < 2 ? 0 : 3;
		}
		return colMb * 16 + y4 * 4 + x4;
	}

	private int spatialRef(int l) {
		// C is replaced by D when unavailable; the result is the smallest non-negative neighbour
		// reference, or -1 when none has one.
		final int a = nb(-1, 0), b = nb(0, -1), c = nb(4, -1);
		final int cc = c >= 0 ? c : nb(-1, -1);
		final int ra = a >= 0 ? this.cur.ref[l][a] : -1;
		final int rb = b >= 0 ? this.cur.ref[l][b] : -1;
		final int rc = cc >= 0 ? this.cur.ref[l][cc] : -1;
		return minPositive(ra, minPositive(rb, rc));
	}

	private static int minPositive(int x, int y) {
		// When either value is negative, the other is returned (or -1 if both are negative); for
		// example (-1, min(2, 1)) gives 1.
		if (x < 0 || y < 0) {
			return Math.max(x, y);
		}
		return Math.min(x, y);
	}

	private void directPrediction(int part) {
		// Used by B skip, which has no residual, so compensation follows directly.
		directMotion(part);
		motionCompensatePartitions();
	}

	// --- motion compensation ------------------------------------------------------------------------

	/**
	 * Compensate all stored partitions of the current inter macroblock, detecting the common
	 * partition shapes so the prediction runs once over the largest region that shares one motion
	 * vector.
	 */
	private void motionCompensatePartitions() {
		{
			// uniform 8x8 partitions
			boolean blocks8 = true;
			// Checks that every 4x4 has the same references and vectors as the top-left block of
			// its 8x8, in both lists. For example r = 7 compares against block 2.
			for (int r = 0; r < 16 && blocks8; r++) {
				final int x8 = (r & 3) >> 1, y8 = r >> 3;
				final int lead = this.mb * 16 + y8 * 8 + x8 * 2;
				final int blk = this.mb * 16 + r;
				for (int l = 0; l < 2; l++) {
					if (this.cur.ref[l][blk] != this.cur.ref[l][lead]
						|| this.cur.mv[l][blk * 2] != this.cur.mv[l][lead * 2]
						|| this.cur.mv[l][blk * 2 + 1] != this.cur.mv[l][lead * 2 + 1]) {
						blocks8 = false;
					}
				}
			}
			if (blocks8) {
				// check all four 8x8s against the first
				boolean whole = true;
				final int lead = this.mb * 16;
				for (int b8 = 1; b8 < 4 && whole; b8++) {
					final int blk = this.mb * 16 + (b8 >> 1) * 8 + (b8 & 1) * 2;
					for (int l = 0; l < 2; l++) {
						if (this.cur.ref[l][blk] != this.cur.ref[l][lead]
							|| this.cur.mv[l][blk * 2] != this.cur.mv[l][lead * 2]
							|| this.cur.mv[l][blk * 2 + 1] != this.cur.mv[l][lead * 2 + 1]) {
							whole = false;
						}
					}
				}
				// A uniform macroblock is compensated in one 16x16 call; other uniform-8x8
				// layouts, 16x8 and 8x16 included, take four 8x8 calls.
				if (whole) {
					motionCompensate(0, 0, 4, 4, this.cur.ref[0][lead], this.cur.ref[1][lead]);
					return;
				}
				for (int b8 = 0; b8 < 4; b8++) {
					final int x4 = (b8 & 1) * 2, y4 = (b8 >> 1) * 2;
					final int blk = this.mb * 16 + y4 * 4 + x4;
					motionCompensate(x4, y4, 2, 2, this.cur.ref[0][blk], this.cur.ref[1][blk]);
				}
				return;
			}
		}
		// Anything finer falls back to sixteen 4x4 calls.
		for (int r = 0; r < 16; r++) {
			final int blk = this.mb * 16 + r;
			motionCompensate(r & 3, r >> 2, 1, 1, this.cur.ref[0][blk], this.cur.ref[1][blk]);
		}
	}

	private void motionCompensate(int x4, int y4, int w4, int h4, int ref0, int ref1) {
		final int blk = this.mb * 16 + y4 * 4 + x4;
		final int w = w4 * 4, hh = h4 * 4;
		final int px = this.mbX * 16 + x4 * 4;
		final int py = this.mbY * 16 + y4 * 4;
		// Chroma coordinates and sizes are half the luma ones (4:2:0).
		final int cx = px / 2, cy = py / 2, cw = w / 2, ch = hh / 2;

		// Each used list is predicted into its own scratch set before the two are combined.
		if (ref0 >= 0) {
			predictBlock(0, ref0, blk, px, py, cx, cy, w, hh, cw, ch, this.predA, this.predCbA, this.predCrA);
		}
		if (ref1 >= 0) {
			predictBlock(1, ref1, blk, px, py, cx, cy, w, hh, cw, ch, this.predB, this.predCbB, this.predCrB);
		}

		final int sy = this.cur.strideY, sc = this.cur.strideC;
		final int oy = this.cur.originY + py * sy + px;
		final int oc = this.cur.originC + cy * sc + cx;
		final boolean explicit = this.h.explicitWeights;
		final boolean implicit = this.h.type == 1 && this.h.pps.weightedBipred == 2;

		if (ref0 >= 0 && ref1 >= 0) {
			// Bi-prediction: explicit mode uses the header's per-reference weights and offsets.
			// Implicit mode uses w0 from the table and 64 - w0 with denominator exponent 5.
			// Otherwise -1 asks putBi for the plain average.
			if (explicit) {
				final int lw = this.h.lumaLog2Wd;
				Inter.putBi(this.predA, this.predB, 0, 16, w, hh, this.cur.y, oy, sy, lw, this.h.lumaWeight[0][ref0],
					this.h.lumaWeight[1][ref1], this.h.lumaOffset[0][ref0], this.h.lumaOffset[1][ref1]);
				final int cwd = this.h.chromaLog2Wd;
				Inter.putBi(this.predCbA, this.predCbB, 0, 8, cw, ch, this.cur.u, oc, sc, cwd,
					this.h.chromaWeight[0][ref0][0], this.h.chromaWeight[1][ref1][0], this.h.chromaOffset[0][ref0][0],
					this.h.chromaOffset[1][ref1][0]);
				Inter.putBi(this.predCrA, this.predCrB, 0, 8, cw, ch, this.cur.v, oc, sc, cwd,
					this.h.chromaWeight[0][ref0][1], this.h.chromaWeight[1][ref1][1], this.h.chromaOffset[0][ref0][1],
					this.h.chromaOffset[1][ref1][1]);
			} else if (implicit) {
				final int w0 = this.implicitW[ref0][ref1], w1 = 64 - w0;
				Inter.putBi(this.predA, this.predB, 0, 16, w, hh, this.cur.y, oy, sy, 5, w0, w1, 0, 0);
				Inter.putBi(this.predCbA, this.predCbB, 0, 8, cw, ch, this.cur.u, oc, sc, 5, w0, w1, 0, 0);
				Inter.putBi(this.predCrA, this.predCrB, 0, 8, cw, ch, this.cur.v, oc, sc, 5, w0, w1, 0, 0);
			} else {
				Inter.putBi(this.predA, this.predB, 0, 16, w, hh, this.cur.y, oy, sy, -1, 0, 0, 0, 0);
				Inter.putBi(this.predCbA, this.predCbB, 0, 8, cw, ch, this.cur.u, oc, sc, -1, 0, 0, 0, 0);
				Inter.putBi(this.predCrA, this.predCrB, 0, 8, cw, ch, this.cur.v, oc, sc, -1, 0, 0, 0, 0);
			}
		} else {
			// Single-list blocks pick whichever list has a reference; both missing aborts the
			// slice.
			final int l = ref0 >= 0 ? 0 : 1;
			final int ref = ref0 >= 0 ? ref0 : ref1;
			if (ref < 0) {
				throw new IllegalStateException("Inter block without a reference");
			}
			final int[] py0 = l == 0 ? this.predA : this.predB;
			final int[] pcb = l == 0 ? this.predCbA : this.predCbB;
			final int[] pcr = l == 0 ? this.predCrA : this.predCrB;
			// Explicit weighting also applies here; otherwise -1 requests a plain copy.
			if (explicit) {
				Inter.put(py0, 0, 16, w, hh, this.cur.y, oy, sy, this.h.lumaLog2Wd, this.h.lumaWeight[l][ref],
					this.h.lumaOffset[l][ref]);
				Inter.put(pcb, 0, 8, cw, ch, this.cur.u, oc, sc, this.h.chromaLog2Wd,
					this.h.chromaWeight[l][ref][0], this.h.chromaOffset[l][ref][0]);
				Inter.put(pcr, 0, 8, cw, ch, this.cur.v, oc, sc, this.h.chromaLog2Wd,
					this.h.chromaWeight[l][ref][1], this.h.chromaOffset[l][ref][1]);
			} else {
				Inter.put(py0, 0, 16, w, hh, this.cur.y, oy, sy, -1, 0, 0);
				Inter.put(pcb, 0, 8, cw, ch, this.cur.u, oc, sc, -1, 0, 0);
				Inter.put(pcr, 0, 8, cw, ch, this.cur.v, oc, sc, -1, 0, 0);
			}
		}
	}

	private void predictBlock(int l, int ref, int blk, int px, int py, int cx, int cy, int w, int hh, int cw, int ch,
		int[] dy, int[] dcb, int[] dcr) {
		// The reference index is checked again, since direct derivation can produce indices that
		// were never range-checked.
		if (ref >= this.listLen[l] || this.list[l][ref] == null) {
			throw new IllegalStateException("Missing reference picture");
		}
		final Picture p = this.list[l][ref];
		final int mvx = this.cur.mv[l][blk * 2], mvy = this.cur.mv[l][blk * 2 + 1];
		// Luma splits the quarter-sample vector into an integer part and a fraction; for example
		// mvx -5 gives -2 and fraction 3. Chroma receives the whole vector and its own block
		// position.
		this.inter.luma(p, px + (mvx >> 2), py + (mvy >> 2), mvx & 3, mvy & 3, w, hh, dy, 0, 16);
		this.inter.chroma(p, p.u, cx, cy, mvx, mvy, cw, ch, dcb, 0, 8);
		this.inter.chroma(p, p.v, cx, cy, mvx, mvy, cw, ch, dcr, 0, 8);
	}
}
