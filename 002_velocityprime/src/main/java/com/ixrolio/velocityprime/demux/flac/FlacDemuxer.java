package com.ixrolio.velocityprime.demux.flac;

import com.ixrolio.velocityprime.codec.flac.FlacInfo;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Native FLAC container demuxer. Frames are one packet each, carrying their true sample timestamp via the frame/sample number in the header,
 * so frames made variable-block-size ("blocking strategy 1") by the encoder are handled. The decoder configuration is a "fLaC" stream header
 * built here from the STREAMINFO block. A seek snaps to the nearest SEEKTABLE seek point, falling back to a binary search that lands on a frame header.
 */
public final class FlacDemuxer implements Demuxer {

    /**
     * Lookup tables for the two FLAC checksums, both most-significant-bit first with a zero start:
     * CRC-8 (polynomial 0x07) over a frame header and CRC-16 (polynomial 0x8005) over a whole
     * frame.
     */
    private static final int[] CRC8 = new int[256], CRC16 = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 0x80) != 0 ? (c << 1) ^ 0x07 : c << 1;
            CRC8[i] = c & 0xff;
            c = i << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x8005 : c << 1;
            CRC16[i] = c & 0xffff;
        }
    }

    private final MediaInput in;
    private final FlacInfo info;
    private final Track track;
    private final long firstFrame, length;
    private long[] seekSamples = new long[0], seekOffsets = new long[0];
    private int blocking = -1; // 0 = fixed size (frame numbers), 1 = variable size (sample numbers), latched per stream

    // Refill window over the stream: win covers absolute offsets [winStart, winStart + winLen), a read-ahead so a packet is parsed in place instead of a stream read per byte.
    private byte[] win = new byte[65536];
    private long winStart;
    private int winLen;

    private long cur; // next frame/resync position
    private boolean eof;
    private final long[] hdr = new long[3]; // blocking strategy, frame/sample number, block size (reused scratch)

    public FlacDemuxer(MediaInput in) throws IOException {
        this.in = in;
        long off = skipId3(in);
        in.seek(off);
        // The stream marker must sit right after any ID3 tag. Metadata blocks follow it until the
        // one with its last flag set.
        if (in.u32() != 0x664C6143) throw new IOException("Not a FLAC file");
        FlacInfo si = null;
        byte[] streamInfo = null;
        boolean last = false;
        while (!last) {
            int h = in.u8();
            last = (h & 0x80) != 0;
            int type = h & 0x7f, len = in.u24();
            // STREAMINFO is only taken when it holds at least 34 bytes, and any extra bytes are
            // skipped. A later STREAMINFO replaces an earlier one.
            if (type == 0 && len >= 34) {
                streamInfo = in.readBytes(34);
                si = FlacInfo.parseBlock(streamInfo, 0);
                in.skip(len - 34);
            } else if (type == 3) { // SEEKTABLE: 18 bytes a point; ignore the 0xFFFF... placeholders
                // Any remainder of len beyond whole 18-byte points is skipped afterwards. Kept
                // offsets are relative to the first frame, so seekTo adds firstFrame to them.
                int n = len / 18, k = 0;
                long[] s = new long[n], o = new long[n];
                for (int i = 0; i < n; i++) {
                    long sample = in.u64();
                    long frameOff = in.u64();
                    in.skip(2);
                    if (sample != -1L) {
                        s[k] = sample;
                        o[k++] = frameOff;
                    }
                }
                in.skip(len - n * 18L);
                seekSamples = Arrays.copyOf(s, k);
                seekOffsets = Arrays.copyOf(o, k);
            } else in.skip(len);
        }
        // Seeking multiplies by the sample rate, so a zero rate is refused here.
        if (si == null || si.sampleRate() == 0) throw new IOException("FLAC file has no usable STREAMINFO");
        info = si;
        // Audio frames start right after the last metadata block.
        firstFrame = in.position();
        length = in.length();
        // Layout: 4 marker bytes, then a block header of 0x80 (last flag, type 0) and a 24-bit
        // length of 34 in bytes 5 to 7, then the 34 STREAMINFO bytes. 4 + 4 + 34 = 42.
        byte[] enc = new byte[42]; // "fLaC" + last metadata header + the STREAMINFO block = the decoder's configuration
        System.arraycopy(new byte[]{'f', 'L', 'a', 'C'}, 0, enc, 0, 4);
        enc[4] = (byte) 0x80;
        enc[7] = 34;
        System.arraycopy(streamInfo, 0, enc, 8, 34);
        // A total of 0 in STREAMINFO means unknown and becomes -1.
        long total = si.totalSamples() > 0 ? si.totalSamples() : -1;
        track = new Track(0, Codec.FLAC, "flac", si.sampleRate(), total, 0, 0, si.sampleRate(), si.channels(), enc, null, 0, "und");
        cur = firstFrame;
        winStart = firstFrame;
    }

    /** Skips an ID3v2 tag fronting the file. */
    static long skipId3(MediaInput in) throws IOException {
        long start = in.position();
        byte[] h = in.readBytes(10);
        if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            // Synchsafe size, 7 bits per byte. For example, bytes 00 00 02 01 give 2 << 7 | 1 =
            // 257, so the audio starts 10 + 257 bytes in, plus 10 more when the footer flag 0x10
            // is set.
            long size = ((h[6] & 0x7fL) << 21) | ((h[7] & 0x7fL) << 14) | ((h[8] & 0x7fL) << 7) | (h[9] & 0x7fL);
            return start + 10 + size + ((h[5] & 0x10) != 0 ? 10 : 0);
        }
        return start;
    }

    /** The stream parameters. */
    public FlacInfo info() {
        return info;
    }

    @Override
    public List<Track> tracks() {
        return List.of(track);
    }

    /** Drops consumed bytes, keeping the read position [cur] valid. */
    private void compact() {
        int drop = (int) (cur - winStart);
        if (drop <= 0) return;
        if (drop >= winLen) {
            winStart = cur;
            winLen = 0;
            return;
        }
        System.arraycopy(win, drop, win, 0, winLen - drop);
        winLen -= drop;
        winStart = cur;
    }

    /** Reads ahead to cover at least [need] absolute bytes; false only if EOF arrives first. */
    private boolean more(long need) throws IOException {
        while (!eof && winStart + winLen < need) {
            // The window doubles when full, so a frame larger than 64 KiB still fits whole.
            if (winLen == win.length) win = Arrays.copyOf(win, win.length * 2);
            // Reads are placed absolutely, so the window stays consistent after jump() moves
            // winStart.
            in.seek(winStart + winLen);
            int r = in.read(win, winLen, win.length - winLen);
            if (r < 0) {
                eof = true;
                break;
            }
            winLen += r;
        }
        return winStart + winLen >= need;
    }

    /** Parses and CRC-8-validates a frame header at window offset [i] (≥ 6 bytes), filling {@code hdr}; no allocation. */
    private boolean header(int i) {
        int avail = winLen - i;
        if (avail < 6) return false;
        byte[] b = win;
        // The 0xFF 0xF8/0xF9 sync. Its low bit is the blocking strategy.
        if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xfe) != 0xf8) return false;
        int strat = b[i + 1] & 1;
        if (blocking >= 0 && strat != blocking) return false; // can't change mid-stream
        int bsCode = (b[i + 2] & 0xff) >>> 4, rateCode = b[i + 2] & 0xf;
        int chCode = (b[i + 3] & 0xff) >>> 4, sizeCode = (b[i + 3] >>> 1) & 0x7;
        // Reserved codes reject false syncs before the CRC is computed.
        if (bsCode == 0 || rateCode == 0xf || chCode > 10 || sizeCode == 0x3 || (b[i + 3] & 1) != 0) return false;
        // Codes 8 to 10 are stereo decorrelation modes, so they always mean 2 channels.
        int ch = chCode < 8 ? chCode + 1 : 2;
        if (ch != info.channels()) return false;
        int p = i + 4;
        int first = b[p++] & 0xff;
        int more;
        // The frame or sample number is UTF-8-style coded in 1 to 7 bytes. A lone continuation
        // byte (0x80 to 0xBF) or 0xFF is invalid.
        if (first < 0x80) more = 0;
        else if (first < 0xC0) return false;
        else if (first < 0xE0) more = 1;
        else if (first < 0xF0) more = 2;
        else if (first < 0xF8) more = 3;
        else if (first < 0xFC) more = 4;
        else if (first < 0xFE) more = 5;
        else if (first == 0xFE) more = 6;
        else return false;
        // This reserves room for the continuation bytes plus up to 2 block-size bytes and 2 rate
        // bytes.
        if (p + more + 4 > winLen) return false; // the rest of the header must be in the window
        // The lead byte keeps 6 - more payload bits. For example, more = 1 keeps 5 bits (0x1F),
        // and more = 6 keeps none.
        long num = more == 0 ? first : (first & (0x3F >> more));
        for (int k = 0; k < more; k++) {
            int c = b[p++] & 0xff;
            if ((c & 0xC0) != 0x80) return false;
            num = (num << 6) | (c & 0x3f);
        }
        int block;
        if (bsCode == 6) block = (b[p++] & 0xff) + 1;
        else if (bsCode == 7) {
            block = (((b[p++] & 0xff) << 8) | (b[p++] & 0xff)) + 1;
        } else block = bsCode == 1 ? 192 : bsCode <= 5 ? 576 << (bsCode - 2) : 256 << (bsCode - 8);
        // Rate codes 12 to 14 append the rate inline. It is only skipped here.
        if (rateCode == 12) p++;
        else if (rateCode == 13 || rateCode == 14) p += 2;
        if (p >= winLen) return false;
        int crc = 0;
        for (int k = i; k < p; k++) crc = CRC8[crc ^ (b[k] & 0xff)];
        if (crc != (b[p] & 0xff)) return false;
        hdr[0] = strat;
        hdr[1] = num;
        hdr[2] = block;
        return true;
    }

    private long sampleOf(long strat, long num) {
        // Fixed blocking numbers frames, so sample = frame number × maxBlock. For example, frame
        // 10 with a max block of 4096 starts at sample 40960.
        return strat == 0 ? num * info.maxBlock() : num;
    }

    @Override
    public boolean read(Packet p) throws IOException {
        compact();
        // 32 bytes cover the longest possible frame header.
        more(cur + 32);
        if (winLen == 0) return false;
        if (!header(0)) {
            if (!resync()) return false;
            compact();
            more(cur + 32);
        }
        // The strategy latches on the first accepted frame, and header() then rejects the other
        // strategy.
        if (blocking < 0) blocking = (int) hdr[0];
        long pts = sampleOf(hdr[0], hdr[1]), dur = hdr[2];
        // Searching starts at least 10 bytes in, so a header cannot match inside the frame's own
        // header. crc runs over bytes [0, i).
        int minFrame = Math.max(10, info.minFrame()), crc = 0, i = 0, end = -1;
        for (; ; ) {
            // Stay 32 bytes ahead of i so header(i) sees a complete header, refilling 64 KiB at a
            // time.
            if (i + 32 > winLen && !eof) {
                more(winStart + winLen + 65536);
                continue;
            }
            if (i >= winLen) break;
            // The CRC-16 over a whole frame including its footer is zero, so the next frame can only start where crc is 0.
            if (i >= minFrame && crc == 0 && (win[i] & 0xff) == 0xff && header(i)) {
                end = i;
                break;
            }
            crc = ((crc << 8) & 0xffff) ^ CRC16[((crc >>> 8) ^ win[i]) & 0xff];
            i++;
        }
        if (end < 0) end = winLen; // unterminated tail: the rest is one packet
        System.arraycopy(win, 0, p.ensure(end), 0, end);
        p.size = end;
        p.track = 0;
        p.pts = p.dts = pts;
        p.duration = dur;
        p.key = true;
        p.discardNs = 0;
        // The next read starts at the following frame's header.
        cur = winStart + end;
        return true;
    }

    /** Scans forward for the next frame sync, updating [cur] (the header is left parsed in {@code hdr}). */
    private boolean resync() throws IOException {
        compact();
        // Unlike read(), this accepts any header with a valid CRC-8, because no frame start is
        // known yet.
        for (int i = 0; ; ) {
            if (i + 32 > winLen && !eof) {
                more(winStart + winLen + 65536);
                continue;
            }
            if (i >= winLen) {
                // At stream end cur moves to the window end, so the next compact() empties the
                // window.
                cur = winStart + winLen;
                return false;
            }
            if ((win[i] & 0xff) == 0xff && header(i)) {
                cur = winStart + i;
                return true;
            }
            i++;
        }
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek()) return false;
        // Negative times clamp to 0. For example, 1.5 s at 44100 Hz is sample 66150.
        long target = Math.max(0, (long) (seconds * info.sampleRate()));
        long best = firstFrame;
        // With points in ascending order, the last point at or before the target wins. If no point
        // qualifies, the first frame is used.
        for (int i = 0; i < seekSamples.length; i++) if (seekSamples[i] <= target) best = firstFrame + seekOffsets[i];
        // Bisection is only used without a seek table and with a known length.
        if (seekSamples.length == 0 && length > 0) best = bisect(target);
        jump(best);
        return true;
    }

    /**
     * Drops the window and clears eof, so the next read refills from the new offset.
     */
    private void jump(long offset) {
        cur = offset;
        winStart = offset;
        winLen = 0;
        eof = false;
    }

    /** Without a seek table, binary-searches for the frame covering the target sample, snapping to a true frame header each probe. */
    private long bisect(long target) throws IOException {
        long lo = firstFrame, hi = length;
        // The search stops within 64 KiB and returns lo, which is always firstFrame or a validated
        // header at or before the target.
        while (hi - lo > 65536) {
            long mid = (lo + hi) >>> 1;
            jump(mid);
            // No header after mid, so the target lies below it.
            if (!resync()) {
                hi = mid;
                continue;
            }
            if (blocking < 0) blocking = (int) hdr[0];
            if (sampleOf(hdr[0], hdr[1]) <= target) lo = cur;
            else hi = mid;
        }
        return lo;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
