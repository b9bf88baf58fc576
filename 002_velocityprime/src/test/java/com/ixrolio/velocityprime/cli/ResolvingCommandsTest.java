/*
 * Runs the info, formats, url, search, playlist, captions, clients, doctor and serve commands
 * through Cli.run, against the catalogue that Cli.startStandIn starts once for the class. Each
 * test checks the exit code and then either the text output or the --json output, which is parsed
 * with Json and read with JsonPath. Media URLs are fetched over HTTP and compared byte for byte
 * with the files in the media folder. The serve test runs its command on another thread and reads
 * its output while it is still serving.
 */
package com.ixrolio.velocityprime.cli;

import com.ixrolio.velocityprime.Velocity;
import com.ixrolio.velocityprime.internal.Json;
import com.ixrolio.velocityprime.internal.JsonPath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The commands that resolve, list and serve, run as the program runs them, against the stand-in's catalogue. */
class ResolvingCommandsTest {
    /**
     * Resolved against the working directory, like the media paths in the other tests.
     */
    private static final Path MEDIA = Path.of("../testdata/media");
    private static final String ID = "aqz-KE-bpKQ";

    @BeforeAll
    static void standIn() throws Exception {
        Cli.startStandIn();
    }

    /**
     * Fails with the command's stderr as the message unless the exit code is 0. It returns the
     * result so that callers can read out.
     */
    private static Cli.Result ok(String... args) throws Exception {
        Cli.Result r = Cli.run(args);
        assertEquals(0, r.code(), r.err());
        return r;
    }

    /**
     * Makes a new client for each call and returns the body whatever the status code is.
     */
    private static byte[] fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Test
    void infoShowsTheVideoItsChaptersAndCaptions() throws Exception {
        String out = ok("info", ID).out();
        // The title must be the first line of the text output.
        assertTrue(out.startsWith("Test Card and Tone\n"), out);
        assertTrue(out.contains("by Stand-in Studio  (UCstandinstudio0000000001)"), out);
        assertTrue(out.contains("12,345 views   678 likes"), out);
        assertTrue(out.contains("captions: en, en(auto)"), out);
        // Chapters are listed with their start times, one per line, indented under a heading.
        assertTrue(out.contains("0:00  Test card\n    0:01  Second half"), out);

        Map<String, Object> json = Json.parseObject(ok("info", ID, "--json").out());
        // Plain --json leaves out the stream list. Adding --all brings back all four streams.
        assertFalse(json.containsKey("formats"));
        assertEquals(List.of("Test card", "Second half"), JsonPath.list(json, "chapters").stream()
                .map(c -> JsonPath.str(c, "title")).toList());
        assertEquals(4, JsonPath.list(Json.parseObject(ok("info", ID, "--json", "--all").out()), "formats").size());
    }

    @Test
    void aStreamsOnlyResolveLeavesTheFullOneCached() throws Exception {
        try (Velocity velocity = Velocity.create()) {
            // refresh is run on an earlier result, and then a second resolve must still carry the
            // category, which only the full record has.
            velocity.refresh(velocity.resolve(ID));
            assertEquals("Science & Technology", velocity.resolve(ID).category());
        }
    }

    @Test
    void formatsListsEveryStreamWithItsRealLength() throws Exception {
        List<Object> formats = JsonPath.list(Json.parse(ok("formats", ID, "--json").out()));
        // Streams come back in catalogue order, video before audio: 18, 160, 140, 251.
        assertEquals(List.of("18", "160", "140", "251"), formats.stream().map(f -> JsonPath.str(f, "itag")).toList());
        // The second entry, itag 160, must report exactly the size of the file it serves.
        assertEquals(Files.size(MEDIA.resolve("yt_video.mp4")), JsonPath.lng(formats.get(1), 0, "contentLength"));
        assertTrue(ok("formats", ID).out().contains("251    audio 48.0kHz             OPUS"));
    }

    @Test
    void urlPicksVideoAndAudioStreamsThatServeTheMedia() throws Exception {
        Map<String, Object> json = Json.parseObject(ok("url", ID, "--json").out());
        // Json numbers come back as Long, so the itags are compared as 160L and 251L.
        assertEquals(160L, JsonPath.get(json, "video", "itag"));
        assertEquals(251L, JsonPath.get(json, "audio", "itag"));
        assertArrayEquals(Files.readAllBytes(MEDIA.resolve("yt_video.mp4")), fetch(JsonPath.str(json, "video", "url")));
        // Without --json, the output is one URL per line: video, then audio.
        assertEquals(2, ok("url", ID).out().lines().count());
    }

    @Test
    void searchPagesPastTheFirstPage() throws Exception {
        String out = ok("search", "tone", "-n", "3").out();
        // The pattern picks each 11-character ID that follows a newline and four spaces. Asking
        // for three must give three, the later ones coming from past the first page.
        assertEquals(List.of("aqz-KE-bpKQ", "Tone0000001", "Card0000002"), Pattern.compile("\\n    (\\S{11})  ")
                .matcher(out).results().map(m -> m.group(1)).toList());
        assertEquals(2, JsonPath.list(Json.parse(ok("search", "test card", "-n", "2", "--json").out())).size());
    }

    @Test
    void playlistListsEveryVideoAcrossPages() throws Exception {
        String out = ok("playlist", "PLstandin-test-cards").out();
        assertTrue(out.startsWith("Test Cards and Tones - Stand-in Studio  (4 of 4 videos)\n"), out);
        assertTrue(out.contains("  4. Muxed000003  0:02  Test Card and Tone, One File"), out);
        // An unknown playlist exits with 3, the same code as the removed video below.
        assertEquals(3, Cli.run("playlist", "PLno-such-playlist").code());
    }

    @Test
    void captionsComeInEachFormatTranslatedAndToAFile(@TempDir Path dir) throws Exception {
        // The default output is SRT: numbered cues with comma-separated milliseconds.
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\nHere is the test card.\n\n"
                + "2\n00:00:01,000 --> 00:00:02,000\nAnd here is the tone.\n\n", ok("captions", ID).out());
        assertTrue(ok("captions", ID, "--format", "vtt", "--translate", "de").out()
                .startsWith("WEBVTT\n\n00:00:00.000 --> 00:00:01.000\nHier ist das Testbild.\n"));
        // The text format leaves only the cue lines, here from the fr track.
        assertEquals("Voici la mire.\nEt voici le son.\n", ok("captions", ID, "--format", "text", "--lang", "fr").out());
        // In the json format, the first cue of the first entry ends at 1 second.
        assertEquals(1.0, JsonPath.lng(Json.parse(ok("captions", ID, "--format", "json").out()), 0, 0, "end"));
        assertEquals("en\tEnglish\nen\tEnglish (auto-generated)\t(auto)\n", ok("captions", ID, "--all").out());
        Path file = dir.resolve("c.vtt");
        ok("captions", ID, "--format", "vtt", "-o", file.toString());
        assertTrue(Files.readString(file).contains("And here is the tone."));
        // Tone0000001, which does appear in search results, exits with 3 when asked for captions.
        assertEquals(3, Cli.run("captions", "Tone0000001").code());
    }

    @Test
    void exportedClientsLoadBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("clients.json");
        // The exported file must load back through --clients, and info then reports which client
        // resolved the video.
        ok("clients", "-o", file.toString());
        assertTrue(Files.readString(file).contains("\"clientId\": 101,"));
        assertTrue(ok("info", ID, "--clients", file.toString()).out().contains("4 streams via visionos"));
    }

    @Test
    void doctorResolvesTheTestVideo() throws Exception {
        String out = ok("doctor").out();
        assertTrue(out.contains("[ok]   Resolved aqz-KE-bpKQ via visionos"), out);
        assertTrue(out.endsWith("Everything looks fine.\n"), out);
    }

    @Test
    void serveAnswersRangeRequests() throws Exception {
        // Collects serve's stdout while it is still running, so the URL it prints can be found.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CompletableFuture<Cli.Result> serving = CompletableFuture.supplyAsync(() -> {
            try {
                // --for 10 limits how long the server runs, so the join at the end returns.
                return Cli.run(out, "serve", ID, "--for", "10");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Matcher m = Pattern.compile("video: (\\S+)").matcher("");
        // Polls every 50 ms, up to 100 times (5 s), until the "video: URL" line appears.
        for (int i = 0; i < 100 && !m.reset(out.toString()).find(); i++) Thread.sleep(50);
        byte[] media = Files.readAllBytes(MEDIA.resolve("yt_video.mp4"));
        // An inclusive range of 100 to 199 asks for 100 bytes. The reply must be 206 and name the
        // full length after the slash.
        HttpResponse<byte[]> part = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(m.group(1)))
                .header("Range", "bytes=100-199").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, part.statusCode());
        assertEquals("bytes 100-199/" + media.length, part.headers().firstValue("Content-Range").orElseThrow());
        // copyOfRange has an exclusive end, so 100 to 200 matches the requested bytes 100 to 199.
        assertArrayEquals(Arrays.copyOfRange(media, 100, 200), part.body());
        // A request without a Range header must return the whole file.
        assertArrayEquals(media, fetch(m.group(1)));
        assertEquals(0, serving.join().code());
    }

    @Test
    void errorsExitWithTheirCodes() throws Exception {
        // Exit codes by failure: 2 for input that is not a video ID, 3 for a removed video, 4 for
        // age-limited, geo-blocked and protected videos, 5 for the bot check.
        assertEquals(2, Cli.run("info", "not a video").code());
        assertEquals(3, Cli.run("info", "Removed0001").code());
        assertEquals(4, Cli.run("info", "AgeLimited1").code());
        assertEquals(4, Cli.run("info", "GeoBlocked1").code());
        assertEquals(4, Cli.run("info", "Protected01").code());
        assertEquals(5, Cli.run("info", "BotCheck001").code());
    }
}
