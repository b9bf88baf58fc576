/*
 * Packs Opus packets into Ogg pages on a stream. The constructor writes the OpusHead page, flagged
 * beginning-of-stream, and the OpusTags pages first. write() appends each packet to the shared
 * body and lacing buffers, and flush() seals them into a page once a page limit would be crossed.
 * Granule positions count 48 kHz samples from samples(). finish() writes the final end-of-stream
 * page, whose granule can be lowered by setEndSamples() or by a discard, and then closes the
 * stream. writePage, writeLong and flush all reuse the same buffers through writePageRaw, which
 * adds the header and CRC.
 */
package com.ixrolio.velocityprime.mux;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Ogg page writer for Opus. A page is sealed at EOS, when it runs out of
 * segments or body space, or once it spans a second of audio.
 */
public final class OggOpusWriter implements AutoCloseable {

    /**
     * Table for the MSB-first CRC-32 that writePageRaw computes over each page.
     */
    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) r = (r & 0x80000000) != 0
                    ? (r << 1) ^ 0x04C11DB7 : r << 1;
            CRC[i] = r;
        }
    }

    private final OutputStream out;
    private final int serial;
    private int sequence;
    // Room for one page: header, 255 lacing values and up to 65025 body bytes.
    private final byte[] page = new byte[65836];
    private final byte[] body = new byte[131072];
    private final byte[] lacing = new byte[255];
    private int bodyLen;
    private int segments;
    private long granule;
    private long pageGranule = -1;
    private long endGranule = -1;
    private final int preSkip;
    private boolean closed;

    public OggOpusWriter(OutputStream out, byte[] opusHead, int channels,
            int extraSkip, Metadata metadata) throws IOException {
        this.out = out;
        // The stream serial number is derived from System.nanoTime().
        this.serial = (int) (System.nanoTime() ^ 0x5EED5EEDL);

        byte[] head = opusHead != null && opusHead.length >= 19 ? opusHead.clone()
                : defaultHead(channels);
        // Any extra skip is added to the header's own pre-skip and capped at 16 bits. The combined
        // value is written back into the copied header, so the caller's array is left unchanged.
        int skip = ((head[10] & 0xff) | ((head[11] & 0xff) << 8)) + Math.max(0, extraSkip);
        skip = Math.min(0xFFFF, skip);
        head[10] = (byte) skip;        // u16 LE pre-skip
        head[11] = (byte) (skip >> 8);
        preSkip = skip;

        // The header goes alone on the first page, flagged 0x02 (beginning of stream), with
        // granule 0.
        writePage(head, 0, head.length, 0x02, 0);

        ByteSink tags = new ByteSink(128);
        byte[] vendor = "Velocity Prime".getBytes(StandardCharsets.UTF_8);
        tags.ascii("OpusTags").le32(vendor.length).bytes(vendor);
        List<String> c = new ArrayList<>();
        Metadata m = metadata == null ? Metadata.NONE : metadata;
        if (m.title() != null) c.add("TITLE=" + m.title());
        if (m.artist() != null) c.add("ARTIST=" + m.artist());
        if (m.date() != null) c.add("DATE=" + m.date());
        if (m.comment() != null) c.add("COMMENT=" + m.comment());
        tags.le32(c.size());
        for (String s : c) {
            byte[] v = s.getBytes(StandardCharsets.UTF_8);
            tags.le32(v.length).bytes(v);
        }
        // OpusTags can exceed a page; write it across continued pages.
        byte[] t = tags.toByteArray();
        writeLong(t, 0);
        // Audio granules count from 0 after the header pages.
        granule = 0;
    }

    private static byte[] defaultHead(int channels) {
        ByteSink s = new ByteSink(19);
        s.ascii("OpusHead").u8(1).u8(channels).le16(312).le32(48000).le16(0).u8(0);
        return s.toByteArray();
    }

    /**
     * Samples in one Opus packet at 48 kHz, read from the TOC byte.
     */
    public static int samples(byte[] p, int off, int len) {
        if (len < 1) return 0;
        int toc = p[off] & 0xFF;
        int config = toc >> 3;
        int frame; // samples per frame at 48 kHz
        if (config < 12) frame = new int[]{480, 960, 1920, 2880}[config & 3]; // SILK
        else if (config < 16) frame = (config & 1) == 0 ? 480 : 960;          // hybrid
        else frame = new int[]{120, 240, 480, 960}[config & 3];               // CELT
        int count = switch (toc & 3) {
            case 0 -> 1;
            case 1, 2 -> 2;
            default -> len < 2 ? 0 : (p[off + 1] & 0x3F);
        };
        return frame * count;
    }

    /** Caps the final granule position at the given sample count, pre-skip added. */
    public void setEndSamples(long samples) { this.endGranule = samples + preSkip; }

    /** Writes a packet and trims discardNs of trailing audio off the end granule. */
    public void write(byte[] data, int off, int len, long discardNs) throws IOException {
        write(data, off, len);
        if (discardNs > 0) {
            // Converts nanoseconds to 48 kHz samples and keeps the earliest end found. For
            // example, 6,500,000 ns trims 312 samples from the granule after this packet.
            long end = granule - discardNs * 48_000 / 1_000_000_000L;
            if (endGranule < 0 || end < endGranule) endGranule = end;
        }
    }

    public void write(byte[] data, int off, int len) throws IOException {
        if (len > 65025) throw new IOException("Opus packet too big for one Ogg page");
        // A packet always ends with a lacing value below 255, so 510 bytes needs 255, 255 and 0,
        // which is three segments.
        int needSegs = len / 255 + 1;
        if (segments + needSegs > 255 || bodyLen + len > 65025
                || (pageGranule >= 0 && granule - pageGranule >= 48_000)) {
            // The pending page is sealed before this packet if the packet would overflow its 255
            // segments or 65025 bytes, or if the page already spans 48000 samples.
            flush(0);
        }
        granule += samples(data, off, len);
        System.arraycopy(data, off, body, bodyLen, len);
        bodyLen += len;
        int left = len;
        while (left >= 255) { lacing[segments++] = (byte) 255; left -= 255; }
        lacing[segments++] = (byte) left;
        // pageGranule records the granule after the page's first packet, which gives the
        // one-second test its starting point.
        if (pageGranule < 0) pageGranule = granule;
    }

    /** Payload that may exceed a page: split across pages, each after the
     *  first flagged continued, only the last one carrying a granule. */
    private void writeLong(byte[] data, int flags) throws IOException {
        int off = 0, len = data.length;
        do {
            int chunk = Math.min(len - off, 65025);
            // Only the final chunk gets a terminating lacing value. Earlier chunks are 65025 bytes
            // of 255-valued lacing, so the packet runs on into the next page.
            int segs = chunk / 255 + (off + chunk == len ? 1 : 0);
            System.arraycopy(data, off, body, 0, chunk);
            bodyLen = chunk;
            segments = 0;
            int left = chunk;
            while (left >= 255 && segments < 255) { lacing[segments++] = (byte) 255; left -= 255; }
            if (segments < segs) lacing[segments++] = (byte) left;
            // -1 marks a page on which no packet ends; only the last page carries granule 0.
            long g = off + chunk == len ? 0 /* this header packet has no audio */ : -1;
            writePageRaw(off == 0 ? flags : flags | 0x01, g);
            off += chunk;
        } while (off < len);
        bodyLen = 0;
        segments = 0;
    }

    public void finish() throws IOException {
        if (closed) return;
        closed = true;
        flush(0x04); // EOS
        out.flush();
        out.close();
    }

    private void flush(int flags) throws IOException {
        // An empty page is skipped unless it is the end-of-stream page, which is written even with
        // no packets.
        if (segments == 0 && (flags & 0x04) == 0) return;
        long g = granule;
        // The end-of-stream granule is lowered to endGranule, which tells players to drop trailing
        // samples; it is never raised.
        if ((flags & 0x04) != 0 && endGranule >= 0 && endGranule < g) g = endGranule;
        writePageRaw(flags, g);
        bodyLen = 0;
        segments = 0;
        pageGranule = -1;
    }

    private void writePage(byte[] data, int off, int len, int flags, long g)
            throws IOException {
        System.arraycopy(data, off, body, 0, len);
        bodyLen = len;
        segments = 0;
        int left = len;
        while (left >= 255) { lacing[segments++] = (byte) 255; left -= 255; }
        lacing[segments++] = (byte) left;
        writePageRaw(flags, g);
        bodyLen = 0;
        segments = 0;
    }

    private void writePageRaw(int flags, long g) throws IOException {
        int p = 0;
        page[p++] = 'O'; page[p++] = 'g'; page[p++] = 'g'; page[p++] = 'S';
        page[p++] = 0; // version
        page[p++] = (byte) flags;
        // Granule, serial and sequence are little-endian; the sequence number rises by one per
        // page across all page kinds.
        for (int i = 0; i < 8; i++) page[p++] = (byte) (g >>> (8 * i));
        for (int i = 0; i < 4; i++) page[p++] = (byte) (serial >>> (8 * i));
        int seq = sequence++;
        for (int i = 0; i < 4; i++) page[p++] = (byte) (seq >>> (8 * i));
        int crcAt = p;
        p += 4;
        page[p++] = (byte) segments;
        System.arraycopy(lacing, 0, page, p, segments); p += segments;
        System.arraycopy(body, 0, page, p, bodyLen); p += bodyLen;

        // The CRC is taken over the whole page with its own field zeroed, then stored
        // little-endian.
        for (int i = 0; i < 4; i++) page[crcAt + i] = 0;
        int crc = 0;
        for (int i = 0; i < p; i++) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ page[i]) & 0xFF];
        for (int i = 0; i < 4; i++) page[crcAt + i] = (byte) (crc >>> (8 * i));
        out.write(page, 0, p);
    }

    @Override
    public void close() throws IOException {
        // Closes the stream without writing an end-of-stream page; after finish() it does nothing.
        if (!closed) { closed = true; out.close(); }
    }
}
