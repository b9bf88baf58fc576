package com.ixrolio.velocityprime.codec.aac;

import com.ixrolio.velocityprime.internal.BitReader;

import java.util.Arrays;

/**
 * Huffman decoder driven by the AAC codeword tables. A 9-bit look-up table
 * resolves short codes directly; longer codes continue with a trie walk.
 * Symbols are returned as integers so the caller can split them as needed.
 */
final class Huffman {

    /**
     * Codes up to 9 bits resolve with one table lookup, giving a 512-entry table.
     */
    private static final int PEEK = 9;

    private final int[] table;   // entry: symbol<<8 | len; 0 = invalid; sign bit set → continue at trie node (entry>>>8)
    private final int[] trie;    // left/right child pairs; -1 = empty, <= -2 → symbol
    private final int maxLen;

    Huffman(int[] codes, byte[] bits) {
        int maxLen = 0;
        for (byte b : bits) {
            maxLen = Math.max(maxLen, b);
        }
        this.maxLen = maxLen;

        // Build a binary trie over the codewords (root = node 0, children in pairs).
        int[] children = new int[4 * codes.length * (maxLen + 1) + 4];
        // Node 0 is the root, so 0 can never be a child index.
        int nodes = 1;
        children[0] = -1;
        children[1] = -1;
        for (int s = 0; s < codes.length; s++) {
            int len = bits[s];
            int node = 0;
            for (int i = len - 1; i >= 0; i--) {
                int bit = (codes[s] >>> i) & 1;
                int slot = node * 2 + bit;
                if (i == 0) {
                    // Symbols are stored as -2-s, so symbol 0 becomes -2 and stays apart from -1
                    // (empty).
                    children[slot] = -2 - s; // leaf
                } else {
                    // A slot reading 0 is unassigned, since no node links back to the root.
                    if (children[slot] == -1 || children[slot] == 0) {
                        children[slot] = nodes;
                        children[nodes * 2] = -1;
                        children[nodes * 2 + 1] = -1;
                        nodes++;
                    }
                    node = children[slot];
                }
            }
        }
        // Trims the over-allocated buffer to the node pairs actually created.
        this.trie = Arrays.copyOf(children, nodes * 2);

        // Build the PEEK-bit look-up table for the fast path.
        int size = 1 << PEEK;
        this.table = new int[size];
        for (int v = 0; v < size; v++) {
            // Walk the trie using the top PEEK bits of v.
            int node = 0;
            int len = 0;
            int entry = 0;
            while (len < PEEK) {
                int bit = (v >>> (PEEK - 1 - len)) & 1;
                int next = trie[node * 2 + bit];
                len++;
                if (next <= -2) {
                    entry = ((-2 - next) << 8) | len;
                    break;
                }
                if (next == -1) {
                    entry = 0; // no codeword with this prefix
                    break;
                }
                node = next;
                // If we consumed the whole peek word without leaf, fall through.
            }
            // The walk ran all PEEK bits without reaching a leaf or dead end, so the entry records
            // the trie node to resume from.
            if (entry == 0 && len == PEEK) {
                // Codeword longer than PEEK: encode the remaining trie node so we
                // can finish bit-by-bit. The sign bit marks the long path.
                entry = Integer.MIN_VALUE | (node << 8);
            }
            table[v] = entry;
        }
    }

    /** Decodes one symbol, consuming the right number of bits. */
    int decode(BitReader r) {
        // The table index is the next PEEK bits. Short entries are always positive because len is
        // at least 1 and the sign bit is clear.
        int e = table[r.peek(PEEK)];
        if (e > 0) {
            // Skips only the codeword's own length, not the full peek.
            r.skip(e & 0xFF);
            return e >>> 8;
        }
        if (e == 0) {
            throw new IllegalStateException("Invalid Huffman code");
        }
        // Long code: consume PEEK bits then walk the trie bit-by-bit.
        r.skip(PEEK);
        // Clears the sign flag before recovering the node index.
        int node = (e & 0x7FFFFFFF) >>> 8;
        // Bounded by maxLen, so an invalid long code ends with an exception instead of looping.
        for (int i = PEEK; i < maxLen + 1; i++) {
            int bit = r.bit() ? 1 : 0;
            int next = trie[node * 2 + bit];
            if (next <= -2) {
                return -2 - next;
            }
            if (next == -1) {
                break;
            }
            node = next;
        }
        throw new IllegalStateException("Invalid Huffman code");
    }
}
