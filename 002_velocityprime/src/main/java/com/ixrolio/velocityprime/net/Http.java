package com.ixrolio.velocityprime.net;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.GZIPInputStream;

/**
 * Small synchronous HTTP client over {@link HttpURLConnection}: timeouts,
 * proxies, retries with exponential backoff and gzip handling. Also opens
 * ranged streams for {@link MediaStream}.
 */
public final class Http {

    private final NetworkOptions options;

    public Http(NetworkOptions options) {
        this.options = options;
    }

    public NetworkOptions options() {
        return options;
    }

    /**
     * A fully-buffered HTTP response.
     */
    public record Response(int status, Map<String, List<String>> headers, byte[] body, String finalUrl) {

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * First value of a (case-insensitive) header, or null.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /**
         * 2xx status.
         */
        public boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    /**
     * An HTTP status reported as an I/O error.
     */
    public static final class StatusException extends IOException {
        private static final long serialVersionUID = 1L;
        private final int status;

        public StatusException(int status, String url) {
            super("HTTP " + status + " for " + redact(url));
            this.status = status;
        }

        public int status() {
            return status;
        }
    }

    public Response get(String url, Map<String, String> headers) {
        return send("GET", url, headers, null);
    }

    public Response postJson(String url, Map<String, String> headers, String json) {
        Map<String, String> h = new LinkedHashMap<>(headers);
        h.putIfAbsent("Content-Type", "application/json");
        return send("POST", url, h, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Buffered request with retries: network errors and 408/429/5xx retry up to
     * {@code maxRetries} times with exponential backoff + jitter. Other statuses
     * (4xx) are returned as-is for the caller to interpret.
     */
    public Response send(String method, String url, Map<String, String> headers, byte[] body) {
        IOException last = null;
        // There are maxRetries + 1 attempts in all. Only attempts after the first wait before
        // sending.
        for (int attempt = 0; attempt <= options.maxRetries(); attempt++) {
            if (attempt > 0) backoff(attempt);
            try {
                HttpURLConnection c = open(url, method, headers);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body);
                    }
                }
                int status = c.getResponseCode();
                // These statuses are retried. Any other status, including other 4xx, is returned
                // to the caller with its body.
                if (status == 408 || status == 429 || status >= 500) {
                    last = new StatusException(status, url);
                    // The body is drained so the keep-alive connection can be reused.
                    drain(c);
                    // With a 429, this wait comes on top of the backoff at the start of the next
                    // attempt. From attempt 0 that is backoff(2) now, then backoff(1).
                    if (status == 429) backoff(attempt + 2); // extra wait when rate limited
                    continue;
                }
                byte[] data;
                try (InputStream in = bodyStream(c, status)) {
                    // A response with no body stream is returned with an empty body.
                    data = in == null ? new byte[0] : in.readAllBytes();
                }
                // The final URL is the one reached after any redirects followed by the connection.
                return new Response(status, c.getHeaderFields(), data, c.getURL().toString());
            } catch (InterruptedIOException e) {
                // A timeout is retried; an interrupted thread means the request was cancelled.
                if (Thread.currentThread().isInterrupted()) {
                    throw new VelocityException(VelocityException.Reason.CANCELLED, "Request cancelled", e);
                }
                last = e;
            } catch (IOException e) {
                last = e;
            }
            VelocityLog.debug("HTTP " + method + " attempt " + (attempt + 1)
                    + " failed: " + last.getMessage());
        }
        // Only a 429 on the final attempt is reported as BLOCKED. Every other exhausted failure is
        // NETWORK.
        if (last instanceof StatusException se && se.status() == 429) {
            throw new VelocityException(VelocityException.Reason.BLOCKED,
                    "Rate limited by server (HTTP 429)", last);
        }
        throw new VelocityException(VelocityException.Reason.NETWORK,
                "Request failed after " + (options.maxRetries() + 1) + " attempts: "
                        + (last == null ? "" : last.getMessage()), last);
    }

    // ---------------------------------------------------------------- ranges

    /**
     * Open a GET for an inclusive byte range (or from {@code start} to EOF when
     * {@code end < 0}), returning the live stream for chunked / progressive
     * reads. The caller owns and must close it. Used by {@link MediaStream}.
     */
    public RangeStream openRange(String url, Map<String, String> headers, long start, long end) throws IOException {
        Map<String, String> h = new LinkedHashMap<>(headers);
        // Start 0 with no end sends no Range header, so the server replies 200 with the whole
        // object.
        if (start > 0 || end >= 0) {
            // For example, start 100 and end 199 give "bytes=100-199", and start 100 with end -1
            // gives "bytes=100-".
            h.put("Range", "bytes=" + start + "-" + (end >= 0 ? end : ""));
        }
        // Ranged/progressive reads need the real byte length; gzip would break it.
        h.put("Accept-Encoding", "identity");
        // Because the Accept-Encoding header is set here, open() does not add gzip.
        HttpURLConnection c = open(url, "GET", h);
        int status = c.getResponseCode();
        // Non-2xx is thrown as a StatusException, so MediaStream can react to the specific status.
        if (status < 200 || status >= 300) {
            drain(c);
            throw new StatusException(status, url);
        }
        long total = -1;
        String cr = c.getHeaderField("Content-Range");
        if (cr != null) {
            int slash = cr.lastIndexOf('/');
            // A total of "*" (unknown), or one that fails to parse, leaves total at -1.
            if (slash >= 0 && !cr.endsWith("*")) {
                try {
                    total = Long.parseLong(cr.substring(slash + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (status == 200) {
            // A 200 without Content-Range carries the whole object, so its Content-Length is the
            // total.
            total = c.getContentLengthLong(); // server ignored Range
        }
        // The length is this response's Content-Length, which for a 206 is the size of the range.
        return new RangeStream(c, status, c.getContentLengthLong(), total);
    }

    /**
     * A single open ranged response. {@link #status()} is 206 for a honoured Range
     * and 200 when the server sent the whole object instead (the caller must skip
     * the bytes before its offset).
     */
    public static final class RangeStream extends FilterInputStream {
        private final HttpURLConnection connection;
        private final int status;
        private final long length;
        private final long total;

        RangeStream(HttpURLConnection c, int status, long length, long total) throws IOException {
            super(c.getInputStream());
            this.connection = c;
            this.status = status;
            this.length = length;
            this.total = total;
        }

        /** HTTP status: 206 honoured range, 200 server sent the whole object. */
        public int status() {
            return status;
        }

        /** Bytes in this range, or -1 if the server didn't say. */
        public long length() {
            return length;
        }

        /** Total object size from Content-Range, or -1. */
        public long total() {
            return total;
        }

        @Override
        public void close() throws IOException {
            try {
                // The connection is disconnected even if closing the stream throws.
                super.close();
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Disconnect without draining — use to abandon a stream that's erroring.
         */
        public void abort() {
            // Unlike close(), this skips the stream close and only drops the connection.
            connection.disconnect();
        }
    }

    // --------------------------------------------------------------- internals

    HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        final URL u;
        try {
            u = URI.create(url).toURL();
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL: " + redact(url), e);
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection(options.proxy());
        c.setRequestMethod(method);
        // Durations are cast to int milliseconds, as HttpURLConnection requires.
        c.setConnectTimeout((int) options.connectTimeout().toMillis());
        c.setReadTimeout((int) options.readTimeout().toMillis());
        c.setInstanceFollowRedirects(true);
        c.setUseCaches(false);
        boolean hasEncoding = false;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            c.setRequestProperty(e.getKey(), e.getValue());
            if (e.getKey().equalsIgnoreCase("Accept-Encoding")) hasEncoding = true;
        }
        // Gzip is requested unless the caller chose an encoding. Only gzip is unwrapped in
        // bodyStream.
        if (!hasEncoding) c.setRequestProperty("Accept-Encoding", "gzip");
        return c;
    }

    private static InputStream bodyStream(HttpURLConnection c, int status) throws IOException {
        // Statuses of 400 and above expose their body through the error stream, not the input
        // stream.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return null;
        if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    /**
     * Read and discard whatever the error stream has so the (keep-alive) connection
     * can be reused.
     */
    private static void drain(HttpURLConnection c) {
        try (InputStream in = c.getErrorStream()) {
            if (in != null) in.transferTo(new ByteArrayOutputStream());
        } catch (IOException ignored) {
        }
    }

    void backoff(int attempt) {
        long base = options.retryDelay().toMillis();
        // With a base of 500 ms, attempts 1, 2, 3 and 4+ wait 500, 1000, 2000 and 4000 ms, since
        // the shift is capped at 3 (base × 8).
        long delay = Math.min(base << Math.min(attempt - 1, 3), base * 8);
        // Jitter adds 0 up to delay/2. The bound is kept at least 1 because nextLong needs a
        // positive bound, which matters when the delay is 0.
        delay += ThreadLocalRandom.current().nextLong(Math.max(1, delay / 2));
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the request is turned into a CANCELLED
            // failure.
            Thread.currentThread().interrupt();
            throw new VelocityException(VelocityException.Reason.CANCELLED, "Interrupted while retrying", e);
        }
    }

    /**
     * Strip the query string from log/error text.
     */
    public static String redact(String url) {
        if (url == null) return "";
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q) + "?…";
    }
}
