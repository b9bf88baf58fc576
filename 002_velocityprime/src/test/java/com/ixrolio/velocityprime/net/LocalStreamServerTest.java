/*
 * Checks that a URL registered with LocalStreamServer serves the bytes of a plain upstream URL.
 * Each test starts a JDK HttpServer on loopback holding a fixed 100,000-byte body, plus a fresh
 * LocalStreamServer running on a cached thread pool, and closes all three afterwards. The test
 * fetches the local URL whole, by explicit range and by suffix range, and checks the status,
 * Content-Range, Accept-Ranges and the bytes. It then checks that an out-of-range start gives 416
 * and that a never-issued or unregistered URL gives 404.
 */
package com.ixrolio.velocityprime.net;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalStreamServerTest {
    private final byte[] body = new byte[100_000];
    private HttpServer upstream;
    private ExecutorService executor;
    private LocalStreamServer server;

    @BeforeEach
    void start() throws Exception {
        // Each byte depends on its offset, for example (byte) (1 * 31 + 7) = 38 at index 1, so a
        // body that is shifted or cut short fails assertArrayEquals.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
        // An upstream that honours "bytes=a-b" and "bytes=a-", as the stream hosts do.
        upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        upstream.createContext("/media", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            int a = 0, b = body.length - 1;
            if (r != null) {
                // substring(6) drops the "bytes=" prefix, and the -1 limit keeps a trailing empty
                // part, so "bytes=5-" gives ["5", ""] and b stays at the last byte. A suffix such
                // as "-10" would make parseInt throw here, so the tail check below can only pass
                // if the local server does not forward a suffix range in that form.
                String[] p = r.substring(6).split("-", -1);
                a = Integer.parseInt(p[0]);
                if (!p[1].isEmpty()) b = Math.min(b, Integer.parseInt(p[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + body.length);
            }
            // The declared length is the inclusive span: "bytes=1000-1999" gives 1999 - 1000 + 1 =
            // 1000 bytes.
            ex.sendResponseHeaders(r != null ? 206 : 200, b - a + 1);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body, a, b - a + 1);
            }
        });
        upstream.start();
        executor = Executors.newCachedThreadPool();
        server = new LocalStreamServer(new Http(NetworkOptions.defaults()), executor, new Bandwidth());
    }

    @AfterEach
    void stop() {
        server.close();
        executor.shutdownNow();
        upstream.stop(0);
    }

    private record Response(int status, String contentRange, String acceptRanges, byte[] body) {
    }

    private static Response get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        int status = c.getResponseCode();
        // For statuses of 400 and above, getInputStream throws, so the error stream is read
        // instead; it can be null, which gives the empty body below.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Response(status, c.getHeaderField("Content-Range"), c.getHeaderField("Accept-Ranges"),
                    in == null ? new byte[0] : in.readAllBytes());
        }
    }

    @Test
    void servesWholeAndRangedRequestsAndForgetsUnregisteredUrls() throws Exception {
        String url = server.register(StreamSource.fixed(StreamSource.plainUrl(
                "http://127.0.0.1:" + upstream.getAddress().getPort() + "/media")));

        Response full = get(url, null);
        assertEquals(200, full.status());
        assertArrayEquals(body, full.body());
        assertEquals("bytes", full.acceptRanges());

        Response part = get(url, "bytes=1000-1999");
        assertEquals(206, part.status());
        assertEquals("bytes 1000-1999/100000", part.contentRange());
        assertArrayEquals(Arrays.copyOfRange(body, 1000, 2000), part.body());

        Response tail = get(url, "bytes=-10");
        // A suffix of 10 on 100,000 bytes starts at 100000 - 10 = 99990 and ends at the last
        // index, 99999.
        assertEquals("bytes 99990-99999/100000", tail.contentRange());
        assertArrayEquals(Arrays.copyOfRange(body, 99_990, 100_000), tail.body());

        // Offsets run from 0 to 99999, so a start of 100000 lies past the end and must be refused
        // with 416 rather than answered with an empty body.
        assertEquals(416, get(url, "bytes=100000-").status());
        // The last path segment is swapped for a name the server never issued, while the rest of
        // the prefix stays valid.
        assertEquals(404, get(url.substring(0, url.lastIndexOf('/') + 1) + "0000.mp4", null).status());

        server.unregister(url);
        assertEquals(404, get(url, null).status());
    }
}
