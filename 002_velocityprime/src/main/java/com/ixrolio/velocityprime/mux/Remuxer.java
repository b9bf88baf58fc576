/*
 * Copies compressed packets from one or more demuxers into a single output container without
 * decoding, trimming them to a time range. run picks at most one video and one audio track across
 * all inputs and checks that their codecs fit the format. It then seeks indexed inputs near the
 * clip start and merges packets from every source in decode-time order. Until each kept track has
 * found its first packet in range, packets are buffered, so the Writer built by open can set its
 * time shift from the recorded start times; after that, packets stream straight through. Output
 * goes to a sibling .tmp file, which is deleted on failure and moved over the destination only
 * once the writer finishes.
 */
package com.ixrolio.velocityprime.mux;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 Stream-copy remuxer: demuxed packets go straight into a muxer with no
 decoding. Clip is time-based: video starts at the first keyframe of the kept
 range, audio at the first packet that reaches the start (less a small preroll).
 Writes to a temp file, moved into place on success.
*/
public final class Remuxer {

	private Remuxer(){}

	/** Outputs this engine can write by copying streams. */
	public static final Set<String> FORMATS =
			Set.of("mp4","mov","m4a","mkv","webm","opus","ogg","aac");

	/**
	 * Describes one remux. The compact constructor copies the input list, lowercases the format
	 * and replaces null metadata, cancel check and progress callback with no-op defaults, so run
	 * never null-checks them.
	 */
	public record Job(List<Demuxer> inputs, Path output, String format, Metadata metadata,
					  boolean video, boolean audio, double clipStart, double clipEnd,
					  BooleanSupplier cancelled, LongConsumer progressMs){
		public Job{
			inputs=List.copyOf(inputs); format=format.toLowerCase(Locale.ROOT);
			if(metadata==null) metadata=Metadata.NONE;
			if(cancelled==null) cancelled=()->false; if(progressMs==null) progressMs=ms->{};
		}
	}

	/**
	 * Per-input read cursor. next is a reused packet buffer and has marks it as holding an
	 * unconsumed packet of a kept track. done marks the demuxer exhausted, and seeked records that
	 * reading began at an index segment rather than the stream start.
	 */
	private static final class Source{
		final Demuxer demuxer; final Packet next=new Packet(); boolean has; boolean done; boolean seeked;
		Source(Demuxer d){demuxer=d;}
	}

	/**
	 * Adapter over each muxer. begin may be called more than once, and every implementation acts
	 * only on its first call or ignores it entirely.
	 */
	private interface Writer{
		void begin(double clipStart, double[] firstKept, double videoStart, double clipEnd, List<Track> tracks)throws IOException;
		void write(int track, Packet p)throws IOException; void finish()throws IOException; void close()throws IOException;
	}

	/**
	 * Throws UNSUPPORTED on the first codec the format cannot hold; an unknown format rejects any
	 * codec, and an empty list passes.
	 */
	public static void checkCompatible(String format, List<Codec> codecs){
		for(Codec c:codecs){
			boolean ok=switch(format){
				case "mp4","mov" -> c==Codec.H264||c==Codec.VP9||c==Codec.AV1||c==Codec.AAC||c==Codec.OPUS;
				case "mkv" -> c==Codec.H264||c==Codec.VP9||c==Codec.AV1||c==Codec.AAC||c==Codec.OPUS;
				case "webm" -> c==Codec.VP9||c==Codec.AV1||c==Codec.OPUS;
				case "opus","ogg" -> c==Codec.OPUS;
				case "aac" -> c==Codec.AAC;
				case "m4a" -> c==Codec.AAC||c==Codec.OPUS;
				default -> false;
			};
			if(!ok)throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
					"A ."+format+" file can't hold "+c+" without re-encoding");
		}
	}

	public static void run(Job job)throws IOException{
		List<Source> sources=new ArrayList<>();
		List<Track> outTracks=new ArrayList<>();
		int[][] map=new int[job.inputs().size()][]; // [input][trackId] -> output index or -1
		// audio-only outputs drop video
		boolean audioFormat=job.format().equals("opus")||job.format().equals("ogg")||
				job.format().equals("aac")||job.format().equals("m4a");
		// Output indexes are assigned in input order: the first wanted video and the first wanted
		// audio track found win, and later tracks of the same kind stay -1 in the map, so their
		// packets are skipped.
		for(int i=0;i<job.inputs().size();i++){
			Demuxer d=job.inputs().get(i); sources.add(new Source(d));
			List<Track> ts=d.tracks();
			int maxId=0; for(Track t:ts)maxId=Math.max(maxId,t.id());
			// The row is sized by the largest track id so ids index it directly; reads check the
			// id against its length first.
			map[i]=new int[maxId+1]; java.util.Arrays.fill(map[i],-1);
			for(Track t:ts){
				// Non-video tracks fall under the audio flag, and audio-only formats drop video
				// even when job.video() is set.
				boolean want=t.isVideo()?(job.video()&&!audioFormat):job.audio();
				if(!want) continue;
				if(t.isVideo()&&outTracks.stream().anyMatch(Track::isVideo))continue;
				if(t.isAudio()&&outTracks.stream().anyMatch(Track::isAudio))continue;
				map[i][t.id()]=outTracks.size(); outTracks.add(t);
			}
		}
		if(outTracks.isEmpty()) throw new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,"Nothing to write: no matching tracks");
		checkCompatible(job.format(), outTracks.stream().map(Track::codec).toList());

		// Negative starts clamp to 0; clipStart 10 with clipEnd 5 gives clipEnd = MAX_VALUE, so
		// the copy runs to the end of the input.
		double clipStart=Math.max(0,job.clipStart());
		double clipEnd=job.clipEnd()>clipStart?job.clipEnd():Double.MAX_VALUE;
		// Only inputs with a non-empty SeekIndex jump to the segment containing clipStart; the
		// rest read from the beginning and rely on the packet filtering below.
		if(clipStart>0) for(Source s:sources){
			SeekIndex idx=s.demuxer.index();
			if(idx!=null&&idx.size()>0){ s.demuxer.seekToSegment(idx.offset(idx.segmentAt(clipStart))); s.seeked=true; }
		}

		// For out.mp4 the temp is out.mp4.tmp in the same directory.
		Path tmp=job.output().resolveSibling(job.output().getFileName()+".tmp");
		Writer w=open(job.format(), tmp, outTracks, job.metadata());
		boolean ok=false;
		try{
			double[] firstKept=new double[outTracks.size()]; java.util.Arrays.fill(firstKept, Double.NaN);
			boolean[] started=new boolean[outTracks.size()]; boolean[] ended=new boolean[outTracks.size()];
			double videoStart=Double.NaN; long lastReport=0;
			// Packets are held until every track has recorded where its stream
			// really starts in the kept range; the writer's time shift depends on
			// those offsets and would land wrong if fixed on whichever packet led.
			List<Packet> held=new ArrayList<>(); List<Integer> heldTrack=new ArrayList<>();
			// With no clip start there is nothing to wait for, so packets go straight to the
			// writer.
			boolean ready=clipStart<=0;
			while(true){
				if(job.cancelled().getAsBoolean()) throw new VelocityException(VelocityException.Reason.CANCELLED,"Cancelled");
				// Merge step: each source is topped up to one mapped packet, packets of unmapped
				// tracks are read and dropped, and the packet with the smallest DTS in seconds
				// wins; the loop ends when every source is done.
				Source pick=null; double best=Double.MAX_VALUE;
				for(int i=0;i<sources.size();i++){
					Source s=sources.get(i);
					while(!s.done&&!s.has){
						if(!s.demuxer.read(s.next)){s.done=true;break;}
						if(s.next.track<map[i].length&&map[i][s.next.track]>=0) s.has=true;
					}
					if(s.has){
						Track t=outTracks.get(map[i][s.next.track]);
						double time=(double)s.next.dts/t.timescale();
						if(time<best){best=time;pick=s;}
					}
				}
				if(pick==null) break;
				// Clearing has lets the next pass read this source again.
				int si=sources.indexOf(pick); Packet p=pick.next; pick.has=false;
				int out=map[si][p.track]; Track t=outTracks.get(out);
				if(ended[out]) continue;
				double pts=(double)p.pts/t.timescale(), end=pts+(double)p.duration/t.timescale();
				// A packet counts as past the end only when both its PTS and DTS are at or beyond
				// clipEnd, so one with PTS past the end but DTS before it is still written; once
				// every track has ended the loop stops early.
				if(pts>=clipEnd && (double)p.dts/t.timescale()>=clipEnd){ended[out]=true; boolean all=true; for(boolean e:ended)all&=e; if(all)break; continue;}
				if(!started[out]){
					// Video starts on the first keyframe seen, even one before clipStart, and
					// non-key packets before it are dropped.
					if(t.isVideo()){ if(!p.key) continue; started[out]=true; videoStart=pts; }
					else{ // lossy audio: keep the packet if it spans the start
						// Audio starts at the first packet whose end reaches clipStart minus the
						// preroll: with Opus and clipStart 10 the limit is 9.92, so a packet
						// ending at 9.93 is kept and one ending at 9.91 is skipped.
						double preroll=t.codec()==Codec.OPUS?0.08:0.03;
						if(end<clipStart-preroll) continue;
						started[out]=true;
					}
					firstKept[out]=pts;
				}else if(!ready&&t.isVideo()&&p.key&&!pick.seeked&&pts<=clipStart){
					// Read from the start without an index: a later keyframe still at or before
					// clipStart replaces the one the video started on, with the packets held since.
					for(int k=held.size()-1;k>=0;k--) if(heldTrack.get(k)==out){ held.remove(k); heldTrack.remove(k); }
					videoStart=pts; firstKept[out]=pts;
				}
				if(!ready){
					// Stop waiting once more than 4096 packets are held, so a
					// track that never starts can't pull the whole range into memory.
					held.add(p.copy()); heldTrack.add(out);
					boolean all=true; for(boolean st:started)all&=st;
					// An unindexed video alone waits until it reaches clipStart, so its last
					// keyframe before clipStart is known.
					if(all&&(pick.seeked||pts>=clipStart||!t.isVideo()) || held.size()>4096){
						// begin gets firstKept and videoStart only now, once every track's first
						// kept time is fixed.
						ready=true; w.begin(clipStart,firstKept,videoStart,clipEnd,outTracks);
						for(int k=0;k<held.size();k++){ w.write(heldTrack.get(k),held.get(k)); }
						held.clear(); heldTrack.clear();
					}
					continue;
				}
				// lastReport is 0 only before the first direct write; a begin already made by the
				// flush is ignored by the writer.
				if(lastReport==0) w.begin(clipStart,firstKept,videoStart,clipEnd,outTracks);
				w.write(out,p);
				// Progress is the output position in ms past clipStart, reported on the first
				// direct write and then after each 500 ms advance; lastReport is kept at least 1
				// so the first-write test is not met again.
				long ms=(long)((pts-clipStart)*1000);
				if(ms-lastReport>=500||lastReport==0){lastReport=Math.max(1,ms);job.progressMs().accept(Math.max(0,ms));}
			}
			// If input ran out while still waiting, for example because a track never started, the
			// held packets are written now with the start times found so far.
			if(!held.isEmpty()){ w.begin(clipStart,firstKept,videoStart,clipEnd,outTracks);
				for(int k=0;k<held.size();k++) w.write(heldTrack.get(k),held.get(k)); }
			w.finish(); ok=true;
		}finally{
			// On any failure or cancel the writer is closed, with close errors dropped so the
			// first exception propagates, and the partial temp file is removed.
			if(!ok){ try{w.close();}catch(IOException ignore){} Files.deleteIfExists(tmp); }
		}
		Files.move(tmp, job.output(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Only one track reaches the ogg and aac writers, since audio-only formats drop video and at
	 * most one audio track is kept.
	 */
	private static Writer open(String format, Path out, List<Track> tracks, Metadata meta)throws IOException{
		return switch(format){
			case "mp4","mov","m4a" -> { String brand=format.equals("mov")?"qt  ":format.equals("m4a")?"M4A ":"isom";
				Mp4Muxer m=new Mp4Muxer(out,tracks,meta,brand);
				yield new Writer(){ boolean begun; public void begin(double cs,double[] fk,double vs,double ce,List<Track> t){
						// The MP4 writer passes clipStart as the presentation start; the per-track
						// start times are not used.
						if(begun)return; begun=true; if(cs>0) m.setPresentationStart(cs);}
					public void write(int t,Packet p)throws IOException{m.write(t,p);} public void finish()throws IOException{m.finish();} public void close()throws IOException{m.close();} }; }
			case "mkv","webm" -> { MatroskaMuxer m=new MatroskaMuxer(out,tracks,meta,format.equals("webm"));
				yield new Writer(){ boolean begun; public void begin(double cs,double[] fk,double vs,double ce,List<Track> t){
						// Matroska shifts timestamps by the earlier of clipStart and the video's
						// start keyframe, e.g. clipStart 10 and videoStart 8 give a shift of 8.
						if(begun)return; begun=true; if(cs>0) m.setTimeShift(Double.isNaN(vs)?cs:Math.min(cs,vs));}
					public void write(int t,Packet p)throws IOException{m.write(t,p);} public void finish()throws IOException{m.finish();} public void close()throws IOException{m.close();} }; }
			case "opus","ogg" -> { Track t=tracks.get(0);
				OutputStream os=new BufferedOutputStream(Files.newOutputStream(out),65536);
				yield new Writer(){ OggOpusWriter w; long shiftTicks;
					public void begin(double cs,double[] fk,double vs,double ce,List<Track> tt)throws IOException{
						if(w!=null)return;
						// The Opus writer is created lazily in begin because its constructor takes
						// the samples to trim: the gap from the first kept packet to clipStart at
						// 48 kHz, e.g. first 9.95 and clipStart 10 gives 2400.
						double first=Double.isNaN(fk[0])?cs:fk[0];
						int extra=cs>0?(int)Math.round(Math.max(0,cs-first)*48000):0;
						w=new OggOpusWriter(os,t.config(),t.channels(),extra,meta);
						// With an end limit, the samples to keep run from the later of the first
						// packet and clipStart to clipEnd; 10 to 15 gives 240000.
						if(ce<Double.MAX_VALUE) w.setEndSamples(Math.round((ce-Math.max(first,cs))*48000)); }
					public void write(int tr,Packet p)throws IOException{w.write(p.data,0,p.size,p.discardNs);}
					// If begin was never called, finish creates the writer with no trim first, so
					// there is always a writer to finish.
					public void finish()throws IOException{ if(w==null){begin(0,new double[]{0},Double.NaN,Double.MAX_VALUE,tracks);} w.finish();}
					// Before begin only the buffered stream is open, so it is closed directly.
					public void close()throws IOException{ if(w!=null)w.close(); else os.close(); } }; }
			case "aac" -> { OutputStream os=new BufferedOutputStream(Files.newOutputStream(out),65536);
				AdtsWriter adts=new AdtsWriter(os,tracks.get(0).config());
				// ADTS carries no timestamps to shift, so begin does nothing and packets are
				// copied as they arrive.
				yield new Writer(){ public void begin(double cs,double[] fk,double vs,double ce,List<Track> t){}
					public void write(int tr,Packet p)throws IOException{adts.write(p.data,0,p.size);}
					public void finish()throws IOException{adts.close();} public void close()throws IOException{adts.close();} }; }
			default -> throw new VelocityException(VelocityException.Reason.UNSUPPORTED,"Can't write ."+format+" by copying streams");
		};
	}
}
