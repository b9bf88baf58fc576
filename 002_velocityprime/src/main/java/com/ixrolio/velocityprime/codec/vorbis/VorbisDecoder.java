/*
 * Decodes Vorbis audio packets one at a time into interleaved float PCM, using the setup parsed
 * from the configuration bytes. Each packet goes through these steps in order: read the mode,
 * decode a floor-1 curve per channel, decode residue per submap, undo channel coupling, scale by
 * the floor, inverse MDCT, then window. The windowed block is overlap-added with the block kept
 * from the previous call, so packets must arrive in stream order. The first packet after
 * construction or reset only primes that state and yields no samples.
 */
package com.ixrolio.velocityprime.codec.vorbis;

import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.Mdct;

import java.util.Arrays;

/** Vorbis I decoder; produces interleaved float PCM. */
public final class VorbisDecoder implements AudioDecoder {
    private final VorbisSetup s;
    private final int channels;
    private final Mdct[] mdct = new Mdct[2];
    private final float[][] windows = new float[2][]; private final float[][] spectrum; private final float[][] floorCurve;
    private final float[][] current; private final float[][] previous;
    private int prevN; private boolean havePrev;
    /**
     * Per-instance scratch buffers: every decode call overwrites them, so one instance can decode
     * only one stream at a time.
     */
    private final boolean[] noResidue; private final boolean[] floorUnused; private final int[] floorY = new int[65], finalY = new int[65];
    private final boolean[] step2 = new boolean[65]; private final int[] lineBuf = new int[8192]; private final float[] residueTmp; private int[][] classifs;
    private final VorbisBits bits = new VorbisBits(new byte[0], 0, 0);
    /** Resets this to the start of a stream. */
    @Override public void reset(){havePrev=false;prevN=0;}

    public VorbisDecoder(byte[] config,int sampleRate,int channels){
        s=VorbisSetup.fromConfig(config);this.channels=s.channels;int n1=s.blocksize[1];
        // All per-channel buffers are sized for the long block, so short blocks use only their
        // leading part.
        spectrum=new float[this.channels][n1/2];floorCurve=new float[this.channels][n1/2];current=new float[this.channels][n1];previous=new float[this.channels][n1];noResidue=new boolean[this.channels];floorUnused=new boolean[this.channels];residueTmp=new float[n1/2*this.channels];mdct[0]=new Mdct(s.blocksize[0]/2);mdct[1]=new Mdct(s.blocksize[1]/2);
        // Only the rising half of each window (n/2 entries) is stored, using sin(π/2·sin²). The
        // falling edge is produced later by reading the same table backwards.
        for(int i=0;i<2;i++){int n=s.blocksize[i];float[]w=new float[n/2];for(int k=0;k<n/2;k++){double x=Math.sin((k+.5)/(n/2.0)*Math.PI/2);w[k]=(float)Math.sin(Math.PI/2*x*x);}windows[i]=w;} }
    @Override public int sampleRate(){return s.sampleRate;} @Override public int channels(){return channels;} @Override public int maxFrames(){return s.blocksize[1];}

    @Override public int decode(byte[] data,int off,int len,float[]out){
        // A set first bit marks a non-audio packet, which yields zero samples. Any mode index
        // outside the setup's mode table is rejected.
        if(len == 0) return 0; VorbisBits r=bits;r.reset(data,off,len);if(r.bit())return 0;int mode=r.read(s.modeBits());if(mode>=s.modeBlockFlag.length)throw new IllegalStateException("Bad Vorbis mode number");
        // Only long blocks carry the previous/next window flags. Short blocks keep both flags
        // true, so their left and right halves use the full block size.
        int blockSize = s.modeBlockFlag[mode] ? 1 : 0; int n=s.blocksize[blockSize];boolean prevLong=true,nextLong=true;if(blockSize == 1){prevLong=r.bit();nextLong=r.bit();}VorbisSetup.Mapping m=s.mappings[s.modeMapping[mode]];int half=n/2;

        // A channel whose floor reports unused gets no floor curve and, for now, no residue.
        for(int c = 0;c<channels;c++){Arrays.fill(spectrum[c],0,half,0f);int floor=m.submapFloor[m.mux[c]];boolean used=floor1(r,s.floors[floor],floorCurve[c],half);floorUnused[c] = !used;noResidue[c] = !used;}
        // If either member of a coupled pair has data, both must get residue, because decoupling
        // mixes the two.
        for(int i = 0;i<m.magnitude.length;i++)if(!noResidue[m.magnitude[i]]||!noResidue[m.angle[i]]){noResidue[m.magnitude[i]]=false;noResidue[m.angle[i]]=false;} // couple zero rules
        for(int sub = 0;sub<m.submaps;sub++){int count = 0; int[] chans = new int[channels];for(int c = 0;c<channels;c++)if(m.mux[c]==sub)chans[count++]=c;residue(r,s.residues[m.submapResidue[sub]],chans,count,half);}
        // Undoes square polar coupling in reverse step order. For M=3, A=1 the angle becomes 2 and
        // the magnitude stays 3. For M=3, A=-1 the angle becomes 3 and the magnitude 2.
        for(int i = m.magnitude.length - 1;i>=0;i--){float[]mag=spectrum[m.magnitude[i]],ang=spectrum[m.angle[i]];for(int j = 0;j<half;j++){float M=mag[j],A=ang[j];if(M > 0){if(A > 0)ang[j]=M-A;else{ang[j]=M;mag[j]=M+A;}}else if(A > 0)ang[j]=M+A;else{ang[j]=M;mag[j]=M-A;}}}

        // When a long block borders a short one, that side uses the short window, centred at n/4
        // or 3n/4. For example, n=2048 with a short previous block of 256 gives
        // leftStart=512-64=448.
        int leftN=blockSize==1&&!prevLong?s.blocksize[0]:n, rightN=blockSize==1&&!nextLong?s.blocksize[0]:n, leftStart=n/4-leftN/4,rightStart=n*3/4-rightN/4;float[]lw=windows[leftN==s.blocksize[0]?0:1],rw=windows[rightN==s.blocksize[0]?0:1];
        // Samples before the left slope and after the right slope are zeroed. The right slope
        // reads the stored half-window reversed.
        for(int c = 0;c<channels;c++){float[]spec=spectrum[c],cur=current[c];if(floorUnused[c])Arrays.fill(cur,0,n,0f);else{float[]fc=floorCurve[c];for(int j = 0;j<half;j++)spec[j]*=fc[j];imdct(blockSize,spec,cur);for(int i = 0;i<leftStart;i++)cur[i]=0;for(int i = 0;i<leftN / 2;i++)cur[leftStart+i]*=lw[i];for(int i = 0;i<rightN / 2;i++)cur[rightStart+i]*=rw[rightN/2-1-i];for(int i = rightStart+rightN / 2;i<n;i++)cur[i]=0;}}

        // The output is the second half of the previous block plus the aligned part of the current
        // one: pn/4+n/4 frames. With pn=2048 and n=256, that is 576 frames at shift -448. Indices
        // outside either block add nothing. Output slot c takes decoded channel ORDER[c], or
        // channel c itself when there are more than eight channels.
        int produced=0;if(havePrev){int pn=prevN;produced=pn/4+n/4;int shift=n/4-pn/4;int[]order=channels<=8?ORDER[channels-1]:null;for(int c = 0;c<channels;c++){int src=order!=null?order[c]:c;float[]prev=previous[src],cur=current[src];for(int k = 0;k<produced;k++){int pi=pn/2+k,ci=k+shift;float v=(pi<pn?prev[pi]:0)+(ci>=0&&ci<n?cur[ci]:0);out[k*channels+c]=v;}}}
        for(int c = 0;c<channels;c++)System.arraycopy(current[c],0,previous[c],0,n);prevN=n;havePrev=true;return produced;
    }

    private void imdct(int i, float[] spec, float[] cur) { mdct[i].inverse(spec, 0, cur, 0, 1.0); }

    /**
     * One row per channel count from 1 to 8, mapping each output slot to a decoded channel index.
     */
    public static final int[][] ORDER = {{0}, {0, 1}, {0, 2, 1}, {0, 1, 2, 3}, {0, 2, 1, 3, 4}, {0, 2, 1, 5, 3, 4}, {0, 2, 1, 6, 5, 3, 4}, {0, 2, 1, 7, 5, 6, 3, 4}};
    private static final int[] FLOOR1_RANGE={256,128,86,64};

    // ---- Floor type 1 ----
    private boolean floor1(VorbisBits r, VorbisSetup.Floor1 f, float[]curve, int half){
        // The range is chosen by multiplier-1. The first two points are read raw, each using
        // Codebook.ilog(range-1) bits.
        if(!r.bit())return false;int range=FLOOR1_RANGE[f.multiplier-1],ybits=Codebook.ilog(range-1);int[]y=floorY;y[0]=r.read(ybits);y[1]=r.read(ybits);int offset=2;
        // One master-book value packs a subclass for every dimension, cbits per dimension, with
        // the low bits used first. A negative subclass book gives 0. A failed decode or end of
        // packet marks the channel unused.
        for(int i = 0;i<f.partitionClass.length;i++){int cls=f.partitionClass[i],cdim=f.classDimensions[cls],cbits=f.classSubclasses[cls],csub=(1<<cbits)-1,cval=0;if(cbits>0){cval=s.books[f.classMasterbook[cls]].decode(r);if(cval<0)return false;}for(int j = 0;j<cdim;j++){int book=f.subclassBooks[cls][cval&csub];cval>>>=cbits;if(book >= 0){int v=s.books[book].decode(r);if(v<0)return false;y[offset+j]=v;}else y[offset+j]=0;}offset+=cdim;}if(r.eop)return false;
        int[]fy=finalY;boolean[]st=step2;st[0]=true;st[1]=true;fy[0]=y[0];fy[1]=y[1];
        // Each point is decoded relative to a prediction from its low and high neighbours. With
        // range 256 and prediction 100, val 5 gives 97, val 6 gives 103, and val 250 (at least
        // room 200) gives 250. A zero leaves the prediction in place and does not anchor the line.
        for(int i = 2;i<f.values;i++){int lo=f.low[i],hi=f.high[i],predicted=renderPoint(f.x[lo],fy[lo],f.x[hi],fy[hi],f.x[i]),val=y[i],highroom=range-predicted,lowroom=predicted,room=Math.min(highroom,lowroom)*2;if(val != 0){st[lo]=true;st[hi]=true;st[i]=true;if(val >= room)fy[i]=highroom>lowroom?val-lowroom+predicted:predicted-val+highroom-1;else fy[i]=(val&1)!=0?predicted-(val+1)/2:predicted+val/2;}else{st[i]=false;fy[i]=predicted;}}
        // Draws segments between anchored points in x order, scaled by the multiplier. The last
        // value is then extended flat to half.
        int[]line=lineBuf;int hx=0,hy=0,lx=0,ly=fy[f.sorted[0]]*f.multiplier;for(int k = 1;k<f.values;k++){int i=f.sorted[k];if(st[i]){hy=fy[i]*f.multiplier;hx=f.x[i];renderLine(lx,ly,hx,hy,line,half);lx=hx;ly=hy;}}if(hx < half)renderLine(hx,hy,half,hy,line,half);
        // Clamps each value to 0..255 before looking it up in INVERSE_DB.
        for(int j = 0;j<half;j++)curve[j]=VorbisTables.INVERSE_DB[Math.max(0,Math.min(255,line[j]))];return true;
    }
    /**
     * Integer division truncates, so the offset rounds toward y0. For example, (0,10)-(8,2) at x=3
     * gives 10-24/8=7.
     */
    private static int renderPoint(int x0,int y0,int x1,int y1,int x){int dy=y1-y0,adx=x1-x0;int err=Math.abs(dy)*(x-x0),off=err/adx;return dy<0?y0-off:y0+off;}
    /**
     * Writes x0 up to, but not including, min(x1, limit). The base is the whole-number slope, and
     * ady keeps the remainder, which steps y by one extra whenever the error reaches adx.
     */
    private static void renderLine(int x0,int y0,int x1,int y1,int[]v,int limit){int dy=y1-y0,adx=x1-x0;if(adx<=0)return;int ady=Math.abs(dy),base=dy/adx,sy=dy<0?base-1:base+1;int x=x0,y=y0,err=0;ady-=Math.abs(base)*adx;if(x<limit)v[x]=y;int end=Math.min(x1,limit);for(x=x0+1;x<end;x++){err+=ady;if(err>=adx){err-=adx;y+=sy;}else y+=base;v[x]=y;}}

    // ---- Residue ----
    private void residue(VorbisBits r, VorbisSetup.Residue res, int[] chans, int count, int half) {
        if (res.type == 2) {
            // Type 2 interleaves all channels of the submap into one vector of half*count, decoded
            // as format 1. Element i*count+k belongs to channel k. The group is skipped only when
            // no channel needs residue.
            boolean any=false;for(int i=0;i<count;i++)if(!noResidue[chans[i]])any=true;if(!any)return;int total=half*count;Arrays.fill(residueTmp,0,total,0f);float[][] one={residueTmp};decodePartitions(r,res,one,new boolean[]{false},1,total,1);for(int k = 0;k<count;k++){float[]dst=spectrum[chans[k]];for(int i = 0;i<half;i++)dst[i]+=residueTmp[i*count+k];}return;
        }
        float[][] vecs=new float[count][];boolean[] skip = new boolean[count];for(int i = 0;i<count;i++){vecs[i]=spectrum[chans[i]];skip[i]=noResidue[chans[i]];}
        decodePartitions(r,res,vecs,skip,count,half,res.type);
    }
    private void decodePartitions(VorbisBits r, VorbisSetup.Residue res, float[][] v, boolean[] skip, int count, int size, int format) {
        // For example, begin 0, end 1024 and partition size 32 give 32 partitions; an empty range
        // reads nothing.
        Codebook cb=s.books[res.classbook];int perWord=cb.dimensions,begin=Math.min(res.begin,size),end=Math.min(res.end,size),psize=res.partitionSize,partitions=(end-begin)/psize;if(partitions<=0)return;
        // The extra perWord columns absorb the classifications a final codeword writes past the
        // last partition.
        if(classifs==null||classifs.length<count||classifs[0].length<partitions+perWord){classifs=new int[Math.max(count,channels)][partitions+perWord];}
        // Classifications are read only in pass 0, each codeword giving perWord
        // base-classifications digits, most significant first. For example, classifications 4 and
        // perWord 2 turn 9 into 2,1. A failed decode silently ends residue for this packet.
        for(int pass = 0;pass<8;pass++){int pc=0;while(pc<partitions){if(pass == 0){for(int j = 0;j<count;j++)if(!skip[j]){int temp=cb.decode(r);if(temp<0)return;for(int i=perWord-1;i>=0;i--){classifs[j][i+pc]=temp%res.classifications;temp/=res.classifications; } } }for(int i = 0;i<perWord&&pc<partitions;i++,pc++)for(int j = 0;j<count;j++)if(!skip[j]){int book=res.books[classifs[j][pc]][pass];if(book<0)continue;Codebook vb=s.books[book];if(vb.vectors==null)continue;int offset=begin+pc*psize;if(!partition(r,vb,v[j],offset,psize,format))return;}}}
    }
    private static boolean partition(VorbisBits r, Codebook vb, float[] v, int offset, int psize, int format) {
        int dims=vb.dimensions;float[]vec=vb.vectors;
        // Format 0 spreads each vector across the partition with stride psize/dims. With psize 8
        // and dims 2, entry i=1 adds to positions 1 and 5. The other format adds values
        // consecutively.
        if(format == 0){int step=psize/dims;for(int i = 0;i<step;i++){int e=vb.decode(r);if(e<0)return false;int base=e*dims;for(int j = 0;j<dims;j++)v[offset+i+j*step]+=vec[base+j];}}
        else for(int i = 0;i<psize;){int e=vb.decode(r);if(e<0)return false;int base=e*dims;for(int j = 0;j<dims&&i<psize;j++,i++)v[offset+i]+=vec[base+j];}
        return true;
    }
}
