package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.VelocityException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Which streams to download: a mode, quality caps, codec preferences, then
 * container, language and DRC (stable volume)
 * (see {@link #select(VideoInfo)}/{@link #candidates(VideoInfo)}).
 *
 * <p>Rules are built up with a fluent, immutable API. As a quick convenience,
 * {@link #parse} accepts a shorthand: {@code best}, {@code worst},
 * {@code audio}, {@code video}, {@code muxed}, {@code 720p} or {@code itag:137+140}.
 *
 * <pre>{@code
 * var f = FormatSelector.best().maxHeight(1080).preferCodecs(Codec.AV1, Codec.VP9);
 * Selection picked = f.select(info);
 * }</pre>
 */
public final class FormatSelector {

    /** What the selected streams must cover. */
    public enum Mode {
        /** Best video plus the matching/best audio. */
        VIDEO_AND_AUDIO,
        VIDEO_ONLY, AUDIO_ONLY,
        /** Single streams that already carry both tracks. */
        MUXED_ONLY
    }

    private final Mode mode;
    private final int maxHeight;
    private final int minHeight;
    private final double maxFps;
    private final long maxBitrate;
    private final List<Codec> videoPreference;
    private final List<Codec> audioPreference;
    private final Set<Codec> allowedCodecs;
    private final boolean allowHdr;
    private final boolean preferDrc;
    private final String audioLanguage;
    private final String container;
    private final int videoItag;
    private final int audioItag;
    private final boolean worst;
    private final boolean preferHls;
    /** audioLanguage as a whole word, for track names; null when no language is preferred. */
    private final Pattern audioLanguageWord;

    private FormatSelector(Mode mode, int maxHeight, int minHeight, double maxFps, long maxBitrate,
                           List<Codec> videoPreference, List<Codec> audioPreference, Set<Codec> allowedCodecs,
                           boolean allowHdr, boolean preferDrc, String audioLanguage, String container,
                           int videoItag, int audioItag, boolean worst, boolean preferHls) {
        this.mode = mode;
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
        this.maxFps = maxFps;
        this.maxBitrate = maxBitrate;
        // Copied so the selector stays immutable even if a Draft list is changed later.
        this.videoPreference = List.copyOf(videoPreference);
        this.audioPreference = List.copyOf(audioPreference);
        this.allowedCodecs = Set.copyOf(allowedCodecs);
        this.allowHdr = allowHdr;
        this.preferDrc = preferDrc;
        this.audioLanguage = audioLanguage;
        this.container = container;
        this.videoItag = videoItag;
        this.audioItag = audioItag;
        this.worst = worst;
        this.preferHls = preferHls;
        this.audioLanguageWord = audioLanguage == null ? null
            : Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(audioLanguage) + "(?![\\p{L}\\p{N}])");
    }

    public static FormatSelector best() {
        // In these defaults, 0 means no cap, -1 means no pinned itag, and H264 and OPUS are
        // preferred first.
        return new FormatSelector(Mode.VIDEO_AND_AUDIO, 0, 0, 0, 0,
            List.of(Codec.H264, Codec.VP9, Codec.AV1), List.of(Codec.OPUS, Codec.AAC),
            EnumSet.allOf(Codec.class), false, false, null, null, -1, -1, false, false);
    }

    public static FormatSelector worst() {
        // worst reverses only the resolution order for video and the bitrate order for audio. fps
        // and codec order stay best-first.
        return best().copy(b -> b.worst = true);
    }

    public static FormatSelector audioOnly() {
        return best().mode(Mode.AUDIO_ONLY);
    }

    public static FormatSelector videoOnly() {
        return best().mode(Mode.VIDEO_ONLY);
    }

    /** Parses a shorthand selector: best, worst, audio, video, muxed, 720p or itag:137+140. */
    public static FormatSelector parse(String spec) {
        String s = spec.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            // A blank spec means best.
            case "best", "" -> best();
            case "worst" -> worst();
            case "audio", "bestaudio", "audio-only" -> audioOnly();
            case "video", "bestvideo", "video-only" -> videoOnly();
            case "muxed", "progressive" -> best().mode(Mode.MUXED_ONLY);
            default -> {
                if (s.startsWith("itag:")) {
                    // "itag:137+140" pins 137 and 140, while "itag:22" pins 22 with audio -1.
                    // Non-numeric parts throw NumberFormatException.
                    String[] parts = s.substring(5).split("\\+");
                    int v = Integer.parseInt(parts[0].trim());
                    int a = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
                    yield best().itags(v, a);
                }
                // Both "720p" and "720" cap the height at 720. Only 2 to 4 digits are accepted.
                String h = s.endsWith("p") ? s.substring(0, s.length() - 1) : s;
                if (h.matches("\\d{2,4}")) {
                    yield best().maxHeight(Integer.parseInt(h));
                }
                throw new IllegalArgumentException("Unknown format selector '" + spec
                    + "'. Use best, worst, audio, video, muxed, 720p or itag:137+140");
            }
        };
    }

    public FormatSelector mode(Mode m) {
        return copy(b -> b.mode = Objects.requireNonNull(m));
    }

    /** Highest acceptable resolution height (0 = no cap). */
    public FormatSelector maxHeight(int px) {
        // Negative values clamp to 0, which disables the cap.
        return copy(b -> b.maxHeight = Math.max(0, px));
    }

    /** Lowest acceptable resolution height (0 = no floor). */
    public FormatSelector minHeight(int px) {
        return copy(b -> b.minHeight = Math.max(0, px));
    }

    public FormatSelector maxFps(double fps) {
        return copy(b -> b.maxFps = Math.max(0, fps));
    }

    /** Upper bound on stream bitrate in bits/second (0 = no cap). */
    public FormatSelector maxBitrate(long bps) {
        return copy(b -> b.maxBitrate = Math.max(0, bps));
    }

    /** Codec preference, most wanted first; video and audio codecs go to their own lists. */
    public FormatSelector preferCodecs(Codec... codecs) {
        List<Codec> v = new ArrayList<>();
        List<Codec> a = new ArrayList<>();
        for (Codec c : codecs) {
            (c.isVideo() ? v : a).add(c);
        }
        return copy(b -> {
            // The given codecs move to the front and the rest keep their order without repeats.
            // preferCodecs(AV1) on [H264, VP9, AV1] gives [AV1, H264, VP9]. An empty side leaves
            // that list unchanged.
            if (!v.isEmpty()) b.videoPreference = merge(v, b.videoPreference);
            if (!a.isEmpty()) b.audioPreference = merge(a, b.audioPreference);
        });
    }

    /** Codecs that may be used at all; anything else is never selected. An empty set allows all. */
    public FormatSelector allowCodecs(Set<Codec> codecs) {
        // The empty check must come first, because EnumSet.copyOf throws on an empty collection
        // that is not an EnumSet.
        return copy(b -> b.allowedCodecs = codecs.isEmpty() ? EnumSet.allOf(Codec.class) : EnumSet.copyOf(codecs));
    }

    public FormatSelector allowHdr(boolean allow) {
        return copy(b -> b.allowHdr = allow);
    }

    /** Prefer DRC (stable volume) audio streams, or non-DRC ones when false. */
    public FormatSelector preferStableVolume(boolean prefer) {
        return copy(b -> b.preferDrc = prefer);
    }

    /** Prefer an audio language (BCP-47 prefix, e.g. "en"); falls back to the default track. */
    public FormatSelector audioLanguage(String language) {
        // Lowercased because languageRank compares against lowercased track ids and names.
        return copy(b -> b.audioLanguage = language == null ? null : language.toLowerCase(Locale.ROOT));
    }

    /** Prefer a container for the chosen streams's format ("mp4" or "webm"). */
    public FormatSelector container(String c) {
        // Compared with equals against each format's container, so it matches only formats
        // reporting the same lowercase string.
        return copy(b -> b.container = c == null ? null : c.toLowerCase(Locale.ROOT));
    }

    /** Pin explicit itags (a video-only / audio-only pair, or a single muxed itag with -1). */
    public FormatSelector itags(int video, int audio) {
        return copy(b -> {
            // In candidates, values <= 0 count as not pinned.
            b.videoItag = video;
            b.audioItag = audio;
        });
    }

    /** Put HLS playlists ahead of adaptive streams. */
    public FormatSelector preferHls(boolean prefer) {
        return copy(b -> b.preferHls = prefer);
    }

    public Mode mode() {
        return mode;
    }

    public int maxHeight() {
        return maxHeight;
    }

    /** The single best selection; throws if the catalog has no match. */
    public Selection select(VideoInfo info) {
        List<Selection> c = candidates(info);
        if (c.isEmpty()) {
            throw new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
                "No stream of " + info.id() + " matches " + this);
        }
        return c.get(0);
    }

    /**
     * All viable selections in preference order. Outside live streams and
     * without an HLS preference, adaptive picks come first.
     */
    public List<Selection> candidates(VideoInfo info) {
        List<MediaFormat> all = info.formats();
        // Keeps insertion order and drops repeated selections, so fallbacks never duplicate
        // earlier picks.
        LinkedHashSet<Selection> out = new LinkedHashSet<>();
        // Pinned itags bypass every filter and ranking. Unknown itags resolve to null, and if both
        // are null the result is empty, so select throws.
        if (videoItag > 0 || audioItag > 0) {
            MediaFormat v = videoItag > 0 ? info.format(videoItag).orElse(null) : null;
            MediaFormat a = audioItag > 0 ? info.format(audioItag).orElse(null) : null;
            // A pinned video-only itag with no pinned audio gets the best-ranked audio, but only
            // in VIDEO_AND_AUDIO mode.
            if (v != null && a == null && !v.hasAudio() && mode == Mode.VIDEO_AND_AUDIO) {
                a = bestAudio(all);
            }
            // A single pinned muxed itag serves as both video and audio.
            if (v != null && v.isMuxed() && audioItag <= 0) a = v;
            if (v != null || a != null) out.add(new Selection(v, a));
            return new ArrayList<>(out);
        }

        // HLS formats are kept out of the adaptive and muxed buckets and ranked on their own.
        List<MediaFormat> videos = rankVideo(all.stream().filter(f -> f.hasVideo() && !f.hasAudio() && !f.isHls()).toList());
        List<MediaFormat> audios = rankAudio(all.stream().filter(f -> f.hasAudio() && !f.hasVideo() && !f.isHls()).toList());
        List<MediaFormat> muxed = rankVideo(all.stream().filter(f -> f.isMuxed() && !f.isHls()).toList());
        List<MediaFormat> hls = rankVideo(all.stream().filter(MediaFormat::isHls).toList());

        switch (mode) {
            case VIDEO_ONLY -> {
                // Muxed and HLS fallbacks are used only for their video side here.
                videos.forEach(v -> out.add(new Selection(v, null)));
                // muxed and HLS streams as fallbacks
                muxed.forEach(m -> out.add(new Selection(m, null)));
                hls.forEach(h -> out.add(new Selection(h, null)));
            }
            case AUDIO_ONLY -> {
                audios.forEach(a -> out.add(new Selection(null, a)));
                muxed.forEach(m -> out.add(new Selection(null, m)));
                hls.forEach(h -> out.add(new Selection(null, h)));
            }
            case MUXED_ONLY -> muxed.forEach(m -> out.add(new Selection(m, m)));
            case VIDEO_AND_AUDIO -> {
                // The top-ranked audio only gates pairing. Each video gets its own match from
                // matchingAudio.
                MediaFormat audio = audios.isEmpty() ? null : audios.get(0);
                List<Selection> adaptive = new ArrayList<>();
                if (audio != null) {
                    for (MediaFormat v : videos) adaptive.add(new Selection(v, matchingAudio(v, audios)));
                }
                List<Selection> single = new ArrayList<>();
                muxed.forEach(m -> single.add(new Selection(m, m)));
                List<Selection> playlists = new ArrayList<>();
                hls.forEach(h -> playlists.add(new Selection(h, h)));
                // Live streams or an HLS preference put playlists first, then adaptive pairs.
                // Muxed streams are not added in this branch.
                if (info.live() || preferHls) {
                    out.addAll(playlists);
                    out.addAll(adaptive);
                } else {
                    out.addAll(adaptive);
                    // Muxed streams go ahead of HLS unless the best HLS variant is taller.
                    int muxedHeight = muxed.isEmpty() ? 0 : muxed.get(0).height();
                    int hlsHeight = hls.isEmpty() ? 0 : hls.get(0).height();
                    // On equal heights, muxed streams go ahead of HLS.
                    if (hlsHeight > muxedHeight) {
                        out.addAll(playlists);
                        out.addAll(single);
                    } else {
                        out.addAll(single);
                        out.addAll(playlists);
                    }
                }
                // As a last resort, audio alone is offered when nothing with video qualified.
                if (out.isEmpty() && audio != null) out.add(new Selection(null, audio));
            }
        }
        return new ArrayList<>(out);
    }

    /** Audio pairing a video: with a container preference set, the first audio in the video's container; otherwise the best-ranked audio. */
    private MediaFormat matchingAudio(MediaFormat video, List<MediaFormat> audios) {
        if (container != null) {
            // Takes the first audio in ranked order with the same container as the video. If none
            // matches, the top-ranked audio is used. The caller guarantees audios is non-empty.
            for (MediaFormat a : audios) if (a.container().equals(video.container())) return a;
        }
        return audios.get(0);
    }

    private MediaFormat bestAudio(List<MediaFormat> all) {
        // Same filter as the audio bucket in candidates.
        List<MediaFormat> a = rankAudio(all.stream().filter(f -> f.hasAudio() && !f.hasVideo() && !f.isHls()).toList());
        return a.isEmpty() ? null : a.get(0);
    }

    private boolean videoAllowed(MediaFormat f) {
        if (!allowedCodecs.contains(f.videoCodec())) return false;
        if (f.audioCodec() != null && !allowedCodecs.contains(f.audioCodec())) return false;
        if (!allowHdr && f.hdr()) return false;
                        // Caps compare the short edge of the frame, so portrait 1080x1920 counts
                        // as 1080. An unknown width (0) falls back to the height.
                        if (f.height() > 0 && maxHeight > 0
                            && Math.min(f.height(), f.width() > 0 ? f.width() : f.height()) > maxHeight) return false;
                        if (f.height() > 0 && minHeight > 0
                            && Math.min(f.height(), f.width() > 0 ? f.width() : f.height()) < minHeight) return false;
        // The 0.5 slack lets a 30 fps cap still admit a stream reporting 30.4.
        if (maxFps > 0 && f.fps() > maxFps + 0.5) return false;
        return maxBitrate <= 0 || f.bitrate() <= maxBitrate;
    }

    /** Best-first video order. */
    List<MediaFormat> rankVideo(List<MediaFormat> formats) {
        List<MediaFormat> ok = new ArrayList<>(formats.stream().filter(this::videoAllowed).toList());
        // Sort by the short edge of the frame, so portrait videos rank like their landscape equivalents.
        Comparator<MediaFormat> byRes = Comparator.comparingInt(f ->
            Math.min(f.height(), f.width() > 0 ? f.width() : f.height()));
        // Order is resolution, then higher fps, then codec preference, then container match, then
        // higher bitrate.
        Comparator<MediaFormat> cmp = (worst ? byRes : byRes.reversed())
            .thenComparing(Comparator.comparingDouble(MediaFormat::fps).reversed())
            .thenComparingInt(f -> rank(videoPreference, f.videoCodec()))
            .thenComparingInt(f -> container != null && f.container().equals(container) ? 0 : 1)
            .thenComparing(Comparator.comparingLong(MediaFormat::bitrate).reversed());
        ok.sort(cmp);
        return ok;
    }

    /** Best-first audio order. */
    List<MediaFormat> rankAudio(List<MediaFormat> formats) {
        // Audio is filtered only by codec. Height, fps, bitrate and HDR limits do not apply.
        List<MediaFormat> ok = new ArrayList<>(formats.stream().filter(f -> allowedCodecs.contains(f.audioCodec())).toList());
        // Order is language, then DRC match, then container match, then codec preference, then
        // bitrate (ascending when worst).
        Comparator<MediaFormat> cmp = Comparator.<MediaFormat>comparingInt(f -> languageRank(f))
            .thenComparingInt(f -> f.drc() == preferDrc ? 0 : 1)
            .thenComparingInt(f -> container != null && f.container().equals(container) ? 0 : 1)
            .thenComparingInt(f -> rank(audioPreference, f.audioCodec()))
            .thenComparing(worst ? Comparator.comparingLong(MediaFormat::bitrate)
                                 : Comparator.comparingLong(MediaFormat::bitrate).reversed());
        ok.sort(cmp);
        return ok;
    }

    private int languageRank(MediaFormat f) {
        if (audioLanguage != null) {
            // The track id must start with the language, while the name must contain it as a whole word.
            String id = f.audioTrackId() == null ? "" : f.audioTrackId().toLowerCase(Locale.ROOT);
            String name = f.audioTrackName() == null ? "" : f.audioTrackName().toLowerCase(Locale.ROOT);
            if (id.startsWith(audioLanguage) || audioLanguageWord.matcher(name).find()) return 0;
        }
        // Ranks are 0 for a language match, 1 for the default track and 2 for anything else.
        return f.defaultAudio() ? 1 : 2;
    }

    private static int rank(List<Codec> pref, Codec c) {
        int i = pref.indexOf(c);
        // Unlisted codecs rank after all listed ones and tie among themselves.
        return i < 0 ? pref.size() : i;
    }

    private static List<Codec> merge(List<Codec> first, List<Codec> rest) {
        // The order of first wins, and later duplicates are dropped.
        LinkedHashSet<Codec> s = new LinkedHashSet<>(first);
        s.addAll(rest);
        return new ArrayList<>(s);
    }

    /** Fluent-builder working state; copied into a fresh immutable selector per call. */
    private static final class Draft {
        Mode mode;
        int maxHeight;
        int minHeight;
        double maxFps;
        long maxBitrate;
        List<Codec> videoPreference;
        List<Codec> audioPreference;
        Set<Codec> allowedCodecs;
        boolean allowHdr;
        boolean preferDrc;
        String audioLanguage;
        String container;
        int videoItag;
        int audioItag;
        boolean worst;
        boolean preferHls;
    }

    /**
     * Every field passes through Draft and back through the constructor, so a new field must be
     * added to Draft, this copy and the constructor.
     */
    private FormatSelector copy(Consumer<Draft> change) {
        Draft d = new Draft();
        d.mode = mode; d.maxHeight = maxHeight; d.minHeight = minHeight; d.maxFps = maxFps; d.maxBitrate = maxBitrate;
        d.videoPreference = videoPreference; d.audioPreference = audioPreference; d.allowedCodecs = allowedCodecs;
        d.allowHdr = allowHdr; d.preferDrc = preferDrc; d.audioLanguage = audioLanguage; d.container = container;
        d.videoItag = videoItag; d.audioItag = audioItag; d.worst = worst; d.preferHls = preferHls;
        change.accept(d);
        return new FormatSelector(d.mode, d.maxHeight, d.minHeight, d.maxFps, d.maxBitrate, d.videoPreference,
            d.audioPreference, d.allowedCodecs, d.allowHdr, d.preferDrc, d.audioLanguage, d.container,
            d.videoItag, d.audioItag, d.worst, d.preferHls);
    }

    @Override
    public String toString() {
        // This text appears in the no-match error from select.
        StringBuilder b = new StringBuilder(mode.name().toLowerCase(Locale.ROOT));
        if (worst) b.append(" worst");
        if (maxHeight > 0) b.append(" <=").append(maxHeight).append('p');
        if (minHeight > 0) b.append(" >=").append(minHeight).append('p');
        if (maxFps > 0) b.append(" <=").append(maxFps).append("fps");
        if (maxBitrate > 0) b.append(" <=").append(maxBitrate / 1000).append("kbps");
        if (videoItag > 0 || audioItag > 0) b.append(" itag ").append(videoItag).append('+').append(audioItag);
        if (container != null) b.append(' ').append(container);
        b.append(" codecs ").append(videoPreference);
        return b.toString();
    }

}
