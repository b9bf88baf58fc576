package com.ixrolio.velocityprime.codec;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.codec.h264.H264Decoder;
import com.ixrolio.velocityprime.codec.hw.HardwareVideo;
import com.ixrolio.velocityprime.codec.vp9.Vp9Decoder;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

/** Picks the hardware or pure-Java decoder for a video track. */
public final class VideoDecoders {

    private VideoDecoders() {}

    /** Whether there is a decoder for this codec — the Java decoders plus whatever the
     * hardware decoder can do. */
    public static boolean supports(Codec codec) {
        // H.264 and VP9 always count as supported through the Java decoders, whatever the hardware
        // path offers.
        return codec == Codec.H264 || codec == Codec.VP9 || HardwareVideo.supports(codec);
    }

    /** Which kind of decoder {@link #create} would pick for this track. */
    public static String describe(Track track) {
        // Checks hardware support without knowing whether the caller will pass allowHardware =
        // false.
        if (HardwareVideo.supports(track.codec())) {
            return track.codec() + " (GPU)";
        }
        return track.codec() == Codec.H264 || track.codec() == Codec.VP9
                ? track.codec() + " (Java)" : "none";
    }

    /** A decoder for {@code track}'s codec, preferring hardware, falling back to Java. */
    public static VideoDecoder create(Track track) {
        return create(track, true);
    }

    /**
     * A decoder for {@code track}'s codec.
     *
     * @param allowHardware {@code false} skips the hardware attempt
     */
    public static VideoDecoder create(Track track, boolean allowHardware) {
        VideoDecoder decoder = make(track, allowHardware);
        // AVI tracks get their frames restamped from the queued packet PTS values
        return "avi".equals(track.codecTag()) ? new DecodeOrderStamps(decoder) : decoder;
    }

    private static VideoDecoder make(Track track, boolean allowHardware) {
        if (allowHardware) {
            // A null result means no hardware decoder for this track, so the Java decoders below
            // are tried.
            VideoDecoder hardware = HardwareVideo.create(track);
            if (hardware != null) return hardware;
        }
        if (track.codec() == Codec.H264) {
            return new H264Decoder(track.config());
        }
        if (track.codec() == Codec.VP9) {
            return new Vp9Decoder();
        }
        throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                "No decoder for " + track.codec() + " video here (" + track.codecTag() + ")");
    }

    /** Simple class name of the decoder, looking through the AVI restamping wrapper. */
    public static String name(VideoDecoder decoder) {
        // Unwrap first, so the AVI wrapper's own class name is never reported.
        if (decoder instanceof DecodeOrderStamps stamps) decoder = stamps.inner();
        return decoder.getClass().getSimpleName();
    }

    /** Whether the decoder is hardware-backed. */
    public static boolean isHardware(VideoDecoder decoder) {
        if (decoder instanceof DecodeOrderStamps stamps) decoder = stamps.inner();
        // Only Vp9Decoder and an H264Decoder whose accelerated() is false count as software; every
        // other class counts as hardware.
        return !(decoder instanceof Vp9Decoder)
                && (!(decoder instanceof H264Decoder h264) || h264.accelerated());
    }
}
