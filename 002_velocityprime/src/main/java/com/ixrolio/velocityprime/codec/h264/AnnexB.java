package com.ixrolio.velocityprime.codec.h264;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Converts Annex B bytestream-format H.264 (start-code delimited) to length-prefixed avcC form. */
public final class AnnexB {
    private AnnexB() {
    }

    public static final class Found {
        public byte[] sps;
        public byte[] pps;
        public boolean key;
    }

    /**
     * Rewrites every NAL unit in [off, end) with a 4-byte big-endian length prefix and drops AUDs.
     * The first SPS and PPS are kept only while params.sps and params.pps are still null. key is
     * reset on each call and set when a type-5 (IDR) unit appears.
     */
    public static byte[] convert(byte[] d, int off, int end, Found params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - off + 16);
        params.key = false;
        // Bytes before the first start code are skipped. Input with no start code yields an empty
        // array.
        int p = nextStart(d, off, end);
        while (p >= 0) {
            int next = nextStart(d, p, end);
            // next points just past 00 00 01, so subtracting 3 lands on the start code. The extra
            // leading zero of a 4-byte start code is removed by the trailing-zero trim.
            int nalEnd = next >= 0 ? next - 3 : end;
            while (nalEnd > p && d[nalEnd - 1] == 0) nalEnd--; // drop trailing zero bytes before the next start code
            if (nalEnd > p) {
                int type = d[p] & 0x1F;
                if (type == 5) params.key = true;
                if (type == 7 && params.sps == null) params.sps = Arrays.copyOfRange(d, p, nalEnd);
                if (type == 8 && params.pps == null) params.pps = Arrays.copyOfRange(d, p, nalEnd);
                if (type != 9) { // drop AUDs
                    int len = nalEnd - p;
                    out.write(len >>> 24);
                    out.write(len >>> 16);
                    out.write(len >>> 8);
                    out.write(len);
                    out.write(d, p, len);
                }
            }
            p = next;
        }
        return out.toByteArray();
    }

    /** Index just past the next 00 00 01 sequence, or -1. */
    public static int nextStart(byte[] d, int p, int end) {
        for (int i = p; i + 2 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) return i + 3;
        }
        return -1;
    }

    /** AVCDecoderConfigurationRecord from an SPS and PPS NAL unit (No start code). */
    public static byte[] avcC(byte[] sps, byte[] pps) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(1); // version
        c.write(sps.length > 1 ? sps[1] : 100); // profile
        c.write(sps.length > 2 ? sps[2] : 0); // compat
        c.write(sps.length > 3 ? sps[3] : 31); // level
        // The 4-byte length size must match the prefixes that convert writes.
        c.write(0xFF); // 6 bits reserved + lengthSizeMinusOne=3
        c.write(0xE1); // 3 bits reserved + numSPS=1
        c.write(sps.length >>> 8);
        c.write(sps.length);
        c.writeBytes(sps);
        c.write(1); // numPPS=1
        c.write(pps.length >>> 8);
        c.write(pps.length);
        c.writeBytes(pps);
        return c.toByteArray();
    }
}
