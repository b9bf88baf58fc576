package com.ixrolio.velocityprime.codec.hw;

import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.h264.VaapiH264;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GPU decoders behind one door: NVDEC where an NVIDIA driver is present, then Media Foundation
 * on Windows or VA-API (H.264) elsewhere. Every probe is cached per codec.
 */
public final class HardwareVideo {

    private enum Backend { NVDEC, MEDIA_FOUNDATION, VAAPI, NONE }

    private static final Map<Codec, Backend> BACKENDS = new ConcurrentHashMap<>();

    private HardwareVideo() {}

    /** Whether some hardware backend here decodes {@code codec}. */
    public static boolean supports(Codec codec) {
        return backend(codec) != Backend.NONE;
    }

    private static Backend backend(Codec codec) {
        return BACKENDS.computeIfAbsent(codec, c -> nvdec(c) ? Backend.NVDEC
                : mediaFoundation(c) ? Backend.MEDIA_FOUNDATION : vaapi(c) ? Backend.VAAPI : Backend.NONE);
    }

    /** A hardware decoder for the track, or null when no hardware path takes it. Never throws. */
    public static VideoDecoder create(Track track) {
        Codec c = track.codec();
        try {
            switch (backend(c)) {
                case NVDEC -> { return new NvdecDecoder(nvId(c), track.config()); }
                case MEDIA_FOUNDATION -> { return new MfDecoder(c == Codec.H264, track.config(), track.width(), track.height()); }
                case VAAPI -> { return VaapiH264.create(track.config()); }
                case NONE -> { return null; }
            }
        } catch (Throwable t) {
            VelocityLog.debug("Hardware " + c + " decoder failed to open, using Java: " + t.getMessage());
        }
        return null;
    }

    /** One line for {@code velocity doctor}: the backend in use and its codecs, or why there is none. */
    public static String status() {
        List<String> codecs = new ArrayList<>();
        for (Codec c : new Codec[] {Codec.H264, Codec.VP9, Codec.AV1}) {
            if (supports(c)) codecs.add(c.toString());
        }
        if (Nv.available()) return "NVDEC on " + Nv.device() + " " + codecs;
        if (Com.available()) return codecs.isEmpty()
                ? "none (Media Foundation has no hardware decoder for H264 or VP9)" : "Media Foundation " + codecs;
        if (!codecs.isEmpty()) return "VA-API " + codecs;
        String va = VaapiH264.error();
        return "none (NVDEC: " + Nv.error() + "; Media Foundation: " + Com.error()
                + "; VA-API: " + (va == null ? "no H.264 decode profile" : va) + ")";
    }

    private static int nvId(Codec c) {
        return switch (c) {
            case H264 -> Nv.CODEC_H264;
            case VP9 -> Nv.CODEC_VP9;
            case AV1 -> Nv.CODEC_AV1;
            default -> -1;
        };
    }

    private static boolean nvdec(Codec c) {
        return nvId(c) >= 0 && Nv.supports(nvId(c));
    }

    private static boolean mediaFoundation(Codec c) {
        if (!Com.available() || (c != Codec.H264 && c != Codec.VP9)) return false;
        // Opening a decoder is the only reliable probe: the VP9 transform is an optional extension.
        try {
            new MfDecoder(c == Codec.H264, null, 1280, 720).close();
            return true;
        } catch (Throwable t) {
            VelocityLog.debug("Media Foundation " + c + " decoder unavailable: " + t.getMessage());
            return false;
        }
    }

    private static boolean vaapi(Codec c) {
        return c == Codec.H264 && VaapiH264.supported();
    }
}
