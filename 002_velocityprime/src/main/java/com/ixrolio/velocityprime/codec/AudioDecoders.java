/*
 * Maps an audio track's codec to a pure-Java AudioDecoder. supports answers whether a codec is
 * handled, and create builds the decoder from the track's config, sample rate and channel count.
 * Both methods cover the same six codecs, so a codec added to one must be added to the other.
 */
package com.ixrolio.velocityprime.codec;

import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.codec.aac.AacDecoder;
import com.ixrolio.velocityprime.codec.flac.FlacDecoder;
import com.ixrolio.velocityprime.codec.mp3.Mp3Decoder;
import com.ixrolio.velocityprime.codec.opus.OpusDecoder;
import com.ixrolio.velocityprime.codec.pcm.PcmDecoder;
import com.ixrolio.velocityprime.codec.vorbis.VorbisDecoder;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;

/** Picks the pure-Java decoder for an audio track. */
public final class AudioDecoders {

    /**
     * Private constructor, since the class has only static methods.
     */
    private AudioDecoders() {}

    /** Whether there is a pure-Java decoder for this audio codec. */
    public static boolean supports(Codec codec) {
        return codec == Codec.AAC || codec == Codec.FLAC || codec == Codec.PCM
                || codec == Codec.MP3 || codec == Codec.VORBIS || codec == Codec.OPUS;
    }

    /** A decoder for {@code track}'s codec. */
    public static AudioDecoder create(Track track) {
        if (track.codec() == Codec.AAC) {
            return new AacDecoder(track.config(), track.sampleRate(), track.channels());
        }
        if (track.codec() == Codec.FLAC) {
            return new FlacDecoder(track.config(), track.sampleRate(), track.channels());
        }
        if (track.codec() == Codec.OPUS) {
            return new OpusDecoder(track.config(), track.sampleRate(), track.channels());
        }
        if (track.codec() == Codec.VORBIS) {
            return new VorbisDecoder(track.config(), track.sampleRate(), track.channels());
        }
        if (track.codec() == Codec.MP3) {
            // MP3 is the only decoder built without the track's config bytes.
            return new Mp3Decoder(track.sampleRate(), track.channels());
        }
        if (track.codec() == Codec.PCM) {
            return new PcmDecoder(track.config(), track.sampleRate(), track.channels());
        }
        // Reached for every codec that supports() rejects, so callers can check supports() first
        // to avoid this exception.
        throw new VelocityException(VelocityException.Reason.UNSUPPORTED,
                "No Java decoder for " + track.codec() + " audio yet");
    }
}
