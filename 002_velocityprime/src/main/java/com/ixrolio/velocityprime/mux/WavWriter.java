/*
 * Streams 16-bit PCM samples into a WAV file through a 64 KiB buffer. The constructor writes a
 * header with zero sizes and starts sample data at byte 44. finish flushes the buffer, rewrites
 * the header with the real data size, syncs and closes. close only closes the channel and leaves
 * the zero sizes in place.
 */
package com.ixrolio.velocityprime.mux;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Writes a standard 16-bit PCM WAV. */
public final class WavWriter implements AutoCloseable {
	private final FileChannel ch;
	private final ByteBuffer buf=ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
	private final int sampleRate; private final int channels;
	private long dataBytes; private boolean finished;

	public WavWriter(Path out, int sampleRate, int channels)throws IOException{
		this.sampleRate=sampleRate; this.channels=channels;
		ch=FileChannel.open(out, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		ch.write(header(0),0); ch.position(44);
	}
	private ByteBuffer header(long data){
		ByteBuffer h=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// Size fields are 32-bit, so both clamp to 0xFFFFFFFF; the RIFF size is the data plus the
		// 36 header bytes after that field, e.g. 1000 data bytes gives 1036.
		long riff=Math.min(0xFFFFFFFFL,data+36), dataField=Math.min(0xFFFFFFFFL,data);
		h.put((byte)'R').put((byte)'I').put((byte)'F').put((byte)'F').putInt((int)riff);
		h.put((byte)'W').put((byte)'A').put((byte)'V').put((byte)'E');
		h.put((byte)'f').put((byte)'m').put((byte)'t').put((byte)' ').putInt(16);
		h.putShort((short)1).putShort((short)channels).putInt(sampleRate)
				.putInt(sampleRate*channels*2).putShort((short)(channels*2)).putShort((short)16);
		h.put((byte)'d').put((byte)'a').put((byte)'t').put((byte)'a').putInt((int)dataField);
		h.flip(); return h;
	}
	/**
	 * Samples go into buf in little-endian order, draining to the channel whenever it fills;
	 * dataBytes counts 2 bytes for each.
	 */
	public void write(short[] pcm, int off, int len)throws IOException{
		for(int i=0;i<len;i++){
			if(!buf.hasRemaining()) drain();
			buf.putShort(pcm[off+i]);
		}
		dataBytes+=2L*len;
	}
	/**
	 * Loops because one FileChannel write may not take the whole buffer.
	 */
	private void drain()throws IOException{ buf.flip(); while(buf.hasRemaining())ch.write(buf); buf.clear(); }
	public void finish()throws IOException{ if(finished)return; finished=true; drain();
		// The header is written at absolute position 0 without moving the channel position, and a
		// second finish call returns at once.
		ByteBuffer h=header(dataBytes); long p=0; while(h.hasRemaining())p+=ch.write(h,p); ch.force(false); ch.close(); }
	public void close()throws IOException{ if(ch.isOpen())ch.close(); }
}
