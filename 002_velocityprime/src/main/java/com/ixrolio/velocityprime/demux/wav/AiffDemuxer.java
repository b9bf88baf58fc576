/*
 * Parses an AIFF or AIFF-C header once in the constructor and then serves the audio as raw PCM
 * packets of one track. The constructor walks the chunks, keeping the COMM fields and the SSND
 * bounds, and picks a PcmFormat from the compression code. It then clips the data range to the
 * file length and the frame count and leaves the input at the first sample. read() and seekTo()
 * share the frame counter, and each keeps the input position in step with it.
 */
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
 * AIFF / AIFF-C demuxer for big-endian IFF streams.
 *
 * Hunts the FORM tree for the {@code COMM} chunk (layout, sampling rate as an
 * 80-bit float) and the {@code SSND} chunk (its leading offset/blocksize fields
 * precede the audio), then streams it like the WAV demuxer. AIFF is big-endian
 * so its PCM maps straight onto {@link PcmFormat}; AIFF-C adds a four-letter
 * compression code — raw, 'sowt', float and the two G.711 companders are
 * supported, any other code is reported plainly rather than decoded as noise.
 */
public final class AiffDemuxer implements Demuxer {

    /**
     * Upper bound on frames per packet; for stereo 16-bit audio that is 4096 * 4 = 16384 bytes.
     */
    private static final int PACKET_FRAMES = 4096;

    private final MediaInput in;
    private final Track track;
    private final int frameBytes;
    private final long dataStart;
    private final long dataEnd;
    private long frame;

    public AiffDemuxer(MediaInput in) throws IOException {
        this.in = in;
        if (in.u32() != 0x464F524DL) throw new IOException("Not an AIFF file"); // 'FORM'
        in.skip(4);
        long form = in.u32();
        boolean aifc = form == 0x41494643L;          // 'AIFC'
        if (form != 0x41494646L && !aifc) throw new IOException("IFF file is not AIFF");

        int channels = 0;
        long frames = -1;
        int bits = 0;
        double rate = 0;
        // Plain AIFF has no compression field, so the default is big-endian integer PCM.
        long compression = 0x4E4F4E45L;              // 'NONE'
        long start = -1, size = -1;
        while (in.hasMore()) {
            long id = in.u32();
            long len = in.u32();
            long body = in.position();
            if (id == 0x434F4D4DL) {                 // 'COMM'
                channels = in.u16();
                frames = in.u32();
                bits = in.u16();
                rate = extended(in.readBytes(10));
                // An AIFF-C COMM body is 22 bytes or more: 2 + 4 + 2 + 10 for the common fields
                // plus 4 for the compression code.
                if (aifc && len >= 22) compression = in.u32();
            } else if (id == 0x53534E44L) {          // 'SSND'
                long offset = in.u32();
                in.skip(4);                          // blocksize
                // The SSND body starts with offset and blocksize (8 bytes), then offset bytes
                // before the audio; len 1008 with offset 0 gives 1000 audio bytes.
                start = body + 8 + offset;
                size = len - 8 - offset;
                // Stops early only once COMM has been read; otherwise the walk goes on to find it.
                if (frames >= 0) break;              // COMM seen too — done
            }
            long next = body + len + (len & 1);      // chunks are word-padded
            // A zero-length chunk would make next equal body, so the walk stops there instead of
            // looping.
            if (next <= body) break;
            in.seek(next);
        }
        // rate stays 0 when no COMM chunk was found, so this test also catches a missing COMM.
        if (channels <= 0 || rate <= 0 || start < 0)
            throw new IOException("AIFF file has no COMM or SSND chunk");

        if ((compression == 0x4E4F4E45L || compression == 0x736F7774L) && (bits < 1 || bits > 32))
            throw new IOException("AIFF sample size of " + bits + " bits isn't supported");
        // Rounds the sample size up to whole bytes: 12 bits become 16, 24 stay 24.
        int container = (bits + 7) / 8 * 8;
        // The cast keeps the low 32 bits, which hold the whole four-letter code.
        PcmFormat pcm = switch ((int) compression) {
            case 0x4E4F4E45              -> new PcmFormat(PcmFormat.Encoding.INT, container, true, true); // 'NONE'
            case 0x736F7774              -> new PcmFormat(PcmFormat.Encoding.INT, container, false, true); // 'sowt' (little-endian)
            case 0x666C3332, 0x464C3332  -> new PcmFormat(PcmFormat.Encoding.FLOAT, 32, true, true);       // 'fl32'/'FL32'
            case 0x666C3634, 0x464C3634  -> new PcmFormat(PcmFormat.Encoding.FLOAT, 64, true, true);       // 'fl64'/'FL64'
            case 0x756C6177, 0x554C4157  -> new PcmFormat(PcmFormat.Encoding.MULAW, 8, true, true);        // 'ulaw'/'ULAW'
            case 0x616C6177, 0x414C4157  -> new PcmFormat(PcmFormat.Encoding.ALAW, 8, true, true);         // 'alaw'/'ALAW'
            default -> throw new IOException("AIFF-C compression '" + fourcc(compression) + "' isn't supported");
        };
        this.frameBytes = pcm.bytesPerSample() * channels;
        long length = in.length();
        if (length > 0 && start + size > length) size = length - start;
        // The COMM frame count limits the data; 1000 stereo 16-bit frames allow 4000 bytes.
        if (frames >= 0) size = Math.min(size, frames * frameBytes);
        this.dataStart = start;
        this.dataEnd = start + size;
        // The rounded rate also serves as the time base, so timestamps and duration count frames.
        int r = (int) Math.round(rate);
        this.track = new Track(0, Codec.PCM, aifc ? "aifc" : "aiff", r,
                size / frameBytes, 0, 0, r, channels, pcm.toConfig(), null, 0, "und");
        in.seek(dataStart);
    }

    /** Decodes an 80-bit IEEE 754 extended float — AIFF's odd sampling-rate field. */
    static double extended(byte[] b) {
        // The 15-bit exponent is biased by 16383 and the 64-bit mantissa carries an explicit
        // integer bit; 44100 is stored as exponent 0x400E with mantissa 0xAC44000000000000.
        int exp = ((b[0] & 0x7F) << 8) | (b[1] & 0xFF);
        long mant = 0;
        for (int i = 2; i < 10; i++) mant = (mant << 8) | (b[i] & 0xFF);
        if (exp == 0 && mant == 0) return 0;
        // The unsigned shift drops 11 low bits to fit a double's 53-bit precision; for 44100 it
        // gives 0xAC44 * 2^37 * 2^-37.
        double v = (mant >>> 11) * Math.pow(2, exp - 16383 - 52);
        return (b[0] & 0x80) != 0 ? -v : v;
    }

    private static String fourcc(long v) {
        return new String(new char[] {
                (char) ((v >>> 24) & 0xFF), (char) ((v >>> 16) & 0xFF),
                (char) ((v >>> 8) & 0xFF), (char) (v & 0xFF) });
    }

    @Override public List<Track> tracks() { return List.of(track); }

    @Override
    public boolean read(Packet p) throws IOException {
        long pos = dataStart + frame * frameBytes;
        // Counts only whole frames left; 10000 remaining bytes at 4 bytes per frame give 2500.
        int frames = (int) Math.min(PACKET_FRAMES, (dataEnd - pos) / frameBytes);
        if (frames <= 0) return false;

        int want = frames * frameBytes;
        byte[] d = p.ensure(want);
        int got = 0;
        // A single read may return fewer bytes than asked, so the loop runs until the buffer is
        // full or the input ends.
        while (got < want) {
            int r = in.read(d, got, want - got);
            if (r < 0) break;
            got += r;
        }
        // A trailing partial frame is not counted.
        frames = got / frameBytes;
        if (frames == 0) return false;

        p.track = 0;
        p.pts = p.dts = frame;
        p.duration = frames;
        p.key = true;
        p.discardNs = 0;
        p.size = frames * frameBytes;
        frame += frames;
        return true;
    }

    @Override
    public boolean seekTo(double seconds) throws IOException {
        if (!in.canSeek()) return false;
        // Clamps to the range from 0 to the duration; 2.5 s at 44100 Hz gives frame 110250.
        frame = Math.min(Math.max(0, (long) (seconds * track.sampleRate())), track.durationTicks());
        in.seek(dataStart + frame * frameBytes);
        return true;
    }

    @Override public void close() throws IOException { in.close(); }
}
