package com.ixrolio.velocityprime.net;

import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.model.MediaFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves registered streams on 127.0.0.1 as plain seekable HTTP URLs, for players that can't
 * fetch in chunks themselves. Each request reads through a {@link MediaStream}, so expiring
 * upstream URLs refresh themselves.
 */
public final class LocalStreamServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Http http;
    private final Bandwidth bandwidth;
    private final HttpServer server;
    private final Map<String, StreamSource> sources = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public LocalStreamServer(Http http, ExecutorService executor, Bandwidth bandwidth) throws IOException {
        this.http = http;
        this.bandwidth = bandwidth;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving {@code source}; the URL stays valid until {@link #unregister} or {@link #close}. */
    public String register(StreamSource source) {
        byte[] t = new byte[12];
        RANDOM.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        sources.put(token, source);
        String container = source.format().container();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + token
                + (container == null || container.isEmpty() ? "" : "." + container);
    }

    public void unregister(String url) {
        sources.remove(token(url.substring(url.lastIndexOf('/') + 1)));
    }

    public void close() {
        if (closed) return;
        closed = true;
        sources.clear();
        server.stop(0);
    }

    private static String token(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            StreamSource source = sources.get(token(path.substring(path.lastIndexOf('/') + 1)));
            if (source == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            MediaFormat format = source.format();
            long length = format.contentLength();
            MediaStream stream = new MediaStream(http, source, 0, bandwidth);
            try (stream) {
                if (length < 0) length = stream.resolveLength();
                var h = ex.getResponseHeaders();
                h.set("Content-Type", format.mimeType() == null ? "application/octet-stream"
                        : format.mimeType().split(";")[0].trim());
                h.set("Accept-Ranges", "bytes");
                long start = 0;
                long end = length - 1;
                int status = 200;
                String range = ex.getRequestHeaders().getFirst("Range");
                Matcher m = range == null ? null : RANGE.matcher(range.trim());
                if (m != null && m.matches() && length >= 0 && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    if (m.group(1).isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(m.group(2)));
                    } else {
                        start = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                    if (start >= length || end < start) {
                        h.set("Content-Range", "bytes */" + length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    status = 206;
                    h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                }
                long count = length < 0 ? -1 : end - start + 1;
                if (head) {
                    if (count >= 0) h.set("Content-Length", Long.toString(count));
                    ex.sendResponseHeaders(status, -1);
                    return;
                }
                ex.sendResponseHeaders(status, count < 0 ? 0 : count == 0 ? -1 : count);
                stream.seek(start);
                copy(stream, ex.getResponseBody(), count);
            }
        } catch (IOException | RuntimeException e) {
            // Players close connections as they seek; that is not worth more than a debug line.
            VelocityLog.debug("Local stream request ended: " + e.getMessage());
        }
    }

    private static void copy(MediaStream in, OutputStream out, long count) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long left = count < 0 ? Long.MAX_VALUE : count;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) break;
            out.write(buf, 0, n);
            left -= n;
        }
    }
}
