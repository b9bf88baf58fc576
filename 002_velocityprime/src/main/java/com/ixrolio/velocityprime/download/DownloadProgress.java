package com.ixrolio.velocityprime.download;

/**
 * A progress snapshot delivered to the callback set with
 * {@link DownloadOptions.Builder#onProgress(java.util.function.Consumer)}.
 *
 * @param stage          {@link Stage} describes where in the pipeline the download is
 * @param done           amount done so far
 * @param total          expected total, {@code -1} when unknown
 * @param bytesPerSecond current download rate
 * @param etaSeconds     estimated seconds remaining, {@code -1} when unknown
 */
public record DownloadProgress(DownloadProgress.Stage stage, long done, long total, long bytesPerSecond,
        long etaSeconds) {

    /**
     * The pipeline stage a {@link DownloadProgress} snapshot reports on.
     */
    public enum Stage {
        RESOLVING,
        DOWNLOADING,
        MERGING,
        CONVERTING,
        RECORDING,
        CAPTIONS,
        DONE
    }

    /** Fraction complete 0..1, or -1 if the total is unknown. */
    public double fraction() {
        // A total of 0 or below reports -1. The result is capped at 1.0, so done 150 of total 100
        // gives 1.0, while 50 of 200 gives 0.25.
        return total > 0 ? Math.min(1.0, (double) done / (double) total) : -1.0;
    }
}
