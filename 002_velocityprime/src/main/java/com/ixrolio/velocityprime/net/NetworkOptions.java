package com.ixrolio.velocityprime.net;

import java.net.Proxy;
import java.time.Duration;
import java.util.Objects;

/**
 * Client-wide transport configuration. Every knob has a default; see
 * {@link #defaults()}.
 *
 * @param connectTimeout timeout for establishing a connection
 * @param readTimeout    timeout for any blocking read
 * @param maxRetries     how many times a failed request is retried
 * @param retryDelay     base backoff between retries (exponential)
 * @param chunkSize      bytes fetched per ranged media connection (at least 64 KiB)
 * @param connections    client-wide number of concurrent media connections (1-16)
 * @param minSpeed       below this many bytes/second (over a 4 s window) the
 *                       connection is treated as throttled and dropped, forcing
 *                       a fresh one. 0 disables the check.
 * @param proxy          proxy for all HTTP traffic; null means no proxy
 */
public record NetworkOptions(
        Duration connectTimeout,
        Duration readTimeout,
        int maxRetries,
        Duration retryDelay,
        int chunkSize,
        int connections,
        long minSpeed,
        Proxy proxy) {

    public NetworkOptions {
        Objects.requireNonNull(connectTimeout, "connectTimeout");
        Objects.requireNonNull(readTimeout, "readTimeout");
        Objects.requireNonNull(retryDelay, "retryDelay");
        // maxRetries 0 means a single attempt.
        if (maxRetries < 0) throw new IllegalArgumentException("maxRetries < 0");
        // Each MediaStream range request covers at most chunkSize bytes, so this is also the
        // smallest range size.
        if (chunkSize < 64 * 1024) throw new IllegalArgumentException("chunkSize must be at least 64 KiB");
        if (connections < 1 || connections > 16)
            throw new IllegalArgumentException("connections must be 1-16");
        // minSpeed 0 turns off MediaStream's slow-connection restart.
        if (minSpeed < 0) throw new IllegalArgumentException("minSpeed < 0");
        // Null is normalized because Http.open passes the proxy straight to openConnection.
        if (proxy == null) proxy = Proxy.NO_PROXY;
    }

    /**
     * 10 s connect / 20 s read, 5 retries, 10 MiB chunks, 4 connections,
     * 32 KiB/s minimum speed, no proxy.
     */
    public static NetworkOptions defaults() {
        // With a 500 ms base, Http retries wait about 0.5, 1, 2, 4 and 4 s, plus up to half again
        // as jitter.
        return new NetworkOptions(Duration.ofSeconds(10), Duration.ofSeconds(20),
                5, Duration.ofMillis(500), 10 * 1024 * 1024, 4, 32 * 1024, Proxy.NO_PROXY);
    }

    /**
     * Longer timeouts, more retries with a 1 s base delay, 2 MiB chunks,
     * 2 connections and no minimum speed, for poor links.
     */
    public static NetworkOptions slowConnection() {
        // minSpeed 0 disables slow-stream restarts, so a poor link is never dropped for being
        // slow.
        return new NetworkOptions(Duration.ofSeconds(30), Duration.ofSeconds(60),
                10, Duration.ofSeconds(1), 2 * 1024 * 1024, 2, 0, Proxy.NO_PROXY);
    }

    // ----------------------------------------------------------------- builders

    public NetworkOptions withProxy(Proxy p) {
        // Every builder goes through the canonical constructor, so its checks apply again.
        // withProxy(null) yields NO_PROXY.
        return new NetworkOptions(connectTimeout, readTimeout, maxRetries, retryDelay,
                chunkSize, connections, minSpeed, p);
    }

    public NetworkOptions withRetries(int retries) {
        return new NetworkOptions(connectTimeout, readTimeout, retries, retryDelay,
                chunkSize, connections, minSpeed, proxy);
    }

    public NetworkOptions withTimeouts(Duration connect, Duration read) {
        return new NetworkOptions(connect, read, maxRetries, retryDelay,
                chunkSize, connections, minSpeed, proxy);
    }

    public NetworkOptions withChunkSize(int bytes) {
        return new NetworkOptions(connectTimeout, readTimeout, maxRetries, retryDelay,
                bytes, connections, minSpeed, proxy);
    }

    /**
     * Client-wide concurrent media connections (1-16).
     */
    public NetworkOptions withConnections(int n) {
        return new NetworkOptions(connectTimeout, readTimeout, maxRetries, retryDelay,
                chunkSize, n, minSpeed, proxy);
    }

    public NetworkOptions withMinSpeed(long bytesPerSecond) {
        return new NetworkOptions(connectTimeout, readTimeout, maxRetries, retryDelay,
                chunkSize, connections, bytesPerSecond, proxy);
    }
}
