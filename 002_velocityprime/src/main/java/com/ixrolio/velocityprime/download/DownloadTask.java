package com.ixrolio.velocityprime.download;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handle to a running download; exposes its result, latest progress and
 * cancellation.
 */
public final class DownloadTask implements AutoCloseable {

    private final CompletableFuture<Path> result = new CompletableFuture<>();
    /**
     * Copy-on-write lets hooks be added or removed while cancel() is iterating over the list.
     */
    private final List<Runnable> onCancel = new CopyOnWriteArrayList<>();
    /**
     * This placeholder is reported until the first update() arrives, with total and ETA unknown.
     */
    private volatile DownloadProgress last = new DownloadProgress(DownloadProgress.Stage.RESOLVING, 0, -1, 0, -1);
    private volatile boolean cancelled;

    // -- for callers --

    /** Completes with the final output path, or exceptionally with the failure. */
    public CompletableFuture<Path> result() {
        return result;
    }

    /** Blocking convenience: waits for completion, rethrowing an unchecked cause directly. */
    public Path await() {
        try {
            return result.join();
        } catch (CompletionException e) {
            // Runtime causes are rethrown unwrapped, while checked causes stay wrapped in the
            // CompletionException.
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw e;
        }
    }

    public DownloadProgress progress() {
        return last;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Marks the task cancelled and runs the registered cancel hooks, ignoring their runtime failures. */
    public void cancel() {
        // A repeat call returns early without running the hooks again.
        if (cancelled) return;
        cancelled = true;
        for (Runnable r : onCancel) {
            // A hook that fails does not stop the remaining hooks from running.
            try { r.run(); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    public void close() {
        // Only an unfinished task is cancelled, so closing a task that has completed changes
        // nothing.
        if (!result.isDone()) cancel();
    }

    // -- internal hooks --

    void update(DownloadProgress p) {
        this.last = p;
    }

    void whenCancelled(Runnable r) {
        onCancel.add(r);
        // A hook registered after cancellation runs at once, so late registrants still observe it.
        if (cancelled) r.run();
    }

    void removeCancelHook(Runnable r) {
        onCancel.remove(r);
    }

    CompletableFuture<Path> future() {
        return result;
    }
}
