/*
 * Packs and unpacks four-character ISO-BMFF box types as big-endian ints, and walks boxes held in
 * a byte array. children splits one container body into Child records, find returns the first
 * child of a given type, and path chains find down through nested levels. Every offset in a Child
 * is an absolute index into the array that was scanned, so results can be fed straight back into
 * another call on the same array.
 */
package com.ixrolio.velocityprime.demux.mp4;

import java.util.ArrayList;
import java.util.List;

/**
 * ISO-BMFF box scanning. Parsing is deliberately lazy: the demuxer scans the
 * top level to locate {@code moov}/{@code sidx}/{@code moof}, and only builds
 * the full tree for the (small) moov body. {@code mdat} is never inspected.
 */
public final class Box {
    /**
     * Packed the same way as the 32-bit type field read from the file, so they compare directly
     * with Child.type and with header types from the input.
     */
    public static final int FTYP = fourcc("ftyp");
    public static final int MOOV = fourcc("moov");
    public static final int MVHD = fourcc("mvhd");
    public static final int MVEX = fourcc("mvex");
    public static final int TREX = fourcc("trex");
    public static final int TRAK = fourcc("trak");
    public static final int TKHD = fourcc("tkhd");
    public static final int EDTS = fourcc("edts");
    public static final int ELST = fourcc("elst");
    public static final int MDIA = fourcc("mdia");
    public static final int MDHD = fourcc("mdhd");
    public static final int HDLR = fourcc("hdlr");
    public static final int MINF = fourcc("minf");
    public static final int STBL = fourcc("stbl");
    public static final int STSD = fourcc("stsd");
    public static final int STTS = fourcc("stts");
    public static final int CTTS = fourcc("ctts");
    public static final int STSC = fourcc("stsc");
    public static final int STSZ = fourcc("stsz");
    public static final int STZ2 = fourcc("stz2");
    public static final int STCO = fourcc("stco");
    public static final int CO64 = fourcc("co64");
    public static final int STSS = fourcc("stss");
    public static final int SIDX = fourcc("sidx");
    public static final int MOOF = fourcc("moof");
    public static final int TRAF = fourcc("traf");
    public static final int TFHD = fourcc("tfhd");
    public static final int TFDT = fourcc("tfdt");
    public static final int TRUN = fourcc("trun");
    public static final int MDAT = fourcc("mdat");
    public static final int AVCC = fourcc("avcC");
    public static final int VPCC = fourcc("vpcC");
    public static final int AV1C = fourcc("av1C");
    public static final int ESDS = fourcc("esds");
    public static final int DOPS = fourcc("dOps");
    public static final int VIDE = fourcc("vide");
    public static final int SOUN = fourcc("soun");

    private Box() {
    }

    /**
     * Only the first four chars are used, one per byte, most significant first; for example
     * fourcc("ftyp") is 0x66747970.
     */
    public static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    /**
     * Inverse of fourcc; the unsigned shift keeps the top byte from picking up sign bits.
     */
    public static String name(int type) {
        return "" + (char) (type >>> 24) + (char) ((type >>> 16) & 0xff) + (char) ((type >>> 8) & 0xff) + (char) (type & 0xff);
    }

    public record Child(int type, int start, int size, int bodyStart, int bodyLength) {
    }

    /**
     * Walks children of an in-memory container body. {@code start} is the offset
     * of the child's header; {@code bodyStart} the offset of its content.
     */
    public static List<Child> children(byte[] b, int off, int len) {
        List<Child> out = new ArrayList<>();
        int end = off + len;
        int p = off;
        // A child needs at least the 8-byte size and type header; a shorter tail is ignored.
        while (p + 8 <= end) {
            // Built as a long so a 32-bit size of 2^31 or more stays positive.
            long size = ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            int type = ((b[p + 4] & 0xff) << 24) | ((b[p + 5] & 0xff) << 16) | ((b[p + 6] & 0xff) << 8) | (b[p + 7] & 0xff);
            int hdr = 8;
            // Size 1 means a 64-bit size follows the type, making the header 16 bytes.
            if (size == 1) {
                if (p + 16 > end) break;
                size = 0;
                for (int i = 8; i < 16; i++) size = (size << 8) | (b[p + i] & 0xff);
                hdr = 16;
            } else if (size == 0) {
                // Size 0 means the child runs to the end of the container body.
                size = end - p;
            }
            // Stops the whole scan rather than skipping the child, so a child claiming 100 bytes
            // with only 60 left ends the list there and the children before it are still returned.
            if (size < hdr || p + size > end) break;
            // The int casts keep their value because size is at most end - p here.
            out.add(new Child(type, p, (int) size, p + hdr, (int) size - hdr));
            p += size;
        }
        return out;
    }

    /**
     * Rescans the container on every call and returns null when no child matches.
     */
    public static Child find(byte[] b, int off, int len, int type) {
        for (Child c : children(b, off, len)) {
            if (c.type() == type) return c;
        }
        return null;
    }

    /** Descends through nested children of the given types; null if any level is missing. */
    public static Child path(byte[] b, Child from, int... types) {
        // Each step searches inside the body of the previous match; with no types the starting
        // child is returned, for example path(b, trak, MDIA, MDHD) reaches mdhd inside mdia inside
        // trak.
        Child c = from;
        for (int t : types) {
            c = find(b, c.bodyStart(), c.bodyLength(), t);
            if (c == null) return null;
        }
        return c;
    }
}
