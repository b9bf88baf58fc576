/*
 * Runs Deblock on a background daemon thread, so a picture is filtered row by row while it is
 * still being decoded. The decoder calls begin for each picture, rowsDecoded as macroblock rows
 * complete, and finish to wait for the rest; close stops the thread. Fields shared with the worker
 * are guarded by lock, with rowsReady counting decoded rows and rowsDone filtered rows. The worker
 * filters the gap between them without holding the lock.
 */
package com.ixrolio.velocityprime.codec.h264;

import java.util.concurrent.atomic.AtomicInteger;

final class DeblockWorker {
   private static final AtomicInteger IDS = new AtomicInteger();
   private final Deblock deblock = new Deblock();
   private final ParamsSource source;
   private final Object lock = new Object();
   private Thread thread;
   private Picture pic;
   private MbInfo info;
   private int rowsReady;
   private int rowsDone;
   private boolean complete;
   private boolean active;
   private boolean closed;
   private RuntimeException failure;

   DeblockWorker(ParamsSource source) {
      this.source = source;
   }

   /**
    * Starts the thread on first use unless closed, then resets progress for the new picture; run
    * records a finished batch only if pic is still the picture it took.
    */
   void begin(Picture p, MbInfo i) {
      synchronized(this.lock) {
         if (this.thread == null && !this.closed) {
            this.thread = new Thread(this::run, "velocity-prime-deblock-" + IDS.incrementAndGet());
            this.thread.setDaemon(true);
            this.thread.start();
         }

         this.pic = p;
         this.info = i;
         this.rowsReady = 0;
         this.rowsDone = 0;
         this.complete = false;
         this.active = true;
         this.failure = null;
         this.lock.notifyAll();
      }
   }

   void rowsDecoded(int n) {
      synchronized(this.lock) {
         if (n > this.rowsReady) {
            this.rowsReady = n;
            // The worker filters only up to rowsReady - 1, so it is woken once at least one new
            // row can be filtered.
            if (n - this.rowsDone >= 2) {
               this.lock.notifyAll();
            }

         }
      }
   }

   void finish() {
      synchronized(this.lock) {
         this.complete = true;
         this.lock.notifyAll();

         // Waits in 100 ms steps until every row is filtered, the worker is closed or this thread
         // is interrupted. A worker failure still advances rowsDone, so the wait ends and the
         // failure is rethrown here.
         while(this.active && !this.closed && this.rowsDone < this.info.mbH) {
            try {
               this.lock.wait(100L);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
         }

         this.active = false;
         RuntimeException f = this.failure;
         this.failure = null;
         if (f != null) {
            throw f;
         }
      }
   }

   private void run() {
      while(true) {
         Picture p;
         MbInfo i;
         int from;
         int to;
         synchronized(this.lock) {
            while(!this.closed && (!this.active || this.rowsDone >= this.limit())) {
               try {
                  this.lock.wait(200L);
               } catch (InterruptedException e) {
                  if (this.closed) {
                     return;
                  }
               }
            }

            if (this.closed) {
               return;
            }

            p = this.pic;
            i = this.info;
            from = this.rowsDone;
            to = this.limit();
         }

         try {
            // Params are fetched again for each batch.
            this.deblock.rows(p, i, this.source.params(), from, to);
         } catch (RuntimeException e) {
            synchronized(this.lock) {
               this.failure = e;
            }
         }

         synchronized(this.lock) {
            if (this.pic == p) {
               this.rowsDone = to;
            }

            this.lock.notifyAll();
         }
      }
   }

   // Until the picture is complete, the last decoded row is left unfiltered.
   private int limit() {
      // e.g. with 5 rows decoded and the picture incomplete, limit is 4, so rows 0 to 3 are
      // filtered.
      return this.complete ? this.info.mbH : Math.max(0, Math.min(this.info.mbH, this.rowsReady - 1));
   }

   void close() {
      Thread t;
      synchronized(this.lock) {
         this.closed = true;
         t = this.thread;
         this.thread = null;
         this.lock.notifyAll();
      }

      if (t != null) {
         // The interrupt wakes run from its wait; join gives up after 2 seconds.
         t.interrupt();

         try {
            t.join(2000L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }

   }

   interface ParamsSource {
      Deblock.Params[] params();
   }
}
