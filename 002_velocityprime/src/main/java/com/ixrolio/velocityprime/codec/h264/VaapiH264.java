package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.codec.VideoDecoder;

/**
 * Facade for the FFM VA-API H.264 backend: {@link #supported()} probes whether the display offers an
 * H.264 decode profile, and {@link #create(byte[])} builds a decoder on it.
 */
public final class VaapiH264 {
    /** The message of the most recent failed {@link #supported()} probe. */
    private static volatile String lastError;
    private VaapiH264() {}

    /** True when this host has a VA-API display with an H.264 VLD decode profile. */
    public static boolean supported() {
        // Without the VA runtime, no display is opened.
        if (!Va.available()) return false;
        VaapiAccel accel = null;
        try {
            // The probe uses its own display and always closes it in the finally block.
            accel = new VaapiAccel();
            // accept a decode config for either the High or the Main profile
            boolean ok = accel.canDecode(7) || accel.canDecode(6);
            if (!ok) {
                // the driver opened but offers no usable H.264 VLD profile
                VelocityLog.debug("VA-API display has no H.264 decode profile; it offers "
                        + accel.profiles());
            }
            return ok;
        } catch (Throwable t) {
            // Only a thrown failure updates the message; a display lacking the profile keeps the
            // previous one.
            lastError = t.getMessage();
            VelocityLog.debug("VA-API unavailable: " + t.getMessage());
            return false;
        } finally {
            if (accel != null) accel.close();
        }
    }

    /** An H.264 decoder on a fresh VA display, set up from the avcC record. */
    public static VideoDecoder create(byte[] avcC) {
        // Each decoder opens and owns its own VA display.
        return new H264Decoder(avcC, new VaapiAccel());
    }

    /** Why the VA-API probe failed, or the VA runtime's error when it is unavailable. */
    public static String error() {
        return Va.available() ? lastError : Va.error();
    }
}
