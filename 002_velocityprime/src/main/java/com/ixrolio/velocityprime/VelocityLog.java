package com.ixrolio.velocityprime;

/**
 * Logging facade. Velocity logs through the JDK {@link System.Logger logging API}; this class
 * adds a leveled API, a replaceable log sink, and a minimum level — without pulling in any
 * logging framework of its own.
 *
 * <p>By default messages go to {@code System.Logger("Velocity")}. Applications can redirect
 * everything through a custom {@link Sink}:</p>
 *
 * <pre>{@code
 * VelocityLog.setSink((level, msg, err) -> console.append(msg)); // redirect to your own sink
 * VelocityLog.setLevel(VelocityLog.Level.DEBUG); // enable verbose diagnostics
 * }</pre>
 */
public final class VelocityLog {

    /** Velocity-specific verbosity levels. These map to the JDK System.Logger levels. */
    public enum Level { DEBUG, INFO, WARN, ERROR }

    /** Destination for log records. */
    @FunctionalInterface
    public interface Sink {
        /** @param error nullable throwable associated with the message. */
        void log(Level level, String message, Throwable error);
    }

    private static final java.lang.System.Logger SYSTEM = java.lang.System.getLogger("Velocity");

    /** Default sink: delegate to the JDK System.Logger. */
    private static final Sink DEFAULT = (level, message, error) -> {
        // An exhaustive switch over Level, so adding a level without a mapping fails to compile.
        // WARN becomes the JDK's WARNING.
        java.lang.System.Logger.Level l = switch (level) {
            case DEBUG -> java.lang.System.Logger.Level.DEBUG;
            case INFO -> java.lang.System.Logger.Level.INFO;
            case WARN -> java.lang.System.Logger.Level.WARNING;
            case ERROR -> java.lang.System.Logger.Level.ERROR;
        };
        if (error != null) SYSTEM.log(l, message, error);
        else SYSTEM.log(l, message);
    };

    /**
     * Volatile so a sink or level set on one thread is seen by logging calls on any other, without
     * locking.
     */
    private static volatile Sink sink = DEFAULT;
    private static volatile Level minLevel = Level.INFO;

    private VelocityLog() {}

    /** Replace the log sink (or {@code null} to restore the default System.Logger sink). */
    public static void setSink(Sink newSink) {
        // Null restores the System.Logger sink rather than disabling logging.
        sink = newSink == null ? DEFAULT : newSink;
    }

    /** Minimum level that reaches the sink. Default {@link Level#INFO}. */
    public static void setLevel(Level level) {
        // Null resets to INFO.
        minLevel = level == null ? Level.INFO : level;
    }

    public static Level level() {
        return minLevel;
    }

    /** Whether {@code lvl} would reach the sink — lets callers avoid building costly messages. */
    public static boolean enabled(Level lvl) {
        // Compares declaration order DEBUG < INFO < WARN < ERROR, so reordering the enum changes
        // what gets filtered.
        return lvl.ordinal() >= minLevel.ordinal();
    }

    public static void debug(String msg) { log(Level.DEBUG, msg, null); }

    public static void info(String msg) { log(Level.INFO, msg, null); }

    public static void warn(String msg) { log(Level.WARN, msg, null); }

    public static void warn(String msg, Throwable t) { log(Level.WARN, msg, t); }

    public static void error(String msg, Throwable t) { log(Level.ERROR, msg, t); }

    public static void log(Level lvl, String msg, Throwable t) {
        // Filtered before the sink runs, but the caller has already built the message string.
        if (!enabled(lvl)) return;
        try {
            sink.log(lvl, msg, t);
        } catch (RuntimeException ignored) {
            // A logger must never break the operation it describes.
        }
    }
}
