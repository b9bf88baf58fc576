/*
 * Parses CAVLC slice data for a SliceDecoder. It wraps a BitReader for the plain syntax elements
 * and decodes residual coefficients with VLC tries that are built once in the static initializer.
 * residual takes each block's nC from the nonzero counts of the left and above neighbours in
 * sd.info.nnz, which holds 24 entries per macroblock: 16 luma entries in raster order, then 4 Cb
 * and 4 Cr. It writes each block's new count back to nnz so later blocks can use it. block stages
 * levels and scan positions in sd.levels()/sd.positions(), and residual then dequantizes them into
 * sd.coef, sd.chromaDc and sd.chromaAc. start must be called before any read.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/** CAVLC slice_data decoder: coefficient parsing with the table-driven VLCs and nC selection. */
final class Cavlc {
    private final SliceDecoder sd;

    // coded_block_pattern mapping (table 9-4): intra row, inter row
    private static final int[] INTRA_CBP = {
        47, 31, 15,  0, 23, 27, 29, 30,  7, 11, 13, 14, 39, 43, 45, 46,
        16,  3,  5, 10, 12, 19, 21, 26, 28, 35, 37, 42, 44,  1,  2,  4,
         8, 17, 18, 20, 24,  6,  9, 22, 25, 32, 33, 34, 36, 40, 38, 41};
    private static final int[] INTER_CBP = {
         0, 16,  1,  2,  4,  8, 32,  3,  5, 10, 12, 15, 47,  7, 11, 13,
        14,  6,  9, 31, 35, 37, 42, 44, 33, 34, 36, 40, 39, 43, 45, 46,
        17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41};

    /** One VLC decode trie: bit-by-bit descent from the root (state 0). */
    private static final class Vlc {
        final int[] trie;

        /**
         * Each node owns two slots at node*2+bit: -1 is empty, a value of 0 or more is a child
         * node, and a value of -2 or less is a leaf for symbol -2-value. Codes are inserted MSB
         * first, and entries with a length of 0 or less are skipped. For example, symbol 3 with
         * length 2 and bits 01 makes node 1 at root slot 0, then stores -5 in slot 3.
         */
        Vlc(byte[] len, byte[] bits, int off, int n) {
            int[] t = new int[0x1200]; // scratch space for the trie nodes, trimmed below
            Arrays.fill(t, -1);
            int nodes = 1;
            for (int s = 0; s < n; s++) {
                int l = len[off + s];
                if (l <= 0) continue;
                int code = bits[off + s] & 0xFF;
                int node = 0;
                for (int i = l - 1; i >= 0; i--) {
                    int bit = (code >>> i) & 1;
                    int slot = node * 2 + bit;
                    if (i == 0) {
                        t[slot] = -2 - s;
                    } else {
                        if (t[slot] == -1) t[slot] = nodes++;
                        node = t[slot];
                    }
                }
            }
            // Keeps only the slots of the nodes actually created.
            this.trie = Arrays.copyOf(t, nodes * 2);
        }

        /** @return the symbol index; throws if the bits match no code (corrupt stream). */
        int decode(BitReader r) {
            int node = 0;
            // Descent is capped at 20 bits; reaching an empty slot or the cap ends in the
            // exception below.
            for (int i = 0; i < 20; i++) {
                int next = trie[node * 2 + (r.bit() ? 1 : 0)];
                if (next <= -2) return -2 - next;
                if (next < 0) break;
                node = next;
            }
            throw new IllegalStateException("Bad CAVLC code");
        }
    }

    /**
     * Indexed by nC range (0..1, 2..3, 4..7); each symbol packs total<<2 | trailing ones over 68
     * entries.
     */
    private static final Vlc[] TOKEN = new Vlc[3];
    private static final Vlc CDC_TOKEN;
    /**
     * Indexed by TotalCoeff-1, with symbols equal to total_zeros.
     */
    private static final Vlc[] TOTAL_ZEROS = new Vlc[15];
    private static final Vlc[] CDC_TOTAL_ZEROS = new Vlc[3];
    /**
     * Indexed by min(zerosLeft,7)-1, with symbols equal to run_before.
     */
    private static final Vlc[] RUN = new Vlc[7];

    // chroma DC total_zeros codes, indexed [totalCoeff - 1][totalZeros]
    private static final int[][] CDC_TZ_LEN = {{1, 2, 3, 3}, {1, 2, 2}, {1, 1}};
    private static final int[][] CDC_TZ_BITS = {{1, 1, 1, 0}, {1, 1, 0}, {1, 0}};

    static {
        for (int t = 0; t < 3; t++) {
            TOKEN[t] = new Vlc(H264Tables.COEFF_TOKEN_LEN, H264Tables.COEFF_TOKEN_BITS, t * 68, 68);
        }
        CDC_TOKEN = new Vlc(H264Tables.CHROMA_DC_TOKEN_LEN, H264Tables.CHROMA_DC_TOKEN_BITS, 0, 20);
        for (int i = 0; i < 15; i++) {
            TOTAL_ZEROS[i] = new Vlc(H264Tables.TOTAL_ZEROS_LEN, H264Tables.TOTAL_ZEROS_BITS, i * 16, 16);
        }
        for (int i = 0; i < 7; i++) {
            RUN[i] = new Vlc(H264Tables.RUN_LEN, H264Tables.RUN_BITS, i * 16, 16);
        }
        for (int i = 0; i < 3; i++) {
            // Widens the small int tables to the byte form the Vlc constructor takes.
            byte[] l = new byte[CDC_TZ_LEN[i].length], b = new byte[l.length];
            for (int k = 0; k < l.length; k++) {
                l[k] = (byte) CDC_TZ_LEN[i][k];
                b[k] = (byte) CDC_TZ_BITS[i][k];
            }
            CDC_TOTAL_ZEROS[i] = new Vlc(l, b, 0, l.length);
        }
    }

    private final BitReader r = new BitReader();
    /**
     * lv and run are filled in bitstream order, so index 0 is the highest-frequency coefficient.
     */
    private final int[] lv = new int[16], run = new int[16], scanPos = new int[16];

    Cavlc(SliceDecoder sd) {
        this.sd = sd;
    }

    /**
     * Bit offsets are counted from b[0], and reads stop at len bytes.
     */
    void start(byte[] b, int len, int bitOffset) {
        r.reset(b, 0, len);
        r.skip(bitOffset);
    }

    int ue() {
        return r.ue();
    }

    int se() {
        return r.se();
    }

    boolean bit() {
        return r.bit();
    }

    int bits(int n) {
        return r.read(n);
    }

    /** te(v): range 0..1 is one bit, larger ranges are ue. */
    int te(int max) {
        if (max == 1) return r.bit() ? 0 : 1; // the flag is the inverted bit
        return r.ue();
    }

    boolean moreData() {
        return r.moreRbspData();
    }

    byte[] data() {
        return r.data();
    }

    /** After pcm_alignment_zero_bit: whole-byte position of the I_PCM samples. */
    int alignedByte() {
        r.align();
        return r.byteOffset();
    }

    /** Jump to an absolute byte position in the current data. */
    void seekByte(int p) {
        // Resets over the whole data array, so the read limit becomes the array's length rather
        // than the len given to start.
        r.reset(r.data(), 0, r.data().length);
        r.skip(8L * p);
    }

    int cbp(boolean intra) {
        int v = r.ue();
        if (v > 47) throw new IllegalStateException("Bad coded_block_pattern");
        // For example, intra codeNum 0 maps to 47: luma bits 0b1111 plus chroma value 2.
        return intra ? INTRA_CBP[v] : INTER_CBP[v];
    }

    /**
     * A missing neighbour stays -1. The left neighbour's count comes from column 3 of mbA in the
     * same row, and the above one from row 3 (index 12+x4) of mbB.
     */
    private int lumaNc(int x4, int y4) {
        int a = -1, b = -1;
        MbInfo info = sd.info;
        int mb = sd.mb;
        if (x4 > 0) a = info.nnz[mb * 24 + y4 * 4 + x4 - 1];
        else if (sd.mbA >= 0) a = info.nnz[sd.mbA * 24 + y4 * 4 + 3];
        if (y4 > 0) b = info.nnz[mb * 24 + (y4 - 1) * 4 + x4];
        else if (sd.mbB >= 0) b = info.nnz[sd.mbB * 24 + 12 + x4];
        return nc(a, b);
    }

    /**
     * Chroma counts sit at 16+c*4+cy*2+cx. Across a macroblock edge, the left neighbour uses mbA's
     * column 1 and the above neighbour uses mbB's row 1 (index 2+cx).
     */
    private int chromaNc(int c, int cx, int cy) {
        int a = -1, b = -1;
        MbInfo info = sd.info;
        int mb = sd.mb;
        if (cx > 0) a = info.nnz[mb * 24 + 16 + c * 4 + cy * 2];
        else if (sd.mbA >= 0) a = info.nnz[sd.mbA * 24 + 16 + c * 4 + cy * 2 + 1];
        if (cy > 0) b = info.nnz[mb * 24 + 16 + c * 4 + cx];
        else if (sd.mbB >= 0) b = info.nnz[sd.mbB * 24 + 16 + c * 4 + 2 + cx];
        return nc(a, b);
    }

    private static int nc(int a, int b) {
        // Both available gives the rounded mean, e.g. a=3 and b=4 give 4. Only one available gives
        // that value, and neither gives 0.
        if (a >= 0 && b >= 0) return (a + b + 1) >> 1;
        if (a >= 0) return a;
        return Math.max(b, 0);
    }

    /**
     * One residual block; coefficients are written to {@code sd.levels()/sd.positions()}.
     * @return TotalCoeff.
     */
    private int block(int nC, int max, int startIdx) {
        int total, t1;
        if (nC == -1) {
            int sym = CDC_TOKEN.decode(r);
            total = sym >> 2;
            t1 = sym & 3;
        } else if (nC >= 8) {
            // For example, v=5 (000101) gives total 2 and t1 1.
            int v = r.read(6); // fixed-length: ((total-1)<<2)|trailing ones, 3 = no coefficients
            if (v == 3) {
                total = 0;
                t1 = 0;
            } else {
                total = (v >> 2) + 1;
                t1 = v & 3;
            }
        } else {
            int sym = TOKEN[nC < 2 ? 0 : nC < 4 ? 1 : 2].decode(r);
            total = sym >> 2;
            t1 = sym & 3;
        }
        if (total == 0) return 0;
        if (total > max || t1 > total) throw new IllegalStateException("Bad coeff_token");

        // suffixLength starts at 1 only when there are more than 10 coefficients and fewer than 3
        // trailing ones.
        int suffix = total > 10 && t1 < 3 ? 1 : 0;
        for (int i = 0; i < total; i++) {
            if (i < t1) { // trailing ones: plain signs
                lv[i] = r.bit() ? -1 : 1;
                continue;
            }
            int prefix = 0;
            while (!r.bit()) {
                if (++prefix > 31) throw new IllegalStateException("Bad level_prefix");
            }
            int code = Math.min(15, prefix) << suffix;
            int size = prefix == 14 && suffix == 0 ? 4 : (prefix >= 15 ? prefix - 3 : suffix);
            if (size > 0) code += r.read(size);
            if (prefix >= 15 && suffix == 0) code += 15;
            if (prefix >= 16) code += (1 << (prefix - 3)) - 4096;
            // With fewer than 3 trailing ones, the first other level cannot be ±1, so its code is
            // offset by 2. For example, prefix 2 with suffix 0 gives code 4 and level (4+2)>>1 =
            // 3.
            if (i == t1 && t1 < 3) code += 2;
            int level = (code & 1) == 0 ? (code + 2) >> 1 : (-code - 1) >> 1;
            lv[i] = level;
            if (suffix == 0) suffix = 1;
            // The suffix length grows once |level| exceeds 3<<(suffix-1), up to 6.
            if (Math.abs(level) > (3 << (suffix - 1)) && suffix < 6) suffix++;
        }

        int zeros = 0;
        // A full block has no zeros, so total_zeros is absent.
        if (total < max) {
            zeros = nC == -1 ? CDC_TOTAL_ZEROS[total - 1].decode(r) : TOTAL_ZEROS[total - 1].decode(r);
        }
        int left = zeros;
        // Runs are read only while zeros remain, and the last coefficient takes whatever is left.
        for (int i = 0; i < total - 1; i++) {
            if (left > 0) {
                run[i] = RUN[Math.min(left, 7) - 1].decode(r);
                left -= run[i];
            } else {
                run[i] = 0;
            }
        }
        if (left < 0) throw new IllegalStateException("Bad run_before");
        run[total - 1] = left;

        int[] levels = sd.levels(), positions = sd.positions();
        // Walks from the lowest-frequency coefficient so the outputs come out in increasing scan
        // order. For example, with runs {1,0}, positions come out as 0 then 2.
        int pos = -1;
        for (int i = total - 1; i >= 0; i--) {
            pos += run[i] + 1;
            if (pos >= max) // run_before walked past the block end: corrupt stream
                throw new IllegalStateException("CAVLC coefficients run past the block");
            int k = total - 1 - i;
            levels[k] = lv[i];
            positions[k] = pos + startIdx;
        }
        return total;
    }

    /** Parse + decode residual into {@code sd.coef}. */
    void residual(int kind, int cbp, boolean t8) {
        int[] coef = sd.coef;
        Arrays.fill(coef, 0);
        MbInfo info = sd.info;
        int mb = sd.mb;
        int qp = sd.qp;
        boolean intra = MbInfo.intra(kind);
        int[][][] ls4 = sd.ls4();
        int[][][] ls8 = sd.ls8();
        int[] levels = sd.levels(), positions = sd.positions();

        // The DC block's scan positions are unzigzagged into raster order and transformed, and
        // each 4x4 block's DC lands at coef[b*16]. dcFlags bit 0 marks a coded luma DC, and bits 1
        // and 2 mark coded Cb and Cr DC.
        if (kind == 3) { // Intra16x16 luma DC, always present
            int n = block(lumaNc(0, 0), 16, 0);
            int[] dc = new int[16];
            for (int i = 0; i < n; i++) dc[Tables.ZIGZAG4[positions[i]]] = levels[i];
            int[] out = new int[16], tmp = new int[16];
            Transform.lumaDc(dc, out, tmp, qp, ls4[0][qp % 6][0]);
            for (int b = 0; b < 16; b++) coef[b * 16] = out[b];
            if (n > 0) info.dcFlags[mb] |= 1;
            for (int b = 0; b < 16; b++) {
                int raster = Tables.BLK_TO_RASTER[b];
                // All 16 AC blocks are parsed once any luma cbp bit is set, each holding 15
                // coefficients that start at scan index 1.
                if ((cbp & 0xF) != 0) {
                    int cnt = block(lumaNc(raster & 3, raster >> 2), 15, 1);
                    info.nnz[mb * 24 + raster] = (byte) cnt;
                    sd.dequant4(raster * 16, cnt, 1, ls4[0][qp % 6], qp);
                }
            }
        } else { // plain luma 4x4 / 8x8
            for (int b8 = 0; b8 < 4; b8++) {
                if ((cbp & (1 << b8)) == 0) continue;
                for (int s = 0; s < 4; s++) {
                    int b = b8 * 4 + s;
                    int raster = Tables.BLK_TO_RASTER[b];
                    int cnt = block(lumaNc(raster & 3, raster >> 2), 16, 0);
                    info.nnz[mb * 24 + raster] = (byte) cnt;
                    // An 8x8 block arrives as four interleaved 4x4 CAVLC blocks, and
                    // ZIGZAG8[pos*4+s] places sub-block s's scan position inside the 8x8. From qp
                    // 36 up the value is shifted left; below that it is right-shifted with
                    // rounding. For example, qp 24 gives (v+2)>>2.
                    if (t8) {
                        // ls8 uses 0 for intra and 1 for inter. ls4 uses 0..2 for intra Y/Cb/Cr
                        // and 3..5 for inter.
                        int[] sc = ls8[intra ? 0 : 1][qp % 6];
                        for (int i = 0; i < cnt; i++) {
                            int p8 = Tables.ZIGZAG8[positions[i] * 4 + s];
                            int v = levels[i] * sc[p8];
                            coef[b8 * 64 + p8] = qp >= 36 ? v << (qp / 6 - 6)
                                    : (v + (1 << (5 - qp / 6))) >> (6 - qp / 6);
                        }
                    } else {
                        sd.dequant4(raster * 16, cnt, 0, ls4[intra ? 0 : 3][qp % 6], qp);
                    }
                }
            }
        }

        // chroma DC
        int[] chromaDc = sd.chromaDc, chromaAc = sd.chromaAc;
        Arrays.fill(chromaDc, 0);
        Arrays.fill(chromaAc, 0);
        // A value of 0 means no chroma residual, 1 means DC only, and 2 means DC plus AC.
        int chroma = cbp >> 4;
        if (chroma == 0) return;
        int[] tmp = new int[4];
        for (int c = 0; c < 2; c++) {
            int n = block(-1, 4, 0);
            Arrays.fill(tmp, 0);
            // Chroma DC positions index the 2x2 array directly, with no zigzag lookup.
            for (int i = 0; i < n; i++) tmp[positions[i]] = levels[i];
            if (n > 0) info.dcFlags[mb] |= (byte) (2 << c);
            int cq = c == 0 ? info.qpCb[mb] : info.qpCr[mb];
            Transform.chromaDc(tmp, cq, ls4[(intra ? 1 : 4) + c][cq % 6][0]);
            System.arraycopy(tmp, 0, chromaDc, c * 4, 4);
        }
        if (chroma != 2) return;
        for (int c = 0; c < 2; c++) {
            int cq = c == 0 ? info.qpCb[mb] : info.qpCr[mb];
            int[] sc = ls4[(intra ? 1 : 4) + c][cq % 6];
            for (int b = 0; b < 4; b++) {
                int cnt = block(chromaNc(c, b & 1, b >> 1), 15, 1);
                // The count is stored even for empty blocks so that neighbouring nC lookups see 0.
                info.nnz[mb * 24 + 16 + c * 4 + b] = (byte) cnt;
                int base = (c * 4 + b) * 16;
                for (int i = 0; i < cnt; i++) {
                    int pos = Tables.ZIGZAG4[positions[i]];
                    chromaAc[base + pos] = SliceDecoder.dq4(levels[i], sc[pos], cq);
                }
            }
        }
    }
}
