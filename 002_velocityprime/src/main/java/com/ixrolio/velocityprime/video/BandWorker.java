package com.ixrolio.velocityprime.video;

import java.util.concurrent.atomic.AtomicInteger;

// A single long-lived worker thread that runs one Runnable at a time.
// The coordinator hands a job over with start() and collects it with await(), using a
// plain wait/notify hand-off instead of executor machinery.
public final class BandWorker implements AutoCloseable {
    /**
     * Shared across all workers so every thread name gets a distinct numeric suffix.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Object lock = new Object();
    private final Thread thread;
    private Runnable job;
    private boolean busy;
    private boolean closed;
    private RuntimeException failure;

    public BandWorker(String name) {
        thread = new Thread(this::loop, "velocity-prime-" + name + "-" + IDS.incrementAndGet());
        // Daemon, so a worker still stuck in a job after close() does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (true) {
            Runnable r;
            RuntimeException err = null;
            synchronized (lock) {
                while (!closed && job == null) {
                    try {
                        // Timed wait; the loop re-checks job and closed, so a missed notify only
                        // delays pickup.
                        lock.wait(500L);
                    } catch (InterruptedException e) {
                        // Only an interrupt after close() ends the loop; any other interrupt is
                        // ignored and waiting resumes.
                        if (closed) return;
                    }
                }
                if (closed) return;
                r = job;
                job = null;
            }
            try {
                // Runs outside the lock so start(), await() and close() never wait on the job
                // itself.
                r.run();
            } catch (RuntimeException e) {
                err = e;
            }
            synchronized (lock) {
                // The outcome is stored (null on success) before busy clears, so await() sees both
                // together.
                failure = err;
                busy = false;
                lock.notifyAll();
            }
        }
    }

    // Hand the worker a job to run; returns immediately.
    public void start(Runnable r) {
        synchronized (lock) {
            if (closed) throw new IllegalStateException("closed");
            job = r;
            busy = true;
            failure = null;
            lock.notifyAll();
        }
    }

    // Block until the current job finishes; rethrows any exception thrown inside it.
    public void await() {
        synchronized (lock) {
            while (busy && !closed) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Returns without rethrowing; the stored failure stays until the next start()
                    // clears it.
                    return;
                }
            }
            RuntimeException f = failure;
            failure = null;
            if (f != null) throw f;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        thread.interrupt();
        try {
            // Bounded join: close() returns after at most one second even if a job is still
            // running.
            thread.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
