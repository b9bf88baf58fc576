/*
 * Builds motion-compensated prediction samples from a reference Picture into int buffers, and
 * writes such buffers to a byte plane with optional explicit weighting. luma interpolates
 * quarter-sample positions using a six-tap half-sample filter plus averaging, while chroma uses
 * bilinear eighth-sample weights. put stores one prediction and putBi combines two. luma
 * overwrites the tmp scratch array, so one instance must not be used by two threads at once.
 */
package com.ixrolio.velocityprime.codec.h264;

final class Inter {
   /**
    * Scratch space for the centre half-sample, holding (h + 5) * w values, e.g. 21 * 16 = 336 for
    * a 16x16 block; each call needs this to fit in 441.
    */
   private final int[] tmp = new int[441];
   private final int[] half = new int[441];

   private static int clip(int v) {
      return v < 0 ? 0 : (v > 255 ? 255 : v);
   }

   // Six-tap half-sample interpolation filter.
   private static int tap(int a, int b, int c, int d, int e, int f) {
      return a - 5 * b + 20 * c + 20 * d - 5 * e + f;
   }

   /**
    * fx and fy are the quarter-sample fractions (0..3) and x, y the integer position; dst receives
    * values in 0..255.
    */
   void luma(Picture ref, int x, int y, int fx, int fy, int w, int h, int[] dst, int dOff, int dStride) {
      // The clamp keeps the block, together with the 2 samples before and 3 after it that the taps
      // read, inside a fixed band around the picture edges.
      x = Math.max(-37, Math.min(ref.width + 40 - w - 4, x));
      y = Math.max(-37, Math.min(ref.height + 40 - h - 4, y));
      byte[] p = ref.y;
      int s = ref.strideY;
      int base = ref.originY + y * s + x;
      if (fx == 0 && fy == 0) {
         for(int j = 0; j < h; ++j) {
            int o = base + j * s;
            int d = dOff + j * dStride;

            for(int i = 0; i < w; ++i) {
               dst[d + i] = p[o + i] & 255;
            }
         }

      } else if (fy == 0) {
         for(int j = 0; j < h; ++j) {
            int o = base + j * s;
            int d = dOff + j * dStride;

            for(int i = 0; i < w; ++i) {
               int q = o + i;
               // b is the half-sample between q and q + 1. Quarter positions average it with the
               // nearer full sample: q for fx 1, q + 1 for fx 3.
               int b = clip(tap(p[q - 2] & 255, p[q - 1] & 255, p[q] & 255, p[q + 1] & 255, p[q + 2] & 255, p[q + 3] & 255) + 16 >> 5);
               dst[d + i] = fx == 2 ? b : b + (p[q + (fx >> 1)] & 255) + 1 >> 1;
            }
         }

      } else if (fx == 0) {
         for(int j = 0; j < h; ++j) {
            int o = base + j * s;
            int d = dOff + j * dStride;

            for(int i = 0; i < w; ++i) {
               int q = o + i;
               int hv = clip(tap(p[q - 2 * s] & 255, p[q - s] & 255, p[q] & 255, p[q + s] & 255, p[q + 2 * s] & 255, p[q + 3 * s] & 255) + 16 >> 5);
               dst[d + i] = fy == 2 ? hv : hv + (p[q + (fy >> 1) * s] & 255) + 1 >> 1;
            }
         }

      } else if (fx != 2 && fy != 2) {
         for(int j = 0; j < h; ++j) {
            int d = dOff + j * dStride;

            for(int i = 0; i < w; ++i) {
               // Both fractions are odd here: average the horizontal half-sample on row j (j + 1
               // for fy 3) with the vertical half-sample at column i (i + 1 for fx 3).
               int qb = base + (j + (fy == 3 ? 1 : 0)) * s + i;
               int b = clip(tap(p[qb - 2] & 255, p[qb - 1] & 255, p[qb] & 255, p[qb + 1] & 255, p[qb + 2] & 255, p[qb + 3] & 255) + 16 >> 5);
               int qh = base + j * s + i + (fx == 3 ? 1 : 0);
               int hv = clip(tap(p[qh - 2 * s] & 255, p[qh - s] & 255, p[qh] & 255, p[qh + s] & 255, p[qh + 2 * s] & 255, p[qh + 3 * s] & 255) + 16 >> 5);
               dst[d + i] = b + hv + 1 >> 1;
            }
         }

      } else {
         // Unrounded horizontal taps for rows -2..h+2, used for the centre half-sample.
         int tw = w;

         for(int j = -2; j < h + 3; ++j) {
            int o = base + j * s;
            int t = (j + 2) * tw;

            for(int i = 0; i < w; ++i) {
               int q = o + i;
               this.tmp[t + i] = tap(p[q - 2] & 255, p[q - 1] & 255, p[q] & 255, p[q + 1] & 255, p[q + 2] & 255, p[q + 3] & 255);
            }
         }

         if (fx == 2) {
            for(int j = 0; j < h; ++j) {
               int d = dOff + j * dStride;

               for(int i = 0; i < w; ++i) {
                  int c = (j + 2) * tw + i;
                  // Taps over unrounded horizontal sums give a 1024 scale, so the centre sample
                  // rounds with 512 and shifts by 10.
                  int jj = clip(tap(this.tmp[c - 2 * tw], this.tmp[c - tw], this.tmp[c], this.tmp[c + tw], this.tmp[c + 2 * tw], this.tmp[c + 3 * tw]) + 512 >> 10);
                  if (fy == 2) {
                     dst[d + i] = jj;
                  } else {
                     // fy 1 averages with the half-sample on row j, fy 3 with row j + 1.
                     int row = fy == 1 ? c : c + tw;
                     int b = clip(this.tmp[row] + 16 >> 5);
                     dst[d + i] = jj + b + 1 >> 1;
                  }
               }
            }

         } else {
            for(int j = 0; j < h; ++j) {
               int d = dOff + j * dStride;

               for(int i = 0; i < w; ++i) {
                  int c = (j + 2) * tw + i;
                  int jj = clip(tap(this.tmp[c - 2 * tw], this.tmp[c - tw], this.tmp[c], this.tmp[c + tw], this.tmp[c + 2 * tw], this.tmp[c + 3 * tw]) + 512 >> 10);
                  // Here fy is 2 and fx is 1 or 3, so average with the vertical half-sample at
                  // column i or i + 1.
                  int q = base + j * s + i + (fx == 3 ? 1 : 0);
                  int hv = clip(tap(p[q - 2 * s] & 255, p[q - s] & 255, p[q] & 255, p[q + s] & 255, p[q + 2 * s] & 255, p[q + 3 * s] & 255) + 16 >> 5);
                  dst[d + i] = jj + hv + 1 >> 1;
               }
            }

         }
      }
   }

   void chroma(Picture ref, byte[] plane, int x, int y, int mvx, int mvy, int w, int h, int[] dst, int dOff, int dStride) {
      // Vectors are in eighth samples, and the arithmetic shift rounds down, e.g. mvx -3 gives x -
      // 1 with fraction 5.
      x += mvx >> 3;
      y += mvy >> 3;
      int fx = mvx & 7;
      int fy = mvy & 7;
      int cw = ref.width / 2;
      int ch = ref.height / 2;
      x = Math.max(-23, Math.min(cw + 24 - w - 2, x));
      y = Math.max(-23, Math.min(ch + 24 - h - 2, y));
      int s = ref.strideC;
      int base = ref.originC + y * s + x;
      // The bilinear weights sum to 64, e.g. fx 2, fy 0 gives 48 and 16, hence the +32 >> 6
      // rounding.
      int a = (8 - fx) * (8 - fy);
      int b = fx * (8 - fy);
      int c = (8 - fx) * fy;
      int d = fx * fy;

      for(int j = 0; j < h; ++j) {
         int o = base + j * s;
         int dd = dOff + j * dStride;

         for(int i = 0; i < w; ++i) {
            int q = o + i;
            dst[dd + i] = a * (plane[q] & 255) + b * (plane[q + 1] & 255) + c * (plane[q + s] & 255) + d * (plane[q + s + 1] & 255) + 32 >> 6;
         }
      }

   }

   /**
    * logWd < 0 copies samples unweighted. Otherwise each sample becomes ((src * weight +
    * 2^(logWd-1)) >> logWd) + offset, clipped, with no rounding term when logWd is 0; e.g. 100,
    * weight 3, logWd 1, offset 2 gives 152.
    */
   static void put(int[] src, int sOff, int sStride, int w, int h, byte[] p, int off, int stride, int logWd, int weight, int offset) {
      for(int j = 0; j < h; ++j) {
         int so = sOff + j * sStride;
         int o = off + j * stride;
         int i;
         if (logWd < 0) {
            for(i = 0; i < w; ++i) {
               p[o + i] = (byte)src[so + i];
            }
         } else if (logWd >= 1) {
            int round = 1 << logWd - 1;

            for(i = 0; i < w; ++i) {
               p[o + i] = (byte)clip((src[so + i] * weight + round >> logWd) + offset);
            }
         } else {
            for(i = 0; i < w; ++i) {
               p[o + i] = (byte)clip(src[so + i] * weight + offset);
            }
         }
      }

   }

   /**
    * Without weights (logWd < 0) the two predictions are averaged, rounding up. With weights the
    * shift is logWd + 1 and the offset is the rounded mean of o0 and o1; e.g. a 100, b 120,
    * weights 1, logWd 0 gives 110 plus that offset.
    */
   static void putBi(int[] a, int[] b, int sOff, int sStride, int w, int h, byte[] p, int off, int stride, int logWd, int w0, int w1, int o0, int o1) {
      for(int j = 0; j < h; ++j) {
         int so = sOff + j * sStride;
         int o = off + j * stride;
         int i;
         int round;
         if (logWd < 0) {
            for(i = 0; i < w; ++i) {
               p[o + i] = (byte)(a[so + i] + b[so + i] + 1 >> 1);
            }
         } else {
            round = 1 << logWd;
            int off2 = o0 + o1 + 1 >> 1;

            for(i = 0; i < w; ++i) {
               p[o + i] = (byte)clip((a[so + i] * w0 + b[so + i] * w1 + round >> logWd + 1) + off2);
            }
         }
      }

   }
}
