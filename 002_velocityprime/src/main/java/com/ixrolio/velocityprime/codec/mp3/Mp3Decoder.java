/*
 * Decodes one MPEG audio Layer III frame per decode call into interleaved float PCM. decode parses
 * the header and side info into reused Granule objects, then joins the saved reservoir bytes with
 * this frame's main data. For each granule it reads scalefactors, builds per-sample exponents,
 * Huffman-decodes into xr, applies joint stereo, and runs hybrid, which writes time-ordered
 * subband samples. synthesize then turns those into pcm, and decode interleaves the result into
 * the caller's array. The reservoir, IMDCT overlap and synthesis ring buffers carry over between
 * calls, so frames must arrive in stream order; reset clears this state. The static initializer
 * builds every lookup table once.
 */
package com.ixrolio.velocityprime.codec.mp3;

import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/**
 * MPEG audio Layer III decoder for MPEG-1, MPEG-2 (LSF) and MPEG-2.5:
 *
 * <pre>
 * bitstream/sync  ─►  Huffman (15 pair tables + 2 quad tables)  ─►  x[576]
 *   ─►  requantize (|x|^4/3 · 2^(exp/4))
 *   ─►  joint-stereo (MS / intensity, MPEG-1 and LSF)
 *   ─►  alias reduction  ─►  IMDCT-36/12  ─►  overlap-add
 *   ─►  32-band polyphase synthesis  ─►  PCM
 * </pre>
 *
 * The frame CRC is skipped, not verified. Not thread-safe.
 */
public final class Mp3Decoder implements AudioDecoder {

	/** Sample rates per version (MPEG-1, MPEG-2 LSF, MPEG-2.5) and rate index. */
	static final int[][] RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

	/** One Huffman tree per table (index 0 = table 0, all-zeros / not a tree). */
	private static final int[][] TREES = new int[16][];
	/** Quadruple-count trees, table 0 = A, 1 = B. */
	private static final int[][] QUAD = new int[2][];
	/** |x|^(4/3). */
	private static final float[] POW43 = new float[8207];
	/** 2^((i - 400) / 4). */
	private static final float[] POW2Q = new float[512];
	/** Synthesis window D[i]. */
	private static final float[] SYNTH_WINDOW = new float[512];
	/** 64 x 32 synthesis cosines cos(pi/64 · (i+16) · (2k+1)). */
	private static final float[][] SYNTH_COS = new float[64][32];
	/** Long-block window shapes (long, start, short, stop). */
	private static final float[][] LONG_WINDOWS = new float[4][36];
	/** Short-block window shape (12 entries). */
	private static final float[] SHORT_WINDOW = new float[12];
	/** IMDCT-36 cosines cos(pi/72 · (2i+1+18) · (2k+1)). */
	private static final float[][] COS36 = new float[36][18];
	/** IMDCT-12 cosines cos(pi/24 · (2i+1+6) · (2k+1)). */
	private static final float[][] COS12 = new float[12][6];
	/** Alias-reduction butterflies. */
	private static final float[] CS = new float[8], CA = new float[8];
	/** Intensity-stereo scales: MPEG-1 as [channel][sf], LSF as
	 *  [scalefac_compress & 1][channel][sf]. */
	private static final float[][] IS_MPEG1 = new float[2][16];
	private static final float[][][] IS_LSF = new float[2][2][16];
	/**
	 * Used only by per-band M/S inside intensity processing; full-band M/S gets the same factor
	 * through the global gain instead.
	 */
	private static final float ISQRT2 = (float) (1 / Math.sqrt(2));
	/** Long-block scalefactor band starts (cumulative), per rate index. */
	private static final int[][] BAND_INDEX_LONG = new int[9][23];

	/** Builds a node-array tree from the codes, code lengths and symbols;
	 *  a negative child is -(symbol + 1). */
	private static int[] tree(int[] codes, int[] lens, int[] syms) {
		// Node n keeps its children in slots 2n and 2n+1, so 2048 slots allow 1024 nodes. A zero
		// slot means unassigned, which works because the root, node 0, is never anyone's child.
		int[] t = new int[2048];
		int next = 1;
		for (int i = 0; i < codes.length; i++) {
			int node = 0;
			for (int b = lens[i] - 1; b >= 0; b--) {
				// Code bits are taken from the most significant end, matching the order in which
				// decodeTree reads them.
				int slot = 2 * node + (codes[i] >>> b & 1);
				if (b == 0) {
					t[slot] = -(syms[i] + 1);
				} else {
					// Internal nodes are created on first use, so codes that share a prefix share
					// the path.
					if (t[slot] == 0) t[slot] = next++;
					node = t[slot];
				}
			}
		}
		return t;
	}

	/**
	 * Reads one bit per step until it reaches a leaf. An unassigned slot ends the walk with symbol
	 * 0, so an invalid code decodes as zero instead of looping.
	 */
	private static int decodeTree(BitReader r, int[] t) {
		int node = 0;
		while (true) {
			int v = t[2 * node + (r.bit() ? 1 : 0)];
			if (v < 0) return -v - 1;
			if (v == 0) return 0;
			node = v;
		}
	}

	/** Per-granule parsed side info plus decoded spectral data. */
	private static final class Granule {
		/**
		 * part23 is the bit count for scalefactors plus Huffman data. After side-info parsing,
		 * regionSize holds pair counts per region. longEnd is the number of long scalefactor
		 * bands, and shortStart is the first short band.
		 */
		int part23, bigValues, globalGain, scalefacCompress, blockType;
		boolean switchPoint;
		final int[] tableSelect = new int[3];
		final int[] subblockGain = new int[3];
		final int[] regionSize = new int[3];
		int preflag, scalefacScale, count1Table, scfsi;
		int longEnd, shortStart;
		final int[] scaleFactors = new int[40];
		final float[] xr = new float[576];
	}

	private final int rate, channels;
	/**
	 * Indexed [channel][granule]; MPEG-1 uses both granules, LSF only granule 0.
	 */
	private final Granule[][] granules = new Granule[2][2];
	private final BitReader bits = new BitReader();
	private final int[] exponents = new int[576];
	/**
	 * Holds the tail of earlier main data that later frames may point back into. work is the
	 * growable buffer where that tail and the current main data are concatenated.
	 */
	private byte[] reservoir = new byte[4096];
	private int reservoirLen;
	private byte[] work = new byte[8192];
	/**
	 * Per channel, the second 18 IMDCT outputs of each of the 32 subbands, added to the next
	 * granule's first half.
	 */
	private final float[][] overlap = new float[2][576];
	/**
	 * A 1024-entry ring of matrixed V values per channel; synthPos is the current ring start and
	 * persists across frames.
	 */
	private final float[][] synthBuf = new float[2][1024];
	private final int[] synthPos = new int[2];
	/**
	 * Layout is [(timeSlot) * 32 + subband]: 36 slots for two granules of 18.
	 */
	private final float[][] subband = new float[2][1152];
	private final float[] imdctOut = new float[36], shortTmp = new float[576];

	/**
	 * The output channel count comes from here, not from the frame header; decode copies stream
	 * channels onto it.
	 */
	public Mp3Decoder(int sampleRate, int channels) {
		this.rate = sampleRate;
		this.channels = channels;
		for (int c = 0; c < 2; c++)
			for (int g = 0; g < 2; g++) granules[c][g] = new Granule();
	}

	@Override
	public int sampleRate() {
		return rate;
	}

	@Override
	public int channels() {
		return channels;
	}

	@Override
	public int maxFrames() {
		// Two granules of 576 samples is the MPEG-1 frame size; LSF frames return 576.
		return 2 * 576;
	}

	@Override
	public int decode(byte[] data, int off, int len, float[] out) {
		if (len < 4) throw new IllegalStateException("MP3 frame too short");
		// The 32-bit header is read big-endian.
		int h = (data[off] & 255) << 24 | (data[off + 1] & 255) << 16
				| (data[off + 2] & 255) << 8 | data[off + 3] & 255;
		// The top 11 bits must all be set (2047).
		if (h >>> 21 != 2047) throw new IllegalStateException("MP3 frame sync not found");
		// Version 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5 and 1 is reserved; a layer value of 1
		// means Layer III.
		int version = h >>> 19 & 3, layer = h >>> 17 & 3;
		if (layer != 1) throw new IllegalStateException("Only MPEG audio Layer III is supported");
		if (version == 1) throw new IllegalStateException("Reserved MPEG audio version");
		boolean lsf = version != 3, mpeg25 = version == 0;
		boolean crc = (h >>> 16 & 1) == 0;
		int srIdx = h >>> 10 & 3;
		if (srIdx == 3) throw new IllegalStateException("Reserved MP3 sample rate");
		// Gives an index from 0 to 8 in RATES order: MPEG-2 with srIdx 1 gives 4, and MPEG-2.5
		// with srIdx 2 gives 2 + 3 + 3 = 8.
		int sampleRateIndex = srIdx + (lsf ? 3 : 0) + (mpeg25 ? 3 : 0);
		int mode = h >>> 6 & 3, modeExt = h >>> 4 & 3;
		int nch = mode == 3 ? 1 : 2;
		// Joint stereo is mode 1; mode-extension bit 1 enables M/S and bit 0 enables intensity.
		boolean ms = mode == 1 && (modeExt & 2) != 0;
		boolean is = mode == 1 && (modeExt & 1) != 0;

		// A cleared protection bit means a 2-byte CRC follows the header; it is stepped over.
		int pos = off + 4 + (crc ? 2 : 0);
		// Side info is 9 or 17 bytes for LSF and 17 or 32 bytes for MPEG-1, mono or stereo
		// respectively.
		int sideLen = lsf ? (nch == 1 ? 9 : 17) : (nch == 1 ? 17 : 32);
		if (pos + sideLen > off + len) throw new IllegalStateException("MP3 frame truncated");
		BitReader r = bits;
		r.reset(data, pos, sideLen);
		int mainDataBegin, ngr;
		if (lsf) {
			mainDataBegin = r.read(8);
			// Steps over the private bits (one per channel for LSF, 3 or 5 for MPEG-1).
			r.skip(nch);
			ngr = 1;
		} else {
			mainDataBegin = r.read(9);
			r.skip(nch == 2 ? 3L : 5L);
			ngr = 2;
			for (int ch = 0; ch < nch; ch++) {
				// Granule 0 never shares scalefactors, so only granule 1 gets the transmitted
				// scfsi bits.
				granules[ch][0].scfsi = 0;
				granules[ch][1].scfsi = r.read(4);
			}
		}
		for (int gr = 0; gr < ngr; gr++)
			for (int ch = 0; ch < nch; ch++) {
				Granule g = granules[ch][gr];
				g.part23 = r.read(12);
				g.bigValues = r.read(9);
				// 288 pairs is 576 samples, the whole granule.
				if (g.bigValues > 288) throw new IllegalStateException("MP3 big_values too big");
				g.globalGain = r.read(8);
				// One global-gain step is 2^(1/4), so subtracting 2 scales by 2^(-1/2); stereo
				// then does full-band sum/difference with no multiply.
				if (ms && !is) g.globalGain -= 2;     // folds the 1/sqrt(2) of M/S into the gain
				g.scalefacCompress = r.read(lsf ? 9 : 4);
				// Window switching: this granule carries a block type and only two explicit
				// tables.
				if (r.bit()) {
					g.blockType = r.read(2);
					if (g.blockType == 0) throw new IllegalStateException("Invalid MP3 block type");
					g.switchPoint = r.bit();
					g.tableSelect[0] = r.read(5);
					g.tableSelect[1] = r.read(5);
					g.tableSelect[2] = 0;
					for (int i = 0; i < 3; i++) g.subblockGain[i] = r.read(3);
					// Region boundaries are in samples; index 8 has narrower bands, so its
					// boundary doubles. regionSize[1] = 288 extends region 1 to bigValues.
					if (g.blockType == 2)
						g.regionSize[0] = sampleRateIndex != 8 ? 18 : 36;
					else
						g.regionSize[0] = sampleRateIndex <= 2 ? 18 : (sampleRateIndex != 8 ? 27 : 54);
					g.regionSize[1] = 288;
				} else {
					g.blockType = 0;
					g.switchPoint = false;
					for (int i = 0; i < 3; i++) g.tableSelect[i] = r.read(5);
					for (int i = 0; i < 3; i++) g.subblockGain[i] = 0;
					int region0Idx = r.read(4), region1Idx = r.read(3);
					// BAND_INDEX_LONG holds sample offsets, so shifting right by 1 turns them into
					// pair counts.
					g.regionSize[0] = BAND_INDEX_LONG[sampleRateIndex][region0Idx + 1] >> 1;
					g.regionSize[1] = BAND_INDEX_LONG[sampleRateIndex]
							[Math.min(region0Idx + region1Idx + 2, 22)] >> 1;
				}
				g.regionSize[2] = 288;   // sentinel
				// Turns the cumulative boundaries into per-region pair counts clipped to
				// bigValues; for example, 18, 288 and 288 with bigValues 100 become 18, 82 and 0.
				for (int i = 0, j = 0; i < 3; i++) {
					int k = Math.min(g.regionSize[i], g.bigValues);
					g.regionSize[i] = k - j;
					j = k;
				}
				// Mixed blocks keep long bands for the first 36 samples, then short bands from
				// band 3. Pure short blocks have no long bands. Long blocks use all 22 long bands,
				// and shortStart 13 disables the short loops.
				if (g.blockType == 2) {
					if (g.switchPoint) {
						g.longEnd = sampleRateIndex <= 2 ? 8 : 6;   // 36 samples
						g.shortStart = 3;
					} else {
						g.longEnd = 0;
						g.shortStart = 0;
					}
				} else {
					g.shortStart = 13;
					g.longEnd = 22;
				}
				// LSF has no preflag bit; scaleFactorsLsf may set it later.
				g.preflag = lsf ? 0 : r.read(1);
				g.scalefacScale = r.read(1);
				g.count1Table = r.read(1);
			}
		int mainStart = pos + sideLen;
		int mainLen = off + len - mainStart;
		if (mainLen < 0) throw new IllegalStateException("MP3 frame truncated");

		// Main data = previous frame's tail + this frame's main data.
		int total = reservoirLen + mainLen;
		if (work.length < total + 8) work = new byte[total + 4096];
		System.arraycopy(reservoir, 0, work, 0, reservoirLen);
		System.arraycopy(data, mainStart, work, reservoirLen, mainLen);
		r.reset(work, 0, total);

		// Granules whose main data is not in the reservoir are output silent.
		long lastBits = reservoirLen * 8L;
		int gr = 0;
		while (gr < ngr && (lastBits >> 3) < mainDataBegin) {
			for (int ch = 0; ch < nch; ch++) {
				lastBits += granules[ch][gr].part23;
				Arrays.fill(granules[ch][gr].xr, 0);
				hybrid(granules[ch][gr], ch, gr, sampleRateIndex);
			}
			gr++;
		}
		// With no silent granules this is 8 * (reservoirLen - mainDataBegin); for example, 100 and
		// 30 start reading at bit 560, byte 70.
		long skip = lastBits - 8L * mainDataBegin;
		r.skip(skip);
		while (gr < ngr) {
			for (int ch = 0; ch < nch; ch++) {
				Granule g = granules[ch][gr];
				// part23 covers scalefactors and Huffman data, so the Huffman end is measured from
				// before the scalefactor read.
				long start = r.position();
				if (!lsf)
					scaleFactorsMpeg1(r, g, granules[ch][0]);
				else
					scaleFactorsLsf(r, g, is && ch == 1);
				// Exponents must exist before huffman, which scales each value as it is decoded.
				exponents(g, sampleRateIndex);
				huffman(r, g, start + g.part23);
			}
			if (mode == 1 && nch == 2)
				stereo(granules[0][gr], granules[1][gr], sampleRateIndex, lsf, ms, is);
			for (int ch = 0; ch < nch; ch++) hybrid(granules[ch][gr], ch, gr, sampleRateIndex);
			gr++;
		}

		// Keeping work's tail after decoding lets the next frame point back into this frame's
		// bytes.
		keep(work, total);

		// PCM.
		int frames = ngr * 576;
		for (int ch = 0; ch < nch; ch++) synthesize(ch, ngr * 18);
		int outCh = channels;
		// Output channels beyond the decoded ones repeat the last decoded channel, so mono streams
		// fill both outputs.
		for (int i = 0; i < frames; i++) {
			int sb = i;
			for (int c = 0; c < outCh; c++) {
				int src = Math.min(c, nch - 1);
				out[i * outCh + c] = pcm[src][sb];
			}
		}
		return frames;
	}

	// -- side info ---------------------------------------------------------

	/** Retain the tail of @p buf as the bit reservoir for the next frame. */
	private void keep(byte[] buf, int total) {
		// main_data_begin has at most 9 bits (511 bytes), so a 4096-byte tail covers any
		// back-reference.
		int n = Math.min(total, reservoir.length);
		System.arraycopy(buf, total - n, reservoir, 0, n);
		reservoirLen = n;
	}

	private void scaleFactorsMpeg1(BitReader r, Granule g, Granule g0) {
		// SLEN holds 16 slen1 lengths, then 16 slen2 lengths, both indexed by the 4-bit
		// scalefac_compress.
		int slen1 = Mp3Tables.SLEN[g.scalefacCompress];
		int slen2 = Mp3Tables.SLEN[16 + g.scalefacCompress];
		int[] sf = g.scaleFactors;
		int j = 0;
		if (g.blockType == 2) {
			// Pure short blocks read 6 bands times 3 windows with slen1; mixed blocks read 8 long
			// and 9 short values (17). The 18 slen2 values follow, and band 12 gets three zeros.
			int n = g.switchPoint ? 17 : 18;
			for (int i = 0; i < n; i++) sf[j++] = slen1 != 0 ? r.read(slen1) : 0;
			for (int i = 0; i < 18; i++) sf[j++] = slen2 != 0 ? r.read(slen2) : 0;
			for (int i = 0; i < 3; i++) sf[j++] = 0;
		} else {
			for (int k = 0; k < 4; k++) {
				int n = k == 0 ? 6 : 5;
				// scfsi bit 3 covers bands 0-5, then bits 2, 1 and 0 cover bands 6-10, 11-15 and
				// 16-20. A set bit copies those values from granule 0, which was decoded first.
				if ((g.scfsi & (8 >> k)) == 0) {
					int slen = k < 2 ? slen1 : slen2;
					for (int i = 0; i < n; i++) sf[j++] = slen != 0 ? r.read(slen) : 0;
				} else {
					for (int i = 0; i < n; i++, j++) sf[j] = g0.scaleFactors[j];
				}
			}
			// Band 21 has no transmitted scalefactor, so it is zero for exponents.
			sf[j] = 0;
		}
	}

	private void scaleFactorsLsf(BitReader r, Granule g, boolean intensityRight) {
		int tindex = g.blockType == 2 ? (g.switchPoint ? 2 : 1) : 0;
		int sf = g.scalefacCompress, mode = 0;
		int[] slen = new int[4];
		// The right channel under intensity uses half of scalefac_compress and modes 3 to 5; other
		// channels use modes 0 to 2.
		if (intensityRight) {
			sf >>= 1;
			if (sf < 180) {
				split(slen, sf, 6, 6, 0);
				mode = 3;
			} else if (sf < 244) {
				split(slen, sf - 180, 4, 4, 0);
				mode = 4;
			} else {
				split(slen, sf - 244, 3, 0, 0);
				mode = 5;
			}
		} else if (sf < 400) {
			split(slen, sf, 5, 4, 4);
			mode = 0;
		} else if (sf < 500) {
			split(slen, sf - 400, 5, 4, 0);
			mode = 1;
		} else {
			split(slen, sf - 500, 3, 0, 0);
			mode = 2;
			g.preflag = 1;
		}
		int j = 0;
		for (int k = 0; k < 4; k++) {
			// LSF_NSF gives band counts as [mode][block kind][group], with 12 entries per mode and
			// 4 per block kind.
			int n = Mp3Tables.LSF_NSF[mode * 12 + tindex * 4 + k];
			int bits = slen[k];
			for (int i = 0; i < n; i++) g.scaleFactors[j++] = bits != 0 ? r.read(bits) : 0;
		}
		// Zeroing the rest keeps stale values from reaching exponents and stereo.
		for (; j < 40; j++) g.scaleFactors[j] = 0;
	}

	/**
	 * Splits sf as a mixed-radix number, least significant digit into slen[3]. For 123 with
	 * radices 5, 4, 4: slen[3] = 3 (30 left), slen[2] = 2 (7 left), slen[1] = 2, slen[0] = 1.
	 */
	private static void split(int[] slen, int sf, int n1, int n2, int n3) {
		if (n3 != 0) {
			slen[3] = sf % n3;
			sf /= n3;
		} else slen[3] = 0;
		if (n2 != 0) {
			slen[2] = sf % n2;
			sf /= n2;
		} else slen[2] = 0;
		if (n1 != 0) {
			slen[1] = sf % n1;
			sf /= n1;
		} else slen[1] = 0;
		slen[0] = sf;
	}

	// -- requantization ----------------------------------------------------

	private void exponents(Granule g, int sri) {
		// Exponents are in quarter powers of two, biased by 400 so that POW2Q[400] = 1; globalGain
		// 210 with scalefactor 0 gives exactly 400. shift is 1 or 2, scaling each scalefactor step
		// by 2^(-1/2) or 2^(-1).
		int gain = g.globalGain - 210;
		int shift = g.scalefacScale + 1;
		int p = 0;
		for (int i = 0; i < g.longEnd; i++) {
			// Each band's exponent is repeated over its width from BAND_LONG; preflag selects the
			// second PRETAB row.
			int v = gain - ((g.scaleFactors[i] + Mp3Tables.PRETAB[g.preflag * 22 + i]) << shift) + 400;
			for (int j = Mp3Tables.BAND_LONG[sri * 22 + i]; j > 0; j--) exponents[p++] = v;
		}
		if (g.shortStart < 13) {
			int k = g.longEnd;
			for (int i = g.shortStart; i < 13; i++) {
				int len = Mp3Tables.BAND_SHORT[sri * 13 + i];
				for (int w = 0; w < 3; w++) {
					// Subblock gain shifts by 3, eight quarter steps, so each unit halves the
					// amplitude twice. Scalefactors continue after the long ones, three windows
					// per band.
					int v = gain - (g.subblockGain[w] << 3) - (g.scaleFactors[k++] << shift) + 400;
					for (int j = len; j > 0; j--) exponents[p++] = v;
				}
			}
		}
		while (p < 576) exponents[p++] = 0;
	}

	private float scale(int value, int exp) {
		// Clamping keeps out-of-range exponents inside POW2Q; POW43 spans values up to 8206.
		return POW43[value] * POW2Q[Math.max(0, Math.min(511, exp))];
	}

	// -- Huffman -----------------------------------------------------------

	private void huffman(BitReader r, Granule g, long end) {
		float[] xr = g.xr;
		int s = 0;
		for (int region = 0; region < 3; region++) {
			int pairs = g.regionSize[region];
			if (pairs <= 0) continue;
			int table = g.tableSelect[region];
			int tree = Mp3Tables.HUFF_DATA[table * 2];
			int linbits = Mp3Tables.HUFF_DATA[table * 2 + 1];
			if (tree == 0) {
				for (int i = 0; i < pairs * 2; i++) xr[s++] = 0;
				continue;
			}
			int[] t = TREES[tree];
			// Stopping at end keeps a region from reading into the next granule's bits.
			while (pairs-- > 0 && r.position() < end) {
				int sym = decodeTree(r, t);
				int x = sym >> 4, y = sym & 15;
				if (x == 15 && linbits > 0) x += r.read(linbits);
				float vx = x == 0 ? 0 : scale(x, exponents[s]);
				if (x != 0 && r.bit()) vx = -vx;
				if (y == 15 && linbits > 0) y += r.read(linbits);
				float vy = y == 0 ? 0 : scale(y, exponents[s + 1]);
				if (y != 0 && r.bit()) vy = -vy;
				xr[s] = vx;
				xr[s + 1] = vy;
				s += 2;
			}
		}
		// In the count1 region each quad code flags which of 4 values are ±1; POW43[1] = 1, so
		// only the exponent scale applies.
		int[] quad = QUAD[g.count1Table];
		long lastPos = 0;
		// Stopping at 572 ensures a quad of 4 still fits in 576.
		while (s <= 572) {
			long p = r.position();
			if (p >= end) {
				if (p > end && lastPos != 0) s -= 4;   // overrun: discard quad
				break;
			}
			lastPos = p;
			int code = decodeTree(r, quad);
			for (int k = 0; k < 4; k++) {
				int idx = s + k;
				if ((code & (8 >> k)) != 0) {
					float v = POW2Q[Math.max(0, Math.min(511, exponents[idx]))];
					xr[idx] = r.bit() ? -v : v;
				} else xr[idx] = 0;
			}
			s += 4;
		}
		// Clears everything after the last kept value, including a discarded quad.
		for (int i = Math.max(0, s); i < 576; i++) xr[i] = 0;
		// Aligns the reader to this granule's end so the next granule starts correctly, even when
		// decoding stopped early.
		r.skip(end - r.position());   // continue at the end of part2_3
	}

	// -- stereo ------------------------------------------------------------

	private void stereo(Granule g0, Granule g1, int sri, boolean lsf, boolean ms, boolean is) {
		float[] left = g0.xr, right = g1.xr;

		if (is) {
			float[][] tab = lsf ? IS_LSF[g1.scalefacCompress & 1] : IS_MPEG1;
			int sfMax = lsf ? 16 : 7;
			int p = 576;
			// Short bands, top down per window: intensity until the first non-zero right band.
			boolean[] nonZeroShort = new boolean[3];
			// Points k just past the short scalefactors. In a pure short block it starts at 36 and
			// drops to 33 at band 12; skipping the drop at band 11 lets band 12, which has no
			// scalefactors of its own, reuse band 11's values 33 to 35.
			int k = (13 - g1.shortStart) * 3 + g1.longEnd - 3;
			for (int i = 12; i >= g1.shortStart; i--) {
				if (i != 11) k -= 3;
				int len = Mp3Tables.BAND_SHORT[sri * 13 + i];
				// Before hybrid reorders them, each band's three windows lie one after another, so
				// walking down from the top visits window 2 first.
				for (int l = 2; l >= 0; l--) {
					p -= len;
					if (!nonZeroShort[l]) {
						boolean nz = false;
						for (int j = 0; j < len; j++)
							if (right[p + j] != 0) {
								nz = true;
								break;
							}
						if (nz) nonZeroShort[l] = true;
						else {
							int sf = g1.scaleFactors[k + l];
							if (sf < sfMax) {
								intensity(left, right, p, len, tab[0][sf], tab[1][sf]);
								continue;
							}
						}
					}
					if (ms) mid(left, right, p, len);
				}
			}
			// Long bands, top down; band 21 uses the scalefactor of band 20.
			boolean nonZero = nonZeroShort[0] || nonZeroShort[1] || nonZeroShort[2];
			for (int i = g1.longEnd - 1; i >= 0; i--) {
				int len = Mp3Tables.BAND_LONG[sri * 22 + i];
				p -= len;
				if (!nonZero) {
					for (int j = 0; j < len; j++)
						if (right[p + j] != 0) {
							nonZero = true;
							break;
						}
					if (!nonZero) {
						int sf = g1.scaleFactors[i == 21 ? 20 : i];
						if (sf < sfMax) {
							intensity(left, right, p, len, tab[0][sf], tab[1][sf]);
							continue;
						}
					}
				}
				if (ms) mid(left, right, p, len);
			}
		} else if (ms) {
			for (int i = 0; i < 576; i++) {
				float x = left[i], y = right[i];
				left[i] = x + y;
				right[i] = x - y;
			}
		}
	}

	/**
	 * IS_MPEG1 position 3 gives 0.5 to both sides, position 0 gives left 0 and right 1, and
	 * position 6 gives the reverse.
	 */
	private static void intensity(float[] left, float[] right, int p, int len,
	                              float scaleLeft, float scaleRight) {
		for (int j = 0; j < len; j++) {
			float x = left[p + j];
			left[p + j] = x * scaleLeft;
			right[p + j] = x * scaleRight;
		}
	}

	private static void mid(float[] left, float[] right, int p, int len) {
		for (int j = 0; j < len; j++) {
			float x = left[p + j], y = right[p + j];
			left[p + j] = (x + y) * ISQRT2;
			right[p + j] = (x - y) * ISQRT2;
		}
	}

	// -- hybrid synthesis --------------------------------------------------

	private void hybrid(Granule g, int ch, int gr, int sri) {
		// Short bands are reordered from window-contiguous to sample-interleaved, so the IMDCT-12
		// can read xr[base + 3k + w].
		float[] xr = g.xr;

		// Reorder short blocks: window-contiguous -> sample-interleaved.
		if (g.blockType == 2) {
			int start = g.switchPoint ? (sri != 8 ? 36 : 72) : 0;
			int p = start;
			for (int i = g.shortStart; i < 13; i++) {
				int len = Mp3Tables.BAND_SHORT[sri * 13 + i];
				int d = 0;
				for (int j = 0; j < len; j++) {
					shortTmp[d++] = xr[p + j];
					shortTmp[d++] = xr[p + len + j];
					shortTmp[d++] = xr[p + 2 * len + j];
				}
				System.arraycopy(shortTmp, 0, xr, p, 3 * len);
				p += 3 * len;
			}
		}

		// Alias reduction.
		int aaBands = g.blockType == 2 ? (g.switchPoint ? 1 : 0) : 31;
		for (int sb = 1; sb <= aaBands; sb++) {
			int base = sb * 18;
			for (int i = 0; i < 8; i++) {
				float lo = xr[base - 1 - i], hi = xr[base + i];
				xr[base - 1 - i] = lo * CS[i] - hi * CA[i];
				xr[base + i] = hi * CS[i] + lo * CA[i];
			}
		}

		float[] prevOverlap = overlap[ch];
		float[] sbOut = subband[ch];
		int t0 = gr * 18, sb, i;
		float[] imdct = imdctOut;
		for (sb = 0; sb < 32; sb++) {
			int base = sb * 18;
			boolean longBlock = g.blockType != 2 || (g.switchPoint && sb < 2);
			if (longBlock) {
				// Short blocks in the low subbands of a mixed block use the normal window 0;
				// LONG_WINDOWS[2] is the same array.
				float[] win = LONG_WINDOWS[g.blockType == 2 ? 0 : g.blockType];
				for (i = 0; i < 36; i++) {
					float sum = 0;
					float[] cr = COS36[i];
					for (int k = 0; k < 18; k++) sum += xr[base + k] * cr[k];
					imdct[i] = sum * win[i];
				}
			} else {
				// Three 12-point IMDCTs overlap at offsets 6, 12 and 18 inside the 36 outputs;
				// both edges stay zero.
				Arrays.fill(imdct, 0);
				for (int w = 0; w < 3; w++) {
					for (i = 0; i < 12; i++) {
						float sum = 0;
						float[] cr = COS12[i];
						for (int k = 0; k < 6; k++) sum += xr[base + 3 * k + w] * cr[k];
						imdct[6 + 6 * w + i] += sum * SHORT_WINDOW[i];
					}
				}
			}
			// Overlap-add: the first half plus the stored second half is output, and the new
			// second half is kept for the next granule.
			for (i = 0; i < 18; i++) {
				float v = imdct[i] + prevOverlap[base + i];
				prevOverlap[base + i] = imdct[18 + i];
				if ((sb & 1) != 0 && (i & 1) != 0) v = -v;   // polyphase sign alternation
				sbOut[(t0 + i) * 32 + sb] = v;
			}
		}
	}

	// -- synthesis filterbank ----------------------------------------------

	private final float[][] pcm = new float[2][1152];

	static {
		// Pair trees use canonical codes: a left-aligned 32-bit counter grows by 2^(32 - len) per
		// symbol. Lengths 1, 2, 2 give codes 0, 10 and 11. TREES[0] stays empty because table 0
		// never reads a tree.
		int at = 0;
		for (int t = 0; t < 15; t++) {
			int n = Mp3Tables.HUFF_SIZES_MINUS_ONE[t] + 1;
			int[] codes = new int[n], lens = new int[n], syms = new int[n];
			long code = 0;
			for (int i = 0; i < n; i++) {
				int len = Mp3Tables.HUFF_LENS[at + i];
				lens[i] = len;
				codes[i] = (int) (code >>> (32 - len));
				syms[i] = Mp3Tables.HUFF_SYMBOLS[at + i];
				code += 1L << (32 - len);
			}
			TREES[t + 1] = tree(codes, lens, syms);
			at += n;
		}

		// Quad tables list explicit codes, and each symbol is its own index, whose four bits flag
		// the nonzero values.
		for (int q = 0; q < 2; q++) {
			int[] codes = new int[16], lens = new int[16], syms = new int[16];
			for (int i = 0; i < 16; i++) {
				codes[i] = Mp3Tables.QUAD_CODES[q * 16 + i];
				lens[i] = Mp3Tables.QUAD_BITS[q * 16 + i];
				syms[i] = i;
			}
			QUAD[q] = tree(codes, lens, syms);
		}

		for (int i = 0; i < POW43.length; i++) POW43[i] = (float) Math.pow(i, 4.0 / 3);
		for (int i = 0; i < POW2Q.length; i++) POW2Q[i] = (float) Math.pow(2, (i - 400) / 4.0);

		// Builds the 512-tap window from 257 stored halves scaled by 1/65536, mirrored with a sign
		// flip except at multiples of 64.
		for (int i = 0; i <= 256; i++) {
			double v = Mp3Tables.ENWINDOW[i] / 65536.0;
			SYNTH_WINDOW[i] = (float) v;
			if (i != 0) SYNTH_WINDOW[512 - i] = (float) ((i & 63) != 0 ? -v : v);
		}
		for (int i = 0; i < 64; i++)
			for (int k = 0; k < 32; k++)
				SYNTH_COS[i][k] = (float) Math
						.cos((16 + i) * (2 * k + 1) * Math.PI / 64);

		for (int i = 0; i < 36; i++) {
			LONG_WINDOWS[0][i] = (float) Math.sin(Math.PI / 36 * (i + 0.5));
			LONG_WINDOWS[1][i] = i < 18 ? LONG_WINDOWS[0][i] : (i < 24 ? 1 : (i < 30 ?
					(float) Math.sin(Math.PI / 12 * (i - 18 + 0.5)) : 0));
			LONG_WINDOWS[3][i] = i < 6 ? 0 : (i < 12 ? (float) Math.sin(Math.PI / 12 * (i - 6 + 0.5)) :
					(i < 18 ? 1 : LONG_WINDOWS[0][i]));
			for (int k = 0; k < 18; k++)
				COS36[i][k] = (float) Math.cos(Math.PI / 72 * (2 * i + 1 + 18) * (2 * k + 1));
		}
		LONG_WINDOWS[2] = LONG_WINDOWS[0];
		for (int i = 0; i < 12; i++) {
			SHORT_WINDOW[i] = (float) Math.sin(Math.PI / 12 * (i + 0.5));
			for (int k = 0; k < 6; k++)
				COS12[i][k] = (float) Math.cos(Math.PI / 24 * (2 * i + 1 + 6) * (2 * k + 1));
		}

		// From each coefficient c the butterfly gets CS = 1/sqrt(1 + c²) and CA = c/sqrt(1 + c²).
		double[] c = {-0.6, -0.535, -0.33, -0.185, -0.095, -0.041, -0.0142, -0.0037};
		for (int i = 0; i < 8; i++) {
			double sq = Math.sqrt(1 + c[i] * c[i]);
			CS[i] = (float) (1 / sq);
			CA[i] = (float) (c[i] / sq);
		}

		for (int i = 0; i < 7; i++) {
			double f = Math.tan(i * Math.PI / 12), v = i == 6 ? 1 : f / (1 + f);
			IS_MPEG1[0][i] = (float) v;
			IS_MPEG1[1][6 - i] = (float) v;
		}
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 2; j++) {
				// For j = 0 and i = 3, e = -2, so one side gets 2^(-1/2) and the other 1. Odd
				// positions attenuate channel 0 and even ones channel 1; position 0 gives 1 for
				// both.
				int e = -(j + 1) * ((i + 1) >> 1);
				float f = (float) Math.pow(2, e / 4.0);
				int k = i & 1;
				IS_LSF[j][k ^ 1][i] = f;
				IS_LSF[j][k][i] = 1;
			}

		// Cumulative band starts in samples; entry 22 holds the total width.
		for (int r = 0; r < 9; r++) {
			int k = 0;
			for (int j = 0; j < 22; j++) {
				BAND_INDEX_LONG[r][j] = k;
				k += Mp3Tables.BAND_LONG[r * 22 + j];
			}
			BAND_INDEX_LONG[r][22] = k;
		}
	}

	/**
	 * Each time slot moves the ring start back 64 (mod 1024) and matrixes 32 subband samples into
	 * 64 V values. It then forms 32 PCM samples from 16 windowed taps spread through the ring.
	 * Keeping the position between calls continues the filter history across frames.
	 */
	private void synthesize(int ch, int slots) {
		float[] buf = synthBuf[ch], subIn = subband[ch], pcmOut = pcm[ch];
		int pos = synthPos[ch];
		for (int t = 0; t < slots; t++) {
			pos = pos - 64 & 1023;
			int sOff = t * 32;
			// V[i] = sum_k cos(...) * S[k]
			for (int i = 0; i < 64; i++) {
				float sum = 0;
				float[] cr = SYNTH_COS[i];
				for (int k = 0; k < 32; k++) sum += cr[k] * subIn[sOff + k];
				buf[pos + i & 1023] = sum;
			}
			// PCM[j] = sum_i (buf[pos + i*128 + j] * D[i*64+j]
			//              + buf[pos + i*128 + 96 + j] * D[i*64+32+j])
			for (int j = 0; j < 32; j++) {
				float sum = 0;
				for (int i = 0; i < 8; i++) {
					sum += buf[pos + i * 128 + j & 1023] * SYNTH_WINDOW[i * 64 + j];
					sum += buf[pos + i * 128 + 96 + j & 1023] * SYNTH_WINDOW[i * 64 + 32 + j];
				}
				pcmOut[t * 32 + j] = sum;
			}
		}
		synthPos[ch] = pos;
	}

	@Override
	public void reset() {
		// Side info and scalefactors are rewritten on every frame, so only state that carries over
		// between frames is cleared.
		reservoirLen = 0;
		for (int c = 0; c < 2; c++) {
			Arrays.fill(overlap[c], 0);
			Arrays.fill(synthBuf[c], 0);
			synthPos[c] = 0;
		}
	}
}
