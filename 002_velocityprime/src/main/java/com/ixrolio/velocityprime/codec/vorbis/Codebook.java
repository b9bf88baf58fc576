/*
 * Parses one codebook from a Vorbis setup header and builds a decoder for its Huffman codewords.
 * read takes the codeword lengths and an optional vector table, then gets canonical codes from
 * assign, which fill a binary tree and a 10-bit fast table. decode tries a single-entry shortcut
 * first, then the fast table, then the tree.
 */
package com.ixrolio.velocityprime.codec.vorbis;

import java.util.Arrays;

/**
 * A Vorbis codebook from the setup header.
 *
 * <p>A codebook owns no state of its own after construction and decodes from a
 * caller supplied {@link VorbisBits}, so a single instance can serve any number
 * of channels and packets.
 */
final class Codebook {

  /** Number of bits covered by the single-lookup fast path. */
  private static final int FAST_BITS = 10;

  final int dimensions;
  final int entries;
  /** Binary decision tree: <0 leaf holding {@code ~entry}, >0 child node index. */
  private final int[] tree;
  /** Fast lookup: {@code entry << 5 | length}, or -1 if the prefix needs the tree. */
  private final int[] fast;
  /** Vector quantisation table, {@code entries * dimensions} floats, or null. */
  final float[] vectors;
  /** The only valid entry when exactly one codeword has non-zero length. */
  private final int singleEntry;
  private final int singleLength;

  private Codebook(int dimensions, int entries, int[] tree, int[] fast, float[] vectors,
      int singleEntry, int singleLength) {
    this.dimensions = dimensions;
    this.entries = entries;
    this.tree = tree;
    this.fast = fast;
    this.vectors = vectors;
    this.singleEntry = singleEntry;
    this.singleLength = singleLength;
  }

  /**
   * Counts significant bits: ilog(0) = 0, ilog(1) = 1, ilog(7) = 3, ilog(8) = 4.
   */
  static int ilog(long v) {
    int n = 0;
    while (v > 0) {
      n++;
      v >>>= 1;
    }
    return n;
  }

  /**
   * The sign is in bit 31, with a 10-bit exponent and a 21-bit mantissa; exponent 788 with
   * mantissa 3 gives 3.0.
   */
  static float float32Unpack(long x) {
    long mantissa = x & 0x1F_FFFFL;
    long exponent = (x & 0x7FE0_0000L) >>> 21;
    if ((x & 0x8000_0000L) != 0) {
      mantissa = -mantissa;
    }
    return (float) (mantissa * Math.pow(2.0, exponent - 788L));
  }

  /**
   * Finds the largest r with r^dims <= entries, for example 3 for 81 entries and 4 dims. The two
   * loops correct rounding in the floating-point estimate.
   */
  static int lookup1Values(int entries, int dims) {
    int r = (int) Math.floor(Math.exp(Math.log(entries) / dims));
    while (Math.pow(r + 1, dims) <= entries) {
      r++;
    }
    while (r > 0 && Math.pow(r, dims) > entries) {
      r--;
    }
    return r;
  }

  static Codebook read(VorbisBits r) {
    if (r.read(24) != 0x564342) {
      throw new IllegalStateException("Vorbis codebook sync missing");
    }
    int dims = r.read(16);
    int entries = r.read(24);
    // Keeping the bit counts within 24 keeps entries * dims below 2^24, so the table sizes below
    // cannot overflow.
    if (ilog(dims) + ilog(entries) > 24) {
      throw new IllegalStateException("Vorbis codebook too large");
    }
    int[] lengths = new int[entries];

    if (!r.bit()) {
      // Unordered codeword lengths.
      boolean sparse = r.bit();
      for (int i = 0; i < entries; i++) {
        // In a sparse book, a clear flag bit leaves the entry unused, with length 0.
        if (!sparse || r.bit()) {
          lengths[i] = r.read(5) + 1;
        }
      }
    } else {
      // Ordered codeword lengths (run length encoded).
      int cur = 0;
      int len = r.read(5) + 1;
      while (cur < entries) {
        // Each run counts the entries at the current length, using just enough bits for those
        // remaining, for example 3 bits with 5 left. Lengths rise by one per run.
        int number = r.read(ilog(entries - cur));
        if (cur + number > entries) {
          throw new IllegalStateException("Vorbis codebook overflows");
        }
        Arrays.fill(lengths, cur, cur + number, len);
        cur += number;
        len++;
      }
    }

    int lookupType = r.read(4);
    float[] vectors = null;
    if (lookupType == 1 || lookupType == 2) {
      if (dims == 0) {
        throw new IllegalStateException("Vorbis codebook has no dimensions");
      }
      float min = float32Unpack(r.read64(32));
      float delta = float32Unpack(r.read64(32));
      int valueBits = r.read(4) + 1;
      boolean sequence = r.bit();

      int lookupValues = lookupType == 1 ? lookup1Values(entries, dims) : entries * dims;
      int[] mult = new int[lookupValues];
      for (int i = 0; i < lookupValues; i++) {
        mult[i] = r.read(valueBits);
      }

      vectors = new float[entries * dims];
      for (int e = 0; e < entries; e++) {
        float last = 0;
        if (lookupType == 1) {
          int divisor = 1;
          for (int i = 0; i < dims; i++) {
            // Treats e as digits in base lookupValues: with 3 values and 2 dims, e = 5 picks
            // offsets 2 then 1.
            int off = (e / divisor) % lookupValues;
            float v = mult[off] * delta + min + last;
            vectors[e * dims + i] = v;
            // With the sequence flag set, each element adds the previous one, so the vector is a
            // running sum.
            if (sequence) {
              last = v;
            }
            divisor *= lookupValues;
          }
        } else {
          for (int i = 0; i < dims; i++) {
            float v = mult[e * dims + i] * delta + min + last;
            vectors[e * dims + i] = v;
            if (sequence) {
              last = v;
            }
          }
        }
      }
    } else if (lookupType != 0) {
      throw new IllegalStateException("Reserved Vorbis lookup type " + lookupType);
    }
    // Reads past the end return zero bits, so one check after the whole codebook catches
    // truncation.
    if (r.eop) {
      throw new IllegalStateException("Vorbis setup header truncated in a codebook");
    }

    // Build the decoder.
    int used = 0;
    int only = -1;
    for (int i = 0; i < entries; i++) {
      if (lengths[i] > 0) {
        used++;
        only = i;
      }
    }
    // A lone codeword needs no tree; decode just skips its length. With no used entries, every
    // decode returns -1.
    if (used == 1) {
      return new Codebook(dims, entries, null, null, vectors, only, lengths[only]);
    }

    int[] codes = assign(lengths);
    // Node k keeps its children at slots 2k and 2k + 1. Node 0 is the root, and next is the next
    // free node.
    int[] tree = new int[Math.max(4, 4 * used)];
    int next = 1;
    int[] fast = new int[1 << FAST_BITS];
    Arrays.fill(fast, -1);

    for (int i = 0; i < entries; i++) {
      int len = lengths[i];
      if (len == 0) {
        continue;
      }
      int code = codes[i];
      int node = 0;
      // Codewords are stored most-significant bit first into an LSB-first bitstream.
      for (int bpos = len - 1; bpos >= 0; bpos--) {
        int slot = 2 * node + ((code >>> bpos) & 1);
        if (bpos == 0) {
          // Leaves store -(i + 1) so that entry 0 differs from an empty slot, which holds 0.
          tree[slot] = -(i + 1);
        } else {
          if (tree[slot] <= 0) {
            tree[slot] = next++;
          }
          node = tree[slot];
        }
        if (2 * next + 2 > tree.length) {
          tree = Arrays.copyOf(tree, tree.length * 2);
        }
      }
      if (len <= FAST_BITS) {
        // The LSB-first prefix for this codeword.
        int rev = Integer.reverse(code) >>> (32 - len);
        for (int k = rev; k < fast.length; k += 1 << len) {
          fast[k] = (i << 5) | len;
        }
      }
    }
    return new Codebook(dims, entries, tree, fast, vectors, -1, 0);
  }

  /** Assigns canonical Huffman codewords from the codeword lengths. */
  private static int[] assign(int[] lengths) {
    int[] codes = new int[lengths.length];
    // available[k] holds the next free length-k codeword, left-aligned in 32 bits, or 0. Each
    // entry takes the free slot at the longest length up to its own and frees the siblings below
    // it; lengths 1, 2, 2 give codes 0, 10, 11.
    long[] available = new long[33];
    boolean first = true;
    for (int i = 0; i < lengths.length; i++) {
      int len = lengths[i];
      if (len == 0) {
        continue;
      }
      if (first) {
        first = false;
        codes[i] = 0;
        for (int k = 1; k <= len; k++) {
          available[k] = 1L << (32 - k);
        }
      } else {
        int z = len;
        while (z > 0 && available[z] == 0) {
          z--;
        }
        if (z == 0) {
          throw new IllegalStateException("Vorbis codebook is overspecified");
        }
        long res = available[z];
        available[z] = 0;
        codes[i] = (int) (res >>> (32 - len));
        for (int y = len; y > z; y--) {
          available[y] = res + (1L << (32 - y));
        }
      }
    }
    return codes;
  }

  /**
   * Decodes one codeword. Returns -1 when the packet runs out of bits
   * mid-codeword or the bits match no codeword.
   */
  int decode(VorbisBits r) {
    if (singleEntry >= 0) {
      r.skip(singleLength);
      return r.eop ? -1 : singleEntry;
    }
    // Near the end of the packet the peek pads with zero bits, so a match may be false; the eop
    // check after the skip catches it.
    int f = fast[r.peek(FAST_BITS)];
    if (f >= 0) {
      r.skip(f & 31);
      return r.eop ? -1 : (f >>> 5);
    }
    int node = 0;
    while (true) {
      int v = tree[2 * node + (r.bit() ? 1 : 0)];
      if (r.eop) {
        return -1;
      }
      if (v < 0) {
        return -v - 1;
      }
      if (v == 0) {
        return -1;
      }
      node = v;
    }
  }
}
