package com.ixrolio.velocityprime.demux.mp3;

import com.ixrolio.velocityprime.codec.mp3.Mp3Header;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Demuxer for .mp3 files, including VBR seeking through a generated frame index.
 */
public final class Mp3Demuxer implements Demuxer {

  /** Decoder delay in samples, added to the encoder's start padding for gapless trimming. */
  private static final int DECODER_DELAY = 529;
  /** Window for scanning forward when realigning on a frame sync. */
  private static final int MAX_SYNC_SCAN = 256 * 1024;
  /** Frames to back off before a seek target so the decoder has warmed up by then. */
  private static final int PREROLL_FRAMES = 12;

  private final MediaInput in;
  private final Track track;
  private final Mp3Header first;
  private final long audioStart;
  private final long audioEnd; // Long.MAX_VALUE when unknown; else file length
  private final int spf;
  private final long frames; // audio frames from Xing/VBRI, -1 if none

  private final long startSkip; // encoder delay + decoder delay in samples; 0 without an encoder tag
  private final long endSample; // drop samples at/after this (padding past the end); Long.MAX if unknown

  private final byte[] head = new byte[4];
  private long cur;
  private long frameIndex;
  private long[] frameOffsets;
  private int frameCount;

  public Mp3Demuxer(MediaInput input) throws IOException {
    this.in = input;

    // Skip any ID3v2 tags
    long start = input.position();
    // Loops so stacked ID3v2 tags are all skipped. The size is syncsafe with 7 bits per byte, e.g.
    // 00 00 02 01 gives 257. The 10-byte header is added, plus a 10-byte footer when flag 0x10 is
    // set.
    while (true) {
      byte[] id = new byte[10];
      input.seek(start);
      if (read(id, 10) < 10 || id[0] != 'I' || id[1] != 'D' || id[2] != '3') break;
      int size = ((id[6] & 0x7F) << 21) | ((id[7] & 0x7F) << 14)
          | ((id[8] & 0x7F) << 7) | (id[9] & 0x7F);
      boolean footer = (id[5] & 0x10) != 0;
      start += 10 + size + (footer ? 10 : 0);
    }

    long length = input.length();

    // Locate the first frame and lock in the stream parameters
    long firstAt = findFrame(start, start + MAX_SYNC_SCAN);
    if (firstAt < 0) throw new IOException("No MPEG audio frames found");
    // findFrame leaves the input positioned elsewhere, so seek back before reading the header.
    input.seek(firstAt);
    read(head, 4);
    Mp3Header h = Mp3Header.parse(head, 0);
    this.first = h;
    this.spf = h.samplesPerFrame();

    // Read the first frame to look for Xing / LAME gapless info
    byte[] frame = new byte[Math.max(h.frameBytes(), 4)];
    input.seek(firstAt);
    int got = read(frame, frame.length);

    long xingFrames = -1;
    long xingBytes = -1;
    boolean sideInfoFrame = false; // first frame carries side info + Xing instead of data
    boolean gapless = false;
    int encDelay = 0;
    int encPadding = 0;

    // MPEG-1 side info is 17 bytes for mono and 32 otherwise. The lsf versions use 9 and 17. A
    // Xing or Info tag follows the 4-byte header and that side info.
    int sideInfo = h.lsf()
        ? (h.channels() == 1 ? 9 : 17)
        : (h.channels() == 1 ? 17 : 32);
    int xing = 4 + sideInfo;
    if (h.layer() == 3 && got >= xing + 8
        && (tag(frame, xing, "Xing") || tag(frame, xing, "Info"))) {
      sideInfoFrame = true;
      int flags = be32(frame, xing + 4);
      int o = xing + 8;
      // Flag bits 1, 2, 4 and 8 mark frame count, byte count, 100-byte TOC and quality, in that
      // order. Each field that is present moves the offset on.
      if ((flags & 1) != 0 && o + 4 <= got) { xingFrames = be32(frame, o) & 0xFFFFFFFFL; o += 4; }
      if ((flags & 2) != 0 && o + 4 <= got) { xingBytes = be32(frame, o) & 0xFFFFFFFFL; o += 4; }
      if ((flags & 4) != 0 && o + 100 <= got) o += 100; // TOC
      if ((flags & 8) != 0) o += 4;                     // quality
      if (o + 24 <= got && (tag(frame, o, "LAME") || tag(frame, o, "Lavf") || tag(frame, o, "Lavc"))) {
        // LAME tag extension: encoder delay / padding sits 21 bytes past the tag start
        int k = o + 21;
        int dd = ((frame[k] & 0xFF) << 16) | ((frame[k + 1] & 0xFF) << 8) | (frame[k + 2] & 0xFF);
        // 24 bits split into two 12-bit values, e.g. bytes 24 01 2C give a delay of 576 and a
        // padding of 300.
        encDelay = dd >>> 12; // 12 bits
        encPadding = dd & 0xFFF;        // 12 bits
        gapless = true;
      }
    } else if (got >= 4 + 32 + 18 && tag(frame, 4 + 32, "VBRI")) { // VBRI sits at a fixed offset
      sideInfoFrame = true;
      int o = 4 + 32 + 4; // version, delay, quality, then stream bytes + frame count
      if (((frame[o] & 0xFF) << 8 | (frame[o + 1] & 0xFF)) == 1) { // VBRI v1
        // These offsets skip the 2-byte version, delay and quality fields.
        xingBytes = be32(frame, o + 6) & 0xFFFFFFFFL;
        xingFrames = be32(frame, o + 10) & 0xFFFFFFFFL;
      }
    }

    // A frame holding a Xing, Info or VBRI tag carries no audio and is never emitted.
    this.audioStart = sideInfoFrame ? firstAt + h.frameBytes() : firstAt;
    this.audioEnd = length > 0 ? length : Long.MAX_VALUE;
    // A frame count of zero is treated as absent.
    this.frames = xingFrames > 0 ? xingFrames : -1;

    // Gapless trim window in sample domain; only when an encoder tag was found
    this.startSkip = gapless ? DECODER_DELAY + encDelay : 0;
    // With 1000 frames of 1152 samples and padding 300, endSample is 1,152,000 + 529 - 300 =
    // 1,152,229. With delay 576, startSkip is 1105.
    this.endSample = gapless && frames > 0
        ? frames * spf + DECODER_DELAY - encPadding : Long.MAX_VALUE;

    // Estimate duration: exact from the frame count, else from file size (needs a known length)
    long duration;
    // Same example: 1,152,000 - 876 = 1,151,124 samples. Without a count, 1,000,000 audio bytes at
    // 128000 bit/s and 44100 Hz estimate 62.5 s, or 2,756,250 samples.
    if (frames > 0) duration = frames * spf - (gapless ? encDelay + encPadding : 0);
    else if (length > 0 && h.bitrate() > 0)
      duration = (long) ((length - audioStart) * 8.0 / h.bitrate() * h.sampleRate());
    else duration = -1;

    Codec codec = h.layer() == 3 ? Codec.MP3 : Codec.OTHER_AUDIO;
    this.track = new Track(0, codec, "mp" + h.layer(), h.sampleRate(), duration, 0, 0,
        h.sampleRate(), h.channels(), new byte[0], null, 0, "und");
    this.cur = audioStart;
  }

  private static boolean tag(byte[] b, int o, String t) {
    if (o + 4 > b.length) return false;
    for (int i = 0; i < 4; i++) if (b[o + i] != t.charAt(i)) return false;
    return true;
  }

  private static int be32(byte[] b, int o) {
    return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8)
        | (b[o + 3] & 0xFF);
  }

  private int read(byte[] b, int len) throws IOException {
    int got = 0;
    while (got < len) {
      int n = in.read(b, got, len - got);
      if (n < 0) break;
      got += n;
    }
    return got;
  }

  private Mp3Header headerAt(long at) throws IOException {
    in.seek(at);
    if (read(head, 4) < 4) return null;
    return Mp3Header.parse(head, 0);
  }

  /**
   * Scans [from,to) for the next frame header that chains with a compatible successor,
   * or whose frame reaches the end of the input.
   */
  private long findFrame(long from, long to) throws IOException {
    byte[] buf = new byte[8192];
    // A candidate is accepted only if a compatible header follows it or its frame reaches the
    // input end. This rejects stray sync-like bytes inside audio data.
    for (long base = from; base < to;) {
      in.seek(base);
      int got = read(buf, buf.length);
      if (got < 4) return -1;
      for (int i = 0; i + 4 <= got; i++) {
        if ((buf[i] & 0xFF) != 0xFF || (buf[i + 1] & 0xE0) != 0xE0) continue;
        Mp3Header h = Mp3Header.parse(buf, i);
        if (h == null) continue;
        long at = base + i;
        Mp3Header next = headerAt(at + h.frameBytes());
        long len = in.length();
        if ((next != null && h.compatible(next))
            || (len > 0 && at + h.frameBytes() >= len)) return at;
      }
      // Step back 3 bytes so a header split across two chunks is still found.
      base += got - 3;
    }
    return -1;
  }

  @Override public List<Track> tracks() {
    return List.of(track);
  }

  @Override public boolean read(Packet p) throws IOException {
    while (cur < audioEnd) {
      Mp3Header h = headerAt(cur);
      if (h == null || !h.compatible(first)) {
        // Any header that does not match the first frame triggers a resync, so stray bytes between
        // frames are skipped.
        long next = findFrame(cur + 1, cur + MAX_SYNC_SCAN); // realign on resync
        if (next < 0) return false;
        cur = next;
        continue;
      }
      long sample = frameIndex * (long) spf;
      if (sample >= endSample) return false; // past the encoder padding: end of audible audio
      byte[] data = p.ensure(h.frameBytes());
      in.seek(cur);
      int got = read(data, h.frameBytes());
      // A truncated last frame is still returned if its header was read. Its size is the bytes
      // actually read.
      if (got < 4) return false;
      p.size = got;
      p.track = 0;
      // Timestamps come from the frame count, not the byte offset, so a resync that skips bytes
      // does not shift them.
      p.pts = sample - startSkip; // negative during the gapless leader
      p.dts = p.pts;
      p.duration = spf;
      p.key = true;
      // Drop whatever of this frame falls past the trailing trim
      long over = sample + spf - endSample;
      // Trimmed samples are converted to nanoseconds, e.g. 441 samples at 44100 Hz is 10,000,000
      // ns.
      p.discardNs = over > 0 ? over * 1_000_000_000L / first.sampleRate() : 0;
      cur += h.frameBytes();
      frameIndex++;
      return true;
    }
    return false;
  }

  @Override public boolean seekTo(double seconds) throws IOException {
    if (!in.canSeek()) return false;
    // Roll back past the decoder's warm-up frames so it has converged by the target,
    // and aim past the gapless leader so it lands on audible audio rather than being
    // trimmed away entirely.
    double t = Math.max(0,
        seconds + (double) startSkip / first.sampleRate()
            - (double) PREROLL_FRAMES * spf / first.sampleRate());
    // At 10 s and 44100 Hz, with 1152-sample frames and startSkip 1105, t is about 9.71 s and this
    // gives frame 371.
    long index = (long) (t * first.sampleRate() / spf);
    // Sized inputs seek through an exact frame index, which is built once and then reused.
    if (in.length() > 0) {
      buildIndex();
      if (frameCount == 0) return false;
      index = Math.min(index, frameCount - 1);
      cur = frameOffsets[(int) index];
      frameIndex = index;
      return true;
    }
    // Unsized input: estimate a byte offset, then resync on the next frame header
    long offset = audioStart + (long) (t * first.bitrate() / 8.0);
    long found = findFrame(offset, offset + MAX_SYNC_SCAN);
    if (found < 0) return false;
    cur = found;
    // The frame number is derived from where the scan landed, so timestamps follow the real
    // position.
    frameIndex = Math.round((found - audioStart) * 8.0 / first.bitrate() * first.sampleRate() / spf);
    return true;
  }

  private void buildIndex() throws IOException {
    if (frameOffsets != null) return;
    long[] offsets = new long[1024];
    int count = 0;
    long pos = audioStart;
    long len = in.length();
    while (pos + 4 <= len) {
      Mp3Header h = headerAt(pos);
      // Only frames compatible with the first header are indexed, matching what read emits.
      if (h == null || !h.compatible(first)) {
        long next = findFrame(pos + 1, Math.min(len, pos + MAX_SYNC_SCAN));
        if (next < 0) break;
        pos = next;
        continue;
      }
      if (count == offsets.length) offsets = Arrays.copyOf(offsets, count * 2);
      offsets[count++] = pos;
      pos += h.frameBytes();
    }
    frameOffsets = offsets;
    frameCount = count;
  }

  @Override public void close() throws IOException {
    in.close();
  }
}
