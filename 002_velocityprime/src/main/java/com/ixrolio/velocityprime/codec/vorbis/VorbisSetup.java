/*
 * Reads a Xiph-laced Vorbis configuration, parses the identification packet and the setup packet,
 * and keeps the per-stream tables that audio packets refer to. The comment packet at index 1 is
 * skipped. The constructor reads the setup packet strictly in stream order. Each section's indexes
 * are checked against arrays built by earlier sections: codebooks first, then floors and residues,
 * then mappings, then modes. Once built, blockFlag reads the mode number at the head of an audio
 * packet using modeBits. samples turns two consecutive block flags into an output sample count
 * using the blocksize pair.
 */
package com.ixrolio.velocityprime.codec.vorbis;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the three-packet Vorbis configuration blob and exposes the
 * facts a decoder needs: blocksizes per mode and, per packet, the block
 * size that packet codes.
 */
public final class VorbisSetup {

    /**
     * Floor type 1 tables filled by floor1. x holds the two fixed endpoints, then the partition
     * points in stream order. sorted lists point indices by ascending x. low and high give, for
     * each point from index 2 on, the indices of the closest earlier points below and above it.
     */
    static final class Floor1 {
        int[] partitionClass, classDimensions, classSubclasses, classMasterbook;
        int[][] subclassBooks;
        int multiplier, values;
        int[] x, sorted, low, high;
    }

    /**
     * One residue configuration as read from the setup packet. A pass the cascade bitmap leaves
     * out gets book -1.
     */
    static final class Residue {
        int type, begin, end, partitionSize, classifications, classbook;
        int[][] books; // [classification][pass], -1 = none
    }

    /**
     * magnitude and angle are parallel arrays of coupling steps. mux assigns each channel a
     * submap, and that submap's floor and residue numbers index floors and residues.
     */
    static final class Mapping {
        int submaps;
        int[] magnitude, angle, mux, submapFloor, submapResidue;
    }

    final Codebook[] books;
    final Floor1[] floors;
    final Residue[] residues;
    final Mapping[] mappings;
    /**
     * Both arrays are indexed by the mode number that blockFlag reads from each audio packet.
     */
    final boolean[] modeBlockFlag;
    final int[] modeMapping;
    final int channels;
    final int sampleRate;
    /** {block0, block1} sample counts. */
    final int[] blocksize = new int[2];
    /**
     * Width of the mode number field in audio packets, derived from the mode count at the end of
     * the constructor.
     */
    private final int modeBits;

    /**
     * Only packets 0 and 2 are parsed, so the comment packet's content never matters here.
     */
    public static VorbisSetup fromConfig(byte[] config) {
        List<byte[]> h = splitXiph(config);
        if (h.size() < 3) throw new IllegalStateException("Vorbis config needs three header packets");
        return new VorbisSetup(h.get(0), h.get(2));
    }

    /** Splits Xiph-laced packets (WebM/Matroska CodecPrivate for Vorbis). */
    public static List<byte[]> splitXiph(byte[] c) {
        List<byte[]> out = new ArrayList<>();
        // Input shorter than three bytes yields an empty list, which fromConfig rejects as having
        // fewer than three packets.
        if (c == null || c.length < 3) return out;
        // The first byte holds the packet count minus one, so a value of 2 means three packets;
        // only the first count-1 sizes are laced.
        int count = (c[0] & 0xFF) + 1, p = 1;
        int[] sizes = new int[count];
        int sum = 0;
        for (int i = 0; i < count - 1; i++) {
            int v = 0;
            // A size is a run of 255 bytes ended by one byte below 255; for example 255 then 4
            // gives 259. The run is also cut off at the end of the input.
            while (p < c.length) {
                int b = c[p++] & 0xFF;
                v += b;
                if (b != 255) break;
            }
            sizes[i] = v;
            sum += v;
        }
        // The last packet takes whatever follows the lace bytes. For example, a 500-byte blob with
        // sizes 30 and 259 has p at 4, so the last size is 500-4-289=207.
        sizes[count - 1] = c.length - p - sum;
        // A negative size means the laced sizes exceed the data, and an empty list is returned.
        if (sizes[count - 1] < 0) return out;
        for (int i = 0; i < count; i++) {
            out.add(Arrays.copyOfRange(c, p, p + sizes[i]));
            p += sizes[i];
        }
        return out;
    }

    /** Builds a CodecPrivate blob by Xiph-lacing header packets. */
    public static byte[] joinXiph(List<byte[]> packets) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Only the low eight bits are written, so this byte is the packet count minus one,
        // matching splitXiph.
        o.write(packets.size() - 1);
        for (int i = 0; i < packets.size() - 1; i++) {
            int n = packets.get(i).length;
            // A 300-byte packet becomes 255, 45. A 255-byte packet becomes 255, 0, because a
            // terminating byte below 255 is always written.
            while (n >= 255) { o.write(255); n -= 255; }
            o.write(n);
        }
        for (byte[] b : packets) o.writeBytes(b);
        return o.toByteArray();
    }

    /**
     * id is the identification packet and setup is packet 2. Both must begin with their type byte
     * followed by the six bytes spelling vorbis.
     */
    VorbisSetup(byte[] id, byte[] setup) {
        VorbisBits r = new VorbisBits(id, 0, id.length);
        if (r.read(8) != 1 || !magic(r)) throw new IllegalStateException("Not a Vorbis identification header");
        if (r.read(32) != 0) throw new IllegalStateException("Unsupported Vorbis version");
        channels = r.read(8);
        sampleRate = r.read(32);
        r.read(32); r.read(32); r.read(32); // bitrates
        // Each blocksize is stored as a power-of-two exponent; an exponent of 8 gives 256 samples.
        blocksize[0] = 1 << r.read(4);
        blocksize[1] = 1 << r.read(4);
        if (channels == 0 || sampleRate <= 0 || blocksize[0] < 64 || blocksize[1] < blocksize[0]
                || blocksize[1] > 8192) {
            throw new IllegalStateException("Bad Vorbis identification header");
        }

        r = new VorbisBits(setup, 0, setup.length);
        if (r.read(8) != 5 || !magic(r)) throw new IllegalStateException("Not a Vorbis setup header");

        // Codebooks are read first because floor and residue sections check their book numbers
        // against books.length.
        books = new Codebook[r.read(8) + 1];
        for (int i = 0; i < books.length; i++) books[i] = Codebook.read(r);

        int times = r.read(6) + 1; // ignored time-domain transforms
        for (int i = 0; i < times; i++) if (r.read(16) != 0) throw new IllegalStateException("Bad Vorbis time domain transform");

        floors = new Floor1[r.read(6) + 1];
        for (int i = 0; i < floors.length; i++) {
            int type = r.read(16);
            if (type != 1) throw new IllegalStateException("Vorbis floor type " + type + " isn't supported");
            // floor1 reads from the same reader and relies on books already being assigned.
            floors[i] = floor1(r);
        }

        residues = new Residue[r.read(6) + 1];
        for (int i = 0; i < residues.length; i++) {
            Residue res = new Residue();
            res.type = r.read(16);
            if (res.type > 2) throw new IllegalStateException("Bad Vorbis residue type");
            res.begin = r.read(24);
            res.end = r.read(24);
            res.partitionSize = r.read(24) + 1;
            res.classifications = r.read(6) + 1;
            res.classbook = r.read(8);
            if (res.classbook >= books.length) throw new IllegalStateException("Bad Vorbis residue classbook");
            int[] cascade = new int[res.classifications];
            for (int c = 0; c < res.classifications; c++) {
                int low = r.read(3);
                // Each classification has a cascade bitmap: three low bits, plus five high bits
                // when a flag bit is set.
                int high = r.bit() ? r.read(5) : 0;
                cascade[c] = (high << 3) | low;
            }
            res.books = new int[res.classifications][8];
            for (int c = 0; c < res.classifications; c++) {
                for (int j = 0; j < 8; j++) {
                    // One book number is read per set cascade bit, so a cascade of 5 gives books
                    // for passes 0 and 2 and -1 for the rest.
                    res.books[c][j] = (cascade[c] & (1 << j)) != 0 ? r.read(8) : -1;
                    if (res.books[c][j] >= books.length) throw new IllegalStateException("Bad Vorbis residue book");
                }
            }
            residues[i] = res;
        }

        mappings = new Mapping[r.read(6) + 1];
        for (int i = 0; i < mappings.length; i++) {
            if (r.read(16) != 0) throw new IllegalStateException("Bad Vorbis mapping type");
            Mapping m = new Mapping();
            // Without the flag bit the mapping has a single submap, and the channel mux bits are
            // absent.
            m.submaps = r.bit() ? r.read(4) + 1 : 1;
            int steps = r.bit() ? r.read(8) + 1 : 0;
            m.magnitude = new int[steps];
            m.angle = new int[steps];
            // Channel numbers in coupling steps are read with a width taken from ilog of
            // channels-1.
            int bits = Codebook.ilog(channels - 1);
            for (int s = 0; s < steps; s++) {
                m.magnitude[s] = r.read(bits);
                m.angle[s] = r.read(bits);
                if (m.magnitude[s] == m.angle[s] || m.magnitude[s] >= channels || m.angle[s] >= channels) {
                    throw new IllegalStateException("Bad Vorbis coupling");
                }
            }
            if (r.read(2) != 0) throw new IllegalStateException("Bad Vorbis mapping reserved bits");
            m.mux = new int[channels];
            // With one submap, mux stays all zeros, so every channel uses submap 0.
            if (m.submaps > 1) for (int c = 0; c < channels; c++) m.mux[c] = r.read(4);
            m.submapFloor = new int[m.submaps];
            m.submapResidue = new int[m.submaps];
            for (int s = 0; s < m.submaps; s++) {
                r.read(8); // unused time config
                m.submapFloor[s] = r.read(8);
                m.submapResidue[s] = r.read(8);
                if (m.submapFloor[s] >= floors.length || m.submapResidue[s] >= residues.length) {
                    throw new IllegalStateException("Bad Vorbis submap");
                }
            }
            mappings[i] = m;
        }

        int modes = r.read(6) + 1;
        modeBlockFlag = new boolean[modes];
        modeMapping = new int[modes];
        for (int i = 0; i < modes; i++) {
            modeBlockFlag[i] = r.bit();
            r.read(16); // window type
            r.read(16); // transform type
            modeMapping[i] = r.read(8);
            if (modeMapping[i] >= mappings.length) throw new IllegalStateException("Bad Vorbis mode");
        }
        // The setup packet must end with a set framing bit, and the reader must not have hit the
        // end of the packet before that point.
        if (!r.bit() || r.eop) throw new IllegalStateException("Vorbis setup header is truncated");
        modeBits = Codebook.ilog(modes - 1);
    }

    private static boolean magic(VorbisBits r) {
        String m = "vorbis";
        for (int i = 0; i < 6; i++) if (r.read(8) != m.charAt(i)) return false;
        return true;
    }

    private Floor1 floor1(VorbisBits r) {
        Floor1 f = new Floor1();
        int partitions = r.read(5);
        f.partitionClass = new int[partitions];
        int maxClass = -1;
        for (int i = 0; i < partitions; i++) {
            f.partitionClass[i] = r.read(4);
            maxClass = Math.max(maxClass, f.partitionClass[i]);
        }
        f.classDimensions = new int[maxClass + 1];
        f.classSubclasses = new int[maxClass + 1];
        f.classMasterbook = new int[maxClass + 1];
        f.subclassBooks = new int[maxClass + 1][];
        for (int c = 0; c <= maxClass; c++) {
            f.classDimensions[c] = r.read(3) + 1;
            f.classSubclasses[c] = r.read(2);
            if (f.classSubclasses[c] != 0) {
                f.classMasterbook[c] = r.read(8);
                if (f.classMasterbook[c] >= books.length) throw new IllegalStateException("Bad Vorbis floor masterbook");
            }
            f.subclassBooks[c] = new int[1 << f.classSubclasses[c]];
            for (int j = 0; j < f.subclassBooks[c].length; j++) {
                // The stored byte is one more than the book number, so 0 becomes -1, meaning no
                // book.
                f.subclassBooks[c][j] = r.read(8) - 1;
                if (f.subclassBooks[c][j] >= books.length) throw new IllegalStateException("Bad Vorbis floor book");
            }
        }
        f.multiplier = r.read(2) + 1;
        int rangeBits = r.read(4);
        List<Integer> xs = new ArrayList<>();
        xs.add(0);
        // The two endpoints come before all partition points; a rangeBits of 7 gives x values 0
        // and 128.
        xs.add(1 << rangeBits);
        for (int i = 0; i < partitions; i++) {
            int c = f.partitionClass[i];
            for (int j = 0; j < f.classDimensions[c]; j++) xs.add(r.read(rangeBits));
        }
        f.values = xs.size();
        // The 65-point cap allows the two endpoints plus up to 63 partition points.
        if (f.values > 65) throw new IllegalStateException("Vorbis floor has too many points");
        f.x = new int[f.values];
        for (int i = 0; i < f.values; i++) f.x[i] = xs.get(i);
        // sorted order and, per point, the nearest earlier neighbours below and above
        Integer[] order = new Integer[f.values];
        for (int i = 0; i < f.values; i++) order[i] = i;
        // Arrays.sort on objects is stable, so points with equal x keep their stream order.
        Arrays.sort(order, (a, b) -> Integer.compare(f.x[a], f.x[b]));
        f.sorted = new int[f.values];
        for (int i = 0; i < f.values; i++) f.sorted[i] = order[i];
        f.low = new int[f.values];
        f.high = new int[f.values];
        // Only earlier points are searched. For x = 0, 128, 64, 32, point 2 (64) gets low 0 and
        // high 1, and point 3 (32) gets low 0 and high 2.
        for (int i = 2; i < f.values; i++) {
            // The defaults point at the two endpoints, which bound every other x.
            int lo = 0, hi = 1, lx = -1, hx = Integer.MAX_VALUE;
            for (int j = 0; j < i; j++) {
                if (f.x[j] < f.x[i] && f.x[j] > lx) { lx = f.x[j]; lo = j; }
                if (f.x[j] > f.x[i] && f.x[j] < hx) { hx = f.x[j]; hi = j; }
            }
            f.low[i] = lo;
            f.high[i] = hi;
        }
        return f;
    }

    public int channels() { return channels; }

    public int sampleRate() { return sampleRate; }

    /** Block flag (0 or 1) of one audio packet, or -1 when it isn't a valid audio packet. */
    public int blockFlag(byte[] p, int off, int len) {
        // An audio packet's first bit is 0, so an empty packet or one whose low bit is set is
        // rejected.
        if (len < 1 || (p[off] & 1) != 0) return -1;
        VorbisBits r = new VorbisBits(p, off, len);
        // The packet type bit is skipped before the mode number that follows it.
        r.read(1); // packet type
        int mode = r.read(modeBits);
        // A mode number beyond the mode table marks the packet as invalid rather than throwing.
        if (mode >= modeBlockFlag.length) return -1;
        return modeBlockFlag[mode] ? 1 : 0;
    }

    /** Samples produced by a packet given the previous and current packet's block flags. */
    public int samples(int prevFlag, int flag) {
        // A -1 flag, such as on the first packet with no predecessor, produces no samples.
        if (prevFlag < 0 || flag < 0) return 0;
        // Each packet adds a quarter of each of the two blocks; for blocksizes 256 and 2048, a
        // short block after a long one gives 512+64=576.
        return blocksize[prevFlag] / 4 + blocksize[flag] / 4;
    }

    int modeBits() { return modeBits; }
}
