package com.ixrolio.velocityprime.cli;

import com.ixrolio.standin.youtube.YouTubeStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs {@code velocity} in this JVM as its main method does, against the YouTube stand-in. */
final class Cli {
    private static YouTubeStandIn standIn;

    record Result(int code, String out, String err) {
    }

    private Cli() {
    }

    /** Starts the stand-in where this JVM's hosts file and trust store settings expect it. */
    static synchronized void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new YouTubeStandIn(Path.of("../stubs/youtube/catalog.json"), Path.of("target/youtube-standin"), 443, 0);
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        }
    }

    static Result run(String... args) throws Exception {
        return run(new ByteArrayOutputStream(), args);
    }

    /** Runs with {@code out} as standard output, which another thread may read while it runs. */
    static Result run(ByteArrayOutputStream out, String... args) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Constructor<VelocityCli> c = VelocityCli.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
        c.setAccessible(true);
        int code = c.newInstance(new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8)).run(args);
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
