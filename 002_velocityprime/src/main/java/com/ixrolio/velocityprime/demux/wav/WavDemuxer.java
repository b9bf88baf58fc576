package com.ixrolio.velocityprime.demux.wav;

import com.ixrolio.velocityprime.codec.pcm.PcmFormat;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.util.List;

/**
 * WAV demuxer — little-endian RIFF, the simplest container here; {@link MediaInput}
 * seeks the data directly.
 *
 * Walks the RIFF chunk list for {@code fmt } (format tag, channels, rate, bits)
 * and {@code data} (offset, length); everything after passes through untouched.
 * PCM, IEEE float and the two G.711 companders (tags 1, 3, 6, 7, plus
 * WAVE_FORMAT_EXTENSIBLE) are supported; other formats (MP3-in-WAV, IMA ADPCM, …)
 * are rejected plainly. RF64 and BW64 files are accepted (their data size lives
 * in the {@code ds64} chunk).
 */
public final class WavDemuxer implements Demuxer {

    private static final int PACKET_FRAMES = 4096;

    private final MediaInput in;
    private final Track track;
    private final int blockAlign;     // on-disk bytes per frame (bit-packed formats have padding)
    private final int frameBytes;     // PCM bytes per frame — always the packet layout
    private final long dataStart;
    private final long dataEnd;
    private long frame;               // next frame index

    public WavDemuxer(MediaInput in) throws IOException {
        this.in = in;
        int riff = (int) in.u32();
        boolean rf64 = riff == 0x52463634 || riff == 0x42573634; // 'RF64' / 'BW64'
        if (riff != 0x52494646 && !rf64) throw new IOException("Not a WAV file"); // 'RIFF'
        in.skip(4);
        if (in.u32() != 0x57415645L) throw new IOException("RIFF file is not WAVE"); // 'WAVE'

        long ds64Data = -1;
        int fmtTag = -1, channels = 0, rate = 0, align = 0, bits = 0;
        long start = -1, size = -1;
        while (in.hasMore()) {
            long id = in.u32();
            long len = le32(in);
            long body = in.position();
            if (id == 0x64617461L) {                        // 'data'
                start = body;
                // RF64 marks the 32-bit length as 0xFFFFFFFF and takes the real size from ds64,
                // which must come before data. If it didn't, the size is -1 and the check below
                // replaces it with the rest of the file.
                size = rf64 && len == 0xFFFFFFFFL ? ds64Data : len;
                break;
            } else if (id == 0x64733634L) {                 // 'ds64' (RF64): real 64-bit data size
                // ds64 starts with the 8-byte RIFF size, and the data size follows.
                in.skip(8);
                ds64Data = le64(in);
            } else if (id == 0x666D7420L) {                 // 'fmt '
                fmtTag = le16(in);
                channels = le16(in);
                rate = (int) le32(in);
                in.skip(4);                                 // byte rate
                align = le16(in);
                // A fmt body under 16 bytes has no bits field, so 8 is assumed.
                bits = len >= 16 ? le16(in) : 8;
                if (fmtTag == 0xFFFE && len >= 40) {        // WAVE_FORMAT_EXTENSIBLE
                    // This skips cbSize (2), valid bits (2) and the channel mask (4). The
                    // SubFormat GUID follows, and its first two little-endian bytes hold the real
                    // tag.
                    in.skip(8);                             // cbSize + valid bits + layout mask
                    fmtTag = le16(in);                      // first two GUID bytes = real tag
                }
            }
            in.seek(body + len + (len & 1));                // chunks are word-padded
        }
        if (fmtTag < 0 || start < 0) throw new IOException("WAV file has no fmt or data chunk");
        if (channels <= 0 || rate <= 0) throw new IOException("WAV file has a broken fmt chunk");

        PcmFormat pcm = switch (fmtTag) {
            // Bit-packed PCM (e.g. 24 valid bits in a 4-byte block) is read at its full
            // container width, the samples sitting MSB-aligned in it.
            case 0x0001 -> new PcmFormat(PcmFormat.Encoding.INT, containerBits(align, channels, bits), false, false);
            case 0x0003 -> {
                if (bits != 32 && bits != 64)
                    throw new IOException("WAV float sample size of " + bits + " bits isn't supported");
                yield new PcmFormat(PcmFormat.Encoding.FLOAT, bits, false, false);
            }
            case 0x0006 -> new PcmFormat(PcmFormat.Encoding.ALAW, 8, false, false);
            case 0x0007 -> new PcmFormat(PcmFormat.Encoding.MULAW, 8, false, false);
            default -> throw new IOException("WAV format tag 0x" + Integer.toHexString(fmtTag)
                    + " isn't supported");
        };
        this.frameBytes = pcm.bytesPerSample() * channels;
        // Align 0 falls back to the PCM frame size. It is never smaller than that size, so the
        // compaction in read only ever shrinks.
        this.blockAlign = align > 0 ? Math.max(align, frameBytes) : frameBytes;

        long length = in.length();
        // A size of zero, the all-ones placeholder, or a size past end of file means the data runs
        // to the end. With an unknown length it stays open-ended, and Long.MAX_VALUE - start keeps
        // dataEnd from overflowing.
        if (size <= 0 || size == 0xFFFFFFFFL || (length > 0 && start + size > length))
            size = length > 0 ? length - start : Long.MAX_VALUE - start;
        this.dataStart = start;
        this.dataEnd = start + size;
        // -1 marks an unknown duration, and seekTo then skips its upper clamp.
        long frames = size == Long.MAX_VALUE - start ? -1 : size / blockAlign;

        this.track = new Track(0, Codec.PCM, "wav", rate, frames, 0, 0,
                rate, channels, pcm.toConfig(), null, 0, "und");
        in.seek(dataStart);
    }

    @Override public List<Track> tracks() { return List.of(track); }

    @Override
    public boolean read(Packet p) throws IOException {
        long pos = dataStart + frame * blockAlign;
        long left = (dataEnd - pos) / blockAlign;
        int frames = (int) Math.min(PACKET_FRAMES, left);
        if (frames <= 0) return false;

        int want = frames * blockAlign;
        byte[] d = p.ensure(want);
        int got = 0;
        while (got < want) {                                // fill the packet unless the input ends
            int r = in.read(d, got, want - got);
            if (r < 0) break;
            got += r;
        }
        frames = got / blockAlign;
        if (frames == 0) return false;
        if (blockAlign != frameBytes)                       // compact bit-packing padding away, in place
            for (int i = 1; i < frames; i++) System.arraycopy(d, i * blockAlign, d, i * frameBytes, frameBytes);

        p.track = 0;
        p.pts = p.dts = frame;
        p.duration = frames;
        p.key = true;
        p.discardNs = 0;
        p.size = frames * frameBytes;
        frame += frames;
        return true;
    }

    /**
     * The container width comes from block align when it divides evenly into 1-4 bytes per sample.
     * Align 6 with 2 channels gives 24 bits.
     */
    private static int containerBits(int align, int channels, int bits) {
        if (align > 0 && align % channels == 0) {
            int c = align / channels;
            if (c >= 1 && c <= 4) return c * 8;
        }
        // Otherwise bits round up to whole bytes, at most 32, so 20 bits give 24.
        return Math.min(32, (bits + 7) / 8 * 8);
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek()) return false;
        long f = Math.max(0, (long) (seconds * track.sampleRate()));
        if (track.durationTicks() >= 0) f = Math.min(f, track.durationTicks());
        frame = f;
        in.seek(dataStart + f * blockAlign);
        return true;
    }

    @Override public void close() throws IOException { in.close(); }

    /**
     * MediaInput.u32 is big-endian (it matches 'RIFF' as 0x52494646), so little-endian fields are
     * assembled byte by byte.
     */
    static int le16(MediaInput in) throws IOException { int a = in.u8(); return a | (in.u8() << 8); }
    static long le32(MediaInput in) throws IOException { long a = le16(in); return a | ((long) le16(in) << 16); }
    static long le64(MediaInput in) throws IOException { long a = le32(in); return a | (le32(in) << 32); }

    /** Sanity cap on a packet, for callers sizing buffers. */
    public static int maxFrames() { return Math.min(PACKET_FRAMES, 8192); }
}
