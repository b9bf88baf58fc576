/*
 * Applies the in-loop deblocking filter to decoded pictures, one macroblock at a time in raster
 * order over a range of macroblock rows. For each macroblock it first fills bs with a boundary
 * strength for every 4-sample segment of the left, top and inner edges, using intra status,
 * nonzero coefficients, reference ids and motion vectors. It then filters luma vertical edges
 * before horizontal ones, and finally both chroma planes with the same strengths. Samples are
 * changed in place, so a macroblock's left and top edges see samples its neighbours have already
 * filtered, and the raster order matters. The bs array is reused by every call, so one instance
 * serves one thread at a time.
 */
package com.ixrolio.velocityprime.codec.h264;

final class Deblock {
   /**
    * Per-slice settings: disable 1 skips the slice's macroblocks, and disable 2 filters only the
    * edges shared with the same slice. alpha and beta are offsets added to the averaged QP before
    * the table lookups.
    */
   static final class Params {
      int disable;
      int alpha;
      int beta;
      int chromaOffset;
      int chromaOffset2;
   }

   // Boundary strengths per direction (0 = vertical edges, 1 = horizontal edges), edge and segment.
   private final int[][][] bs = new int[2][4][4];

   void picture(Picture p, MbInfo info, Deblock.Params[] slices) {
      this.rows(p, info, slices, 0, info.mbH);
   }

   /**
    * Covers macroblocks fromRow*mbW up to but not including toRow*mbW. A negative slice index
    * marks a macroblock with no slice; it is skipped, and its neighbours also leave the shared
    * edge alone because macroblock checks slice >= 0 for left and top.
    */
   void rows(Picture p, MbInfo info, Deblock.Params[] slices, int fromRow, int toRow) {
      for(int mb = fromRow * info.mbW; mb < toRow * info.mbW; ++mb) {
         int s = info.slice[mb];
         if (s >= 0) {
            Deblock.Params prm = slices[s];
            if (prm.disable != 1) {
               this.macroblock(p, info, mb, prm, slices);
            }
         }
      }

   }

   /**
    * Tells whether 4x4 luma block r (raster index row*4+col) has coefficients; nnz holds 24
    * entries per macroblock, the first 16 for luma. With the 8x8 transform, r & 10 keeps the high
    * bit of the row and of the column, which gives the top-left block of the 8x8 quadrant, and all
    * four of its blocks are checked; e.g. r = 7 gives 2, checking 2, 3, 6 and 7.
    */
   private static boolean nonzero(MbInfo info, int mb, int r) {
      if (info.t8[mb]) {
         int r0 = r & 10;
         return info.nnz[mb * 24 + r0] != 0 || info.nnz[mb * 24 + r0 + 1] != 0 || info.nnz[mb * 24 + r0 + 4] != 0 || info.nnz[mb * 24 + r0 + 5] != 0;
      } else {
         return info.nnz[mb * 24 + r] != 0;
      }
   }

   /**
    * Strength between block rP of mbP and block rQ of mbQ: 4 if either side is intra on a
    * macroblock edge, 3 if either side is intra on an inner edge, 2 if either block has
    * coefficients, otherwise 1 or 0 from references and motion vectors.
    */
   private static int strength(Picture p, MbInfo info, int mbP, int rP, int mbQ, int rQ, boolean mbEdge) {
      boolean intraP = MbInfo.intra(info.kind[mbP]);
      boolean intraQ = MbInfo.intra(info.kind[mbQ]);
      if (!intraP && !intraQ) {
         if (!nonzero(info, mbP, rP) && !nonzero(info, mbQ, rQ)) {
            int bp = mbP * 16 + rP;
            int bq = mbQ * 16 + rQ;
            // A list counts as used only where ref >= 0, and the sides are compared by refId
            // rather than by ref index.
            int p0 = p.ref[0][bp] >= 0 ? p.refId[0][bp] : -1;
            int p1 = p.ref[1][bp] >= 0 ? p.refId[1][bp] : -1;
            int q0 = p.ref[0][bq] >= 0 ? p.refId[0][bq] : -1;
            int q1 = p.ref[1][bq] >= 0 ? p.refId[1][bq] : -1;
            int np = (p0 >= 0 ? 1 : 0) + (p1 >= 0 ? 1 : 0);
            int nq = (q0 >= 0 ? 1 : 0) + (q1 >= 0 ? 1 : 0);
            // Different counts of used lists mean different references, so strength 1.
            if (np != nq) {
               return 1;
            } else {
               if (np == 1) {
                  // With one reference each, lp and lq pick the list actually used, which may
                  // differ between the two sides.
                  int lp = p0 >= 0 ? 0 : 1;
                  int lq = q0 >= 0 ? 0 : 1;
                  if ((lp == 0 ? p0 : p1) != (lq == 0 ? q0 : q1)) {
                     return 1;
                  }

                  return mvFar(p, lp, bp, lq, bq) ? 1 : 0;
               } else {
                  // With two references each, they must match as a set, in the same or in swapped
                  // list order.
                  boolean same = p0 == q0 && p1 == q1;
                  boolean cross = p0 == q1 && p1 == q0;
                  if (!same && !cross) {
                     return 1;
                  } else if (p0 != p1) {
                     if (same) {
                        return !mvFar(p, 0, bp, 0, bq) && !mvFar(p, 1, bp, 1, bq) ? 0 : 1;
                     } else {
                        return !mvFar(p, 0, bp, 1, bq) && !mvFar(p, 1, bp, 0, bq) ? 0 : 1;
                     }
                  } else {
                     // When both references are equal, strength is 1 only if neither the direct
                     // nor the crossed pairing has all of its vectors within range.
                     boolean a = mvFar(p, 0, bp, 0, bq) || mvFar(p, 1, bp, 1, bq);
                     boolean b = mvFar(p, 0, bp, 1, bq) || mvFar(p, 1, bp, 0, bq);
                     return a && b ? 1 : 0;
                  }
               }
            }
         } else {
            return 2;
         }
      } else {
         return mbEdge ? 4 : 3;
      }
   }

   /**
    * True when the 16 luma blocks have no coefficients and, in each list, share one ref value and,
    * where that list is used, one refId and one vector. Its inner edges are then left at 0 without
    * calling strength.
    */
   private static boolean uniform(Picture p, MbInfo info, int mb) {
      int b = mb * 24;

      for(int i = 0; i < 16; ++i) {
         if (info.nnz[b + i] != 0) {
            return false;
         }
      }

      int base = mb * 16;

      for(int l = 0; l < 2; ++l) {
         byte r0 = p.ref[l][base];
         int id0 = p.refId[l][base];
         short x0 = p.mv[l][base * 2];
         short y0 = p.mv[l][base * 2 + 1];

         for(int i = 1; i < 16; ++i) {
            int k = base + i;
            if (p.ref[l][k] != r0 || r0 >= 0 && (p.refId[l][k] != id0 || p.mv[l][k * 2] != x0 || p.mv[l][k * 2 + 1] != y0)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Vectors are stored as interleaved x, y per 4x4 block. A difference of 4 or more in either
    * component counts as far, e.g. x 10 against 14.
    */
   private static boolean mvFar(Picture p, int lp, int bp, int lq, int bq) {
      return Math.abs(p.mv[lp][bp * 2] - p.mv[lq][bq * 2]) >= 4 || Math.abs(p.mv[lp][bp * 2 + 1] - p.mv[lq][bq * 2 + 1]) >= 4;
   }

   /**
    * Builds all 32 strengths before touching any sample. They come from mode data only, so the
    * filtering that follows cannot change them.
    */
   private void macroblock(Picture p, MbInfo info, int mb, Deblock.Params prm, Deblock.Params[] slices) {
      int w = info.mbW;
      int mbX = mb % w;
      int mbY = mb / w;
      // A neighbour edge is used only when the neighbour exists and belongs to a slice, and, when
      // disable is 2, to the same slice.
      boolean left = mbX > 0 && info.slice[mb - 1] >= 0 && (prm.disable != 2 || info.slice[mb - 1] == info.slice[mb]);
      boolean top = mbY > 0 && info.slice[mb - w] >= 0 && (prm.disable != 2 || info.slice[mb - w] == info.slice[mb]);
      boolean t8 = info.t8[mb];
      boolean flat = !MbInfo.intra(info.kind[mb]) && uniform(p, info, mb);

      for(int e = 0; e < 4; ++e) {
         for(int s = 0; s < 4; ++s) {
            this.bs[0][e][s] = 0;
            this.bs[1][e][s] = 0;
         }

         // Edge 0 is the macroblock edge. With the 8x8 transform, the odd inner edges 1 and 3 lie
         // inside a transform block and are skipped.
         boolean filterV = e == 0 ? left : !t8 || (e & 1) != 1;
         boolean filterH = e == 0 ? top : !t8 || (e & 1) != 1;

         for(int s = 0; s < 4; ++s) {
            // Inner edges of a uniform inter macroblock keep strength 0.
            if (flat && e > 0) {
               break;
            }

            if (filterV) {
               // Vertical edge e, segment s: Q is the block at row s, column e, and P is the block
               // to its left, or column 3 of the left macroblock when e is 0.
               int rq = s * 4 + e;
               this.bs[0][e][s] = e == 0 ? strength(p, info, mb - 1, s * 4 + 3, mb, rq, true) : strength(p, info, mb, rq - 1, mb, rq, false);
            }

            if (filterH) {
               // Horizontal edge e, segment s: Q is the block at row e, column s, and P is the
               // block above it, or row 3 (index 12 + s) of the macroblock above when e is 0.
               int rq = e * 4 + s;
               this.bs[1][e][s] = e == 0 ? strength(p, info, mb - w, 12 + s, mb, rq, true) : strength(p, info, mb, rq - 4, mb, rq, false);
            }
         }

         if (e == 2 && t8) {
            for(int s = 0; s < 4; ++s) {
               if (!filterV) {
                  this.bs[0][2][s] = strength(p, info, mb, s * 4 + 1, mb, s * 4 + 2, false);
               }

               if (!filterH) {
                  this.bs[1][2][s] = strength(p, info, mb, 4 + s, mb, 8 + s, false);
               }
            }
         }
      }

      int qpQ = info.qp[mb];
      int sy = p.strideY;
      // oy is the top-left luma sample of the macroblock.
      int oy = p.originY + mbY * 16 * sy + mbX * 16;

      for(int dir = 0; dir < 2; ++dir) {
         for(int e = 0; e < 4; ++e) {
            // Uses the same edge selection as the strength pass.
            if ((e != 0 || (dir == 0 ? left : top)) && (e == 0 || !t8 || (e & 1) != 1)) {
               int mbP = e == 0 ? (dir == 0 ? mb - 1 : mb - w) : mb;
               // Rounded-up average of both sides' QPs, e.g. 26 and 29 give 28. For inner edges P
               // is this macroblock, so this is qpQ itself.
               int qpAv = info.qp[mbP] + qpQ + 1 >> 1;
               int ia = SliceDecoder.clip3(0, 51, qpAv + prm.alpha);
               int ib = SliceDecoder.clip3(0, 51, qpAv + prm.beta);
               int alpha = Tables.ALPHA[ia];
               int beta = Tables.BETA[ib];
               // A zero alpha or beta from the tables turns off the whole edge at this QP.
               if (alpha != 0 && beta != 0) {
                  for(int s = 0; s < 4; ++s) {
                     int strength = this.bs[dir][e][s];
                     if (strength != 0) {
                        // tc0 is looked up only for strengths 1 to 3; strength 4 takes the strong
                        // path, which does not read it.
                        int tc0 = strength < 4 ? Tables.TC0[ia][strength - 1] : 0;

                        for(int k = 0; k < 4; ++k) {
                           // dir 0 walks down line s*4+k at column e*4 with d = 1; dir 1 walks
                           // along column s*4+k at row e*4 with d = stride.
                           int o = dir == 0 ? oy + (s * 4 + k) * sy + e * 4 : oy + e * 4 * sy + s * 4 + k;
                           int d = dir == 0 ? 1 : sy;
                           filter(p.y, o, d, strength, alpha, beta, tc0, false);
                        }
                     }
                  }
               }
            }
         }
      }

      int sc = p.strideC;
      // Chroma planes are half size, so the macroblock covers 8x8 chroma samples starting at oc.
      int oc = p.originC + mbY * 8 * sc + mbX * 8;

      for(int c = 0; c < 2; ++c) {
         byte[] plane = c == 0 ? p.u : p.v;
         byte[] qpc = c == 0 ? info.qpCb : info.qpCr;

         for(int dir = 0; dir < 2; ++dir) {
            for(int ce = 0; ce < 2; ++ce) {
               // Chroma edges 0 and 1 line up with luma edges 0 and 2.
               int e = ce * 2;
               if (e != 0 || (dir == 0 ? left : top)) {
                  int mbP = e == 0 ? (dir == 0 ? mb - 1 : mb - w) : mb;
                  // Chroma uses its own per-macroblock QP arrays for Cb and Cr in place of qp.
                  int qpAv = qpc[mbP] + qpc[mb] + 1 >> 1;
                  int ia = SliceDecoder.clip3(0, 51, qpAv + prm.alpha);
                  int ib = SliceDecoder.clip3(0, 51, qpAv + prm.beta);
                  int alpha = Tables.ALPHA[ia];
                  int beta = Tables.BETA[ib];
                  if (alpha != 0 && beta != 0) {
                     for(int k = 0; k < 8; ++k) {
                        // Each 4-sample luma segment spans two chroma lines, so chroma line k
                        // takes segment k >> 1.
                        int strength = this.bs[dir][e][k >> 1];
                        if (strength != 0) {
                           int tc0 = strength < 4 ? Tables.TC0[ia][strength - 1] : 0;
                           // Chroma edge ce sits at sample ce*4, half of the luma position e*4.
                           int o = dir == 0 ? oc + k * sc + ce * 4 : oc + ce * 4 * sc + k;
                           int d = dir == 0 ? 1 : sc;
                           filter(plane, o, d, strength, alpha, beta, tc0, true);
                        }
                     }
                  }
               }
            }
         }
      }

   }

   private static int clip(int v) {
      return v < 0 ? 0 : (v > 255 ? 255 : v);
   }

   /**
    * Filters one line across the edge, between p0 at o - d and q0 at o, reading outward by
    * multiples of d. Nothing changes unless the jump across the edge is below alpha and both first
    * steps are below beta.
    */
   private static void filter(byte[] px, int o, int d, int bS, int alpha, int beta, int tc0, boolean chroma) {
      int p0 = px[o - d] & 255;
      int q0 = px[o] & 255;
      int p1 = px[o - 2 * d] & 255;
      int q1 = px[o + d] & 255;
      if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
         if (chroma) {
            if (bS < 4) {
               // e.g. p1 98, p0 100, q0 110, q1 112 with tc0 1: delta = (40 - 14 + 4) >> 3 = 3,
               // clipped to tc 2, which gives 102 and 108.
               int tc = tc0 + 1;
               int delta = SliceDecoder.clip3(-tc, tc, (q0 - p0 << 2) + (p1 - q1) + 4 >> 3);
               px[o - d] = (byte)clip(p0 + delta);
               px[o] = (byte)clip(q0 - delta);
            } else {
               // Weighted averages of 0..255 inputs stay in range, so no clip is needed before the
               // byte cast.
               px[o - d] = (byte)(2 * p1 + p0 + q1 + 2 >> 2);
               px[o] = (byte)(2 * q1 + q0 + p1 + 2 >> 2);
            }

         } else {
            int p2 = px[o - 3 * d] & 255;
            int q2 = px[o + 2 * d] & 255;
            int ap = Math.abs(p2 - p0);
            int aq = Math.abs(q2 - q0);
            if (bS < 4) {
               // tc grows by one for each side whose second step, |p2 - p0| or |q2 - q0|, is below
               // beta. That side's p1 or q1 is then also moved, by at most tc0.
               int tc = tc0 + (ap < beta ? 1 : 0) + (aq < beta ? 1 : 0);
               int delta = SliceDecoder.clip3(-tc, tc, (q0 - p0 << 2) + (p1 - q1) + 4 >> 3);
               px[o - d] = (byte)clip(p0 + delta);
               px[o] = (byte)clip(q0 - delta);
               if (ap < beta) {
                  px[o - 2 * d] = (byte)(p1 + SliceDecoder.clip3(-tc0, tc0, p2 + (p0 + q0 + 1 >> 1) - (p1 << 1) >> 1));
               }

               if (aq < beta) {
                  px[o + d] = (byte)(q1 + SliceDecoder.clip3(-tc0, tc0, q2 + (p0 + q0 + 1 >> 1) - (q1 << 1) >> 1));
               }

            } else {
               int p3 = px[o - 4 * d] & 255;
               int q3 = px[o + 3 * d] & 255;
               // Strong smoothing needs a jump across the edge under alpha / 4 + 2 and a smooth
               // side. It then replaces three samples of that side; otherwise only p0 or q0 gets a
               // 3-tap average.
               boolean strong = Math.abs(p0 - q0) < (alpha >> 2) + 2;
               if (ap < beta && strong) {
                  px[o - d] = (byte)(p2 + 2 * p1 + 2 * p0 + 2 * q0 + q1 + 4 >> 3);
                  px[o - 2 * d] = (byte)(p2 + p1 + p0 + q0 + 2 >> 2);
                  px[o - 3 * d] = (byte)(2 * p3 + 3 * p2 + p1 + p0 + q0 + 4 >> 3);
               } else {
                  px[o - d] = (byte)(2 * p1 + p0 + q1 + 2 >> 2);
               }

               if (aq < beta && strong) {
                  px[o] = (byte)(p1 + 2 * p0 + 2 * q0 + 2 * q1 + q2 + 4 >> 3);
                  px[o + d] = (byte)(p0 + q0 + q1 + q2 + 2 >> 2);
                  px[o + 2 * d] = (byte)(2 * q3 + 3 * q2 + q1 + q0 + p0 + 4 >> 3);
               } else {
                  px[o] = (byte)(2 * q1 + q0 + p1 + 2 >> 2);
               }

            }
         }
      }
   }
}
