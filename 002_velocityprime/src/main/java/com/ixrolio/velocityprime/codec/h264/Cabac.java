package com.ixrolio.velocityprime.codec.h264;

/** CABAC slice_data decoder (context-adaptive binary arithmetic coding). */
final class Cabac {
    /**
     * 460 context variables. Each init table holds one (m, n) byte pair per context, 920 bytes per
     * table.
     */
    private final byte[] state = new byte[460]; // pStateIdx 0..62
    private final byte[] mps = new byte[460];   // valMPS

    private byte[] buf;
    private int end;          // RBSP byte length
    private long bitPos;
    private int range, offset;

    /** (Re)initialize all 460 context variables for this slice. */
    void initContexts(int sliceType, int cabacInitIdc, int qp) {
        byte[] t;
        if (sliceType == 2) { // I-slice: cabac_init_idc does not apply
            t = H264Tables.CABAC_INIT_I;
        } else {
            switch (cabacInitIdc) {
                case 0: t = H264Tables.CABAC_INIT_P0; break;
                case 1: t = H264Tables.CABAC_INIT_P1; break;
                default: t = H264Tables.CABAC_INIT_P2; break;
            }
        }
        int q = Math.max(0, Math.min(51, qp));
        for (int i = 0; i < 460; i++) {
            int m = t[2 * i], n = t[2 * i + 1];
            // preCtxState = clip(1..126, ((m*qp)>>4)+n). For m=20, n=-15, qp=26: (520>>4)-15 = 17,
            // giving state 46 with MPS 0.
            int pre = Math.max(1, Math.min(126, ((m * q) >> 4) + n));
            if (pre <= 63) {
                state[i] = (byte) (63 - pre);
                mps[i] = 0;
            } else {
                state[i] = (byte) (pre - 64);
                mps[i] = 1;
            }
        }
    }

    /** Start decoding the slice data at {@code byteOffset} (right after cabac_alignment_one_bit). */
    void start(byte[] b, int byteOffset, int endExclusive) {
        buf = b;
        end = endExclusive;
        bitPos = byteOffset * 8L;
        range = 510;
        // Range starts at 510, and offset is filled with the first 9 bits of slice data.
        offset = bits(9);
    }

    private int bit() {
        int byteIndex = (int) (bitPos >>> 3);
        // Reading past end yields zero bits instead of throwing. overrun() is how runaway decoding
        // is noticed.
        int v = byteIndex < end ? (buf[byteIndex] >> (7 - (int) (bitPos & 7))) & 1 : 0;
        bitPos++;
        return v;
    }

    private int bits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 1) | bit();
        return v;
    }

    /** Decode one regular bin with context {@code ctx}. */
    int decode(int ctx) {
        int s = state[ctx];
        // range stays within 256..510 between bins, so (range>>6)&3 picks one of the four range
        // columns for state s.
        int lps = H264Tables.RANGE_LPS[(s << 2) + ((range >> 6) & 3)];
        range -= lps;
        int bin;
        if (offset >= range) { // LPS path
            bin = 1 - mps[ctx];
            offset -= range;
            range = lps;
            // An LPS in state 0 swaps the most probable symbol before the transition.
            if (s == 0) mps[ctx] = (byte) (1 - mps[ctx]);
            state[ctx] = H264Tables.TRANS_LPS[s];
        } else {
            bin = mps[ctx];
            if (s < 62) state[ctx] = (byte) (s + 1);
        }
        // Renormalize until range is back to at least 256, pulling in one bit per doubling.
        while (range < 256) {
            range <<= 1;
            offset = (offset << 1) | bit();
        }
        return bin;
    }

    /** Decode a bypass (equiprobable) bin. */
    int bypass() {
        offset = (offset << 1) | bit();
        if (offset >= range) {
            offset -= range;
            return 1;
        }
        return 0;
    }

    /** Decode end_of_slice_flag (terminate bin); 1 = slice ends here. */
    int terminate() {
        range -= 2;
        if (offset >= range) return 1;
        while (range < 256) {
            range <<= 1;
            offset = (offset << 1) | bit();
        }
        return 0;
    }

    /** Byte offset where byte-aligned reading of the I_PCM samples starts. */
    int pcmStart() {
        // Rounds the bit position up to the next whole byte.
        return (int) ((bitPos + 7) >>> 3);
    }

    /** True if the arithmetic decoder consumed far more bits than the slice has. */
    boolean overrun() {
        // The 64-bit slack tolerates the look-ahead from the 9-bit start read and renormalization
        // near the end.
        return bitPos > end * 8L + 64;
    }
}
