/*
 * Demuxes ADTS-framed AAC into one AAC track. The constructor skips a leading ID3 tag, parses the
 * first frame header to build the track and its two-byte decoder config, and, when the input
 * length is known, walks every header to record frame offsets. read() strips each frame's header
 * and emits one packet per call from the shared cursor cur, stamping time by frame count at 1024
 * samples per frame. seekTo() sets cur and frame from the offset index.
 */
package com.ixrolio.velocityprime.demux.mp3;

import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.MediaInput;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Demuxer for .aac files (ADTS-framed AAC). */
public final class AdtsDemuxer implements Demuxer {

  /**
   * Indexed by the 4-bit sampling-frequency field; parse rejects indices 13 and up.
   */
  public static final int[] RATES =
      {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

  /** Parsed ADTS frame header. */
  public record Header(int profile, int rateIndex, int channels, int frameBytes, int headerBytes) {
    public static Header parse(byte[] d, int o, int avail) {
      // Mask 0xF6 keeps the low sync nibble and both layer bits, so only sync 0xFFF with layer 0
      // passes.
      if (avail < 7 || (d[o] & 0xFF) != 0xFF || (d[o + 1] & 0xF6) != 0xF0) return null;
      boolean crc = (d[o + 1] & 1) == 0; // protection_absent == 0 -> CRC present
      int profile = (d[o + 2] & 0xFF) >>> 6;
      int ri = ((d[o + 2] & 0xFF) >>> 2) & 0xF;
      int ch = ((d[o + 2] & 1) << 2) | ((d[o + 3] & 0xFF) >>> 6);
      // The 13-bit frame length counts the header too, so the payload is this minus the header
      // size.
      int len = ((d[o + 3] & 3) << 11) | ((d[o + 4] & 0xFF) << 3) | ((d[o + 5] & 0xFF) >>> 5);
      int hl = crc ? 9 : 7;
      // A length shorter than the header would give a negative payload in read().
      if (ri >= RATES.length || len < hl) return null;
      return new Header(profile, ri, ch, len, hl);
    }
  }

  private final MediaInput in;
  private final Track track;
  private final long start;
  private long cur;
  private long frame;
  private final byte[] head = new byte[9];
  private long[] index;
  private int indexed;

  public AdtsDemuxer(MediaInput input) throws IOException {
    this.in = input;
    long pos = input.position();
    byte[] id = new byte[10];
    input.seek(pos);
    if (read(id, 10) == 10 && id[0] == 'I' && id[1] == 'D' && id[2] == '3') {
      // The ID3 size is four 7-bit syncsafe bytes, added to the 10-byte tag header.
      pos += 10 + (((id[6] & 0x7F) << 21) | ((id[7] & 0x7F) << 14)
          | ((id[8] & 0x7F) << 7) | (id[9] & 0x7F));
    }
    input.seek(pos);
    int read = read(head, 9);
    Header h = Header.parse(head, 0, read);
    if (h == null) throw new IOException("Not an ADTS AAC stream");
    start = pos;
    // The ADTS profile is the object type minus one, so profile 1 gives type 2.
    int audioObjectType = h.profile() + 1;
    // Channel config 0 is taken as stereo and 7 as eight channels.
    int channels = h.channels() == 0 ? 2 : (h.channels() == 7 ? 8 : h.channels());
    // The config packs 5 bits of object type, 4 of rate index and 4 of channel config. For
    // example, type 2, index 4 and 2 channels give 0x12, 0x10.
    byte[] asc = new byte[] {
        (byte) ((audioObjectType << 3) | (h.rateIndex() >>> 1)),
        (byte) (((h.rateIndex() & 1) << 7) | (h.channels() << 3)),
    };
    int rate = RATES[h.rateIndex()];
    long duration = -1;
    if (input.length() > 0) { // indexing needs a known length
      buildIndex();
      duration = indexed * 1024L;
    }
    this.track = new Track(0, Codec.AAC, "adts", rate, duration, 0, 0,
        rate, channels, asc, null, 0, "und");
    this.cur = start;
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

  /** Builds the frame-offset index so seeking works on file-backed inputs. */
  private void buildIndex() throws IOException {
    long[] list = new long[4096];
    int count = 0;
    long pos = start;
    long len = in.length();
    // The walk stops at the first header that fails to parse, which leaves later frames out of the
    // index and the duration.
    while (pos + 7 <= len) {
      in.seek(pos);
      int got = read(head, 9);
      Header h = Header.parse(head, 0, got);
      if (h == null) break;
      if (count == list.length) list = Arrays.copyOf(list, count * 2);
      list[count++] = pos;
      pos += h.frameBytes();
    }
    index = list;
    indexed = count;
  }

  @Override public List<Track> tracks() {
    return List.of(track);
  }

  @Override public boolean read(Packet p) throws IOException {
    in.seek(cur);
    int got = read(head, 9);
    Header h = Header.parse(head, 0, got);
    if (h == null) return false; // end or garbage
    int payload = h.frameBytes() - h.headerBytes();
    // The payload is 0 when the frame is only a header, so at least one byte is requested.
    byte[] buf = p.ensure(Math.max(1, payload));
    in.seek(cur + h.headerBytes());
    // A truncated final frame ends the stream.
    if (read(buf, payload) < payload) return false;
    p.size = payload;
    p.track = 0;
    p.pts = frame * 1024L;
    p.dts = p.pts;
    p.duration = 1024;
    p.key = true;
    p.discardNs = 0;
    cur += h.frameBytes();
    frame++;
    return true;
  }

  @Override public boolean seekTo(double seconds) throws IOException {
    if (!in.canSeek() || index == null || indexed == 0) return false; // needs a seekable input + built index
    // Backs off one frame. For example, 2 s at 44100 Hz gives 86 frames, less one, so index 85.
    long target = Math.max(0, (long) (seconds * track.sampleRate() / 1024) - 1);
    target = Math.min(target, indexed - 1);
    cur = index[(int) target];
    frame = target;
    return true;
  }

  @Override public void close() throws IOException {
    in.close();
  }
}
