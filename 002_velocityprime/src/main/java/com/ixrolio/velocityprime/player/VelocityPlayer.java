package com.ixrolio.velocityprime.player;

import com.ixrolio.velocityprime.Velocity;
import com.ixrolio.velocityprime.VelocityException;
import com.ixrolio.velocityprime.VelocityLog;
import com.ixrolio.velocityprime.audio.PcmStream;
import com.ixrolio.velocityprime.audio.Resampler;
import com.ixrolio.velocityprime.audio.TimeStretcher;
import com.ixrolio.velocityprime.codec.AudioDecoder;
import com.ixrolio.velocityprime.codec.AudioDecoders;
import com.ixrolio.velocityprime.codec.VideoDecoder;
import com.ixrolio.velocityprime.codec.VideoDecoders;
import com.ixrolio.velocityprime.codec.VideoFrameSink;
import com.ixrolio.velocityprime.codec.hw.HardwareVideo;
import com.ixrolio.velocityprime.media.Demuxer;
import com.ixrolio.velocityprime.media.Demuxers;
import com.ixrolio.velocityprime.media.Packet;
import com.ixrolio.velocityprime.media.SeekIndex;
import com.ixrolio.velocityprime.media.Track;
import com.ixrolio.velocityprime.model.Codec;
import com.ixrolio.velocityprime.model.FormatSelector;
import com.ixrolio.velocityprime.model.Selection;
import com.ixrolio.velocityprime.model.VideoInfo;
import com.ixrolio.velocityprime.net.StreamSource;
import com.ixrolio.velocityprime.video.BandWorker;
import com.ixrolio.velocityprime.video.Blur;
import com.ixrolio.velocityprime.video.YuvConverter;
import com.ixrolio.velocityprime.youtube.VideoResolver;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The actual player: load something, and it decodes, buffers and keeps the picture
 * in time with the sound, on its own threads. Reading {@link #frame()} each tick
 * gives the frame to draw.
 *
 * <h3>Pipeline</h3> Loading, decoding and converting all happen off the caller's
 * thread, so showing a picture never waits on them. Picture and sound are kept in
 * step by the sound.
 */
public final class VelocityPlayer implements AutoCloseable {

	private static final AtomicInteger IDS = new AtomicInteger();

	private final Velocity velocity;
	private final PlayerOptions options;
	private final int id = IDS.incrementAndGet();
	private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

	private final ExecutorService events;
	private final Object lock = new Object();

	private final List<VideoFrame> allFrames = new ArrayList<>();
	private final ArrayBlockingQueue<VideoFrame> free = new ArrayBlockingQueue<>(32);

	private volatile PlayerState state = PlayerState.IDLE;
	private volatile VideoInfo info;
	private volatile Selection selection;
	private volatile String sourceLabel;
	private volatile MediaSource videoSource;
	private volatile MediaSource audioSource;
	private volatile List<Selection> candidates = List.of();
	private volatile int candidateIndex;

	private volatile FormatSelector selector;
	private volatile double volume;
	private volatile double speed;
	private volatile boolean paused;
	private volatile boolean looping;
	private volatile boolean autoQuality;
	private volatile long lastSwitchAt;
	// The last height we failed at, and when: each repeat of the same failure doubles
	// the wait before stepping back up to it (30 s up to 5 min)
	private volatile int failedHeight = Integer.MAX_VALUE;
	private volatile long failedAt;
	private volatile long failBackoff = 30_000_000_000L;
	private volatile double duration = -1;
	private volatile VelocityException lastError;

	private volatile Session session;
	private volatile Session finished; // the session that played to the end, for stats()

	private volatile VideoFrame current;
	private volatile VideoFrame held; // handed out by frame(), must survive publish()
	private volatile long frameVersion;
	private volatile int outW, outH;
	private volatile double fps;
	private volatile int restarts;
	private volatile boolean hardware;
	private volatile String decoder = "";
	private volatile int stalls;

	private volatile boolean closed;
	private long loadToken;

	// Converter code is interpreted by the JVM at first; a few hundred converts on a
	// placeholder frame get it compiled before the first real frame needs it.
	private static final AtomicBoolean WARMED = new AtomicBoolean();

	private static final int DEEP_QUEUE = 6;
	private static final double LOW_WATER = 0.25;

	private static void warmUp(PixelFormat format) {
		// The warm-up runs once per JVM, whatever the number of players.
		if (!WARMED.compareAndSet(false, true)) {
			return;
		}
		// Off the caller's thread, at low priority so real decoding never waits behind it
		Thread t = new Thread(() -> {
			int w = 320, h = 180;
			byte[] y = new byte[w * h];
			byte[] u = new byte[w * h / 4];
			byte[] v = new byte[w * h / 4];
			for (int i = 0; i < y.length; i++) {
				y[i] = (byte) i;
			}
			YuvConverter c = new YuvConverter();
			// A format with no bytes per pixel can't be converted into a buffer, so RGBA is used
			// for the warm-up.
			PixelFormat f = format.bytesPerPixel() > 0 ? format : PixelFormat.RGBA;
			ByteBuffer out = ByteBuffer.allocate(w * h * f.bytesPerPixel());
			ByteBuffer small = ByteBuffer.allocate(w / 2 * (h / 2) * f.bytesPerPixel());

			for (int i = 0; i < 400; i++) {
				c.convert(y, u, v, 0, 0, w, w / 2, w, h, false, true, out, f, w, h, true);
				c.convert(y, u, v, 0, 0, w, w / 2, w, h, false, true, small, f, w / 2, h / 2, true);
			}
		}, "velocity-prime-warmup");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public VelocityPlayer(Velocity velocity, PlayerOptions options) {
		warmUp(options.pixelFormat());

		this.velocity = velocity;
		this.options = options;
		this.selector = options.selector();
		this.volume = options.volume();
		this.speed = options.speed();
		this.paused = !options.autoplay();
		this.looping = options.loop();
		this.autoQuality = options.autoQuality();
		// At most one event thread, started on demand and let go after 5 s idle. The queue is
		// unbounded, so listener calls run one at a time in the order they were fired.
		ThreadPoolExecutor ex = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), r -> {
				Thread t = new Thread(r, "velocity-prime-events-" + id);
				t.setDaemon(true);
				return t;
			});

		this.events = ex;
	}

	// --- Listeners ------------------------------------------------------------------

	public void addListener(PlayerListener l) {
		listeners.add(l);
	}

	public void removeListener(PlayerListener l) {
		listeners.remove(l);
	}

	private void fire(Consumer<PlayerListener> c) {
		if (listeners.isEmpty() || closed) {
			return;
		}
		try {
			events.execute(() -> {
				for (PlayerListener l : listeners) {
					try {
						c.accept(l);
					} catch (RuntimeException e) {
						VelocityLog.warn("Player listener threw", e);
					}
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	private void setState(PlayerState s) {
		PlayerState old = state;
		// CLOSED is final: no later state change goes through.
		if (old == s || old == PlayerState.CLOSED) {
			return;
		}
		state = s;
		fire(l -> l.onStateChanged(old, s));
	}

	// --- Loading --------------------------------------------------------------------

	/**
	 * Loads a YouTube URL/id, a direct HTTP(S) media URL, or — if it's an existing
	 * local file path — a local file. Returns the resolved info; the first frame follows.
	 */
	public CompletableFuture<VideoInfo> load(String source) {
		return load(source, 0);
	}

	public CompletableFuture<VideoInfo> load(String source, double startSeconds) {
		// Local files take the direct path rather than a round trip through the resolver.
		Path file = localPath(source);
		if (file != null) {
			load(file, startSeconds);
			// A local file returns at once with null info; it plays without resolving.
			return CompletableFuture.completedFuture(null);
		}

		long token = newLoad();
		CompletableFuture<VideoInfo> f = new CompletableFuture<>();
		velocity.executor().execute(() -> {
			try {
				if (isPlainUrl(source)) {
					// A newer load or stop() has taken over; this one ends without starting a
					// session.
					if (token != loadToken) {
						return;
					}

					MediaSource ms = Demuxers.isPlaylist(source)
						? MediaSource.hls(velocity.http(), source, options.maxHeight(), shortName(source))
						: MediaSource.stream(velocity.http(), StreamSource.fixed(StreamSource.plainUrl(source)),
							shortName(source));
					begin(token, null, null, ms, ms, startSeconds);
					f.complete(null);
					return;
				}
				VideoInfo vi = velocity.resolve(source, VideoResolver.Extras.STREAMS_ONLY);
				if (token != loadToken) {
					return;
				}

				startYouTube(token, vi, startSeconds);
				f.complete(vi);
			} catch (VelocityException e) {
				fail(e);
				f.completeExceptionally(e);
			} catch (RuntimeException e) {
				VelocityException ve = new VelocityException(VelocityException.Reason.UNKNOWN,
					"Couldn't load " + source + ": " + e.getMessage(), e);
				fail(ve);
				f.completeExceptionally(ve);
			}
		});
		return f;
	}

	public void load(Path file) {
		load(file, 0);
	}

	public void load(Path file, double startSeconds) {
		long token = newLoad();
		MediaSource ms = MediaSource.file(file);
		begin(token, null, null, ms, ms, startSeconds);
	}

	public void load(VideoInfo vi, double startSeconds) {
		long token = newLoad();
		startYouTube(token, vi, startSeconds);
	}

	private long newLoad() {
		ensureOpen();

		synchronized (lock) {
			// Incrementing the token makes any load still in flight a no-op in begin() and in the
			// executor task.
			loadToken++;
			stopSession();
			info = null;
			selection = null;
			lastError = null;
			restarts = 0;
			stalls = 0;
			duration = -1;
			setState(PlayerState.LOADING);

			return loadToken;
		}
	}

	/** The local file behind a path or file: URL, or null if it isn't one. */
	private static Path localPath(String s) {
		if (s == null) {
			return null;
		}
		try {
			if (s.startsWith("file:")) {
				return Path.of(URI.create(s));
			}
			if (s.contains("://")) {
				return null;
			}

			Path p = Path.of(s);
			// Only an existing regular file counts as local; anything else is treated as a URL or
			// id.
			return Files.isRegularFile(p) ? p : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** An HTTP(S) URL that isn't a YouTube page (those need resolving). */
	private static boolean isPlainUrl(String s) {
		String l = s.toLowerCase(Locale.ROOT);
		if (!l.startsWith("http://") && !l.startsWith("https://")) {
			return false;
		}
		// Matching is on the lowercased string, so mixed-case YouTube hosts still go to the
		// resolver.
		return !l.contains("youtube.com/") && !l.contains("youtu.be/") && !l.contains("youtube-nocookie.com/");
	}

	private static String shortName(String url) {
		int q = url.indexOf('?');
		String u = q < 0 ? url : url.substring(0, q);
		int slash = u.lastIndexOf('/');
		return slash >= 0 && slash < u.length() - 1 ? u.substring(slash + 1) : u;
	}

	private FormatSelector playableSelector() {
		FormatSelector s = selector;
		// AV1 and VP9 only when the GPU can decode them
		EnumSet<Codec> allowed = EnumSet.of(Codec.H264, Codec.AAC, Codec.OPUS);
		List<Codec> better = new ArrayList<>();
		if (options.hardwareDecoding()) {
			for (Codec c : new Codec[] { Codec.AV1, Codec.VP9 }) {
				if (HardwareVideo.supports(c)) {
					allowed.add(c);
					better.add(c);
				}
			}
		}
		s = s.allowCodecs(allowed);
		if (!better.isEmpty()) {
			// Prefer the codecs the GPU can decode
			s = s.preferCodecs(better.toArray(new Codec[0]));
		}
		if (!options.video()) {
			s = s.mode(FormatSelector.Mode.AUDIO_ONLY);
		} else if (!options.audio()) {
			s = s.mode(FormatSelector.Mode.VIDEO_ONLY);
		}
		return s;
	}

	private void startYouTube(long token, VideoInfo vi, double start) {
		List<Selection> c = new ArrayList<>(playableSelector().candidates(vi));
		c.removeIf(Selection::isHls);

		if (c.isEmpty()) {
			fail(new VelocityException(VelocityException.Reason.NO_MATCHING_FORMAT,
				"No stream of " + vi.id() + " can be played with Prime's decoders (H.264 + AAC)"));
			return;
		}
		info = vi;
		candidates = c;
		candidateIndex = 0;
		duration = vi.durationSeconds() > 0 ? vi.durationSeconds() : -1;
		useCandidate(token, 0, start);
		fire(l -> l.onLoaded(vi, selection));
	}

	private void useCandidate(long token, int index, double start) {
		Selection sel = candidates.get(index);
		candidateIndex = index;
		selection = sel;
		MediaSource v = sel.video() == null
			? null
			: MediaSource.stream(velocity.http(), velocity.source(info, sel.video()), "itag " + sel.video().itag());
		MediaSource a = sel.audio() == null || !sel.audio().hasAudio()
			? null
			: sel.audio() == sel.video()
				? v
				: MediaSource.stream(velocity.http(), velocity.source(info, sel.audio()), "itag " + sel.audio().itag());
		begin(token, sel.describe(), sel, v, a, start);
	}

	private void begin(long token, String label, Selection sel, MediaSource video, MediaSource audio, double start) {
		synchronized (lock) {
			if (token != loadToken || closed) {
				return;
			}
			stopSession();
			videoSource = options.video() ? video : null;
			audioSource = options.audio() ? audio : null;
			sourceLabel = label != null ? label
				: video != null ? video.describe() : audio != null ? audio.describe() : "?";
			Session s = new Session(token, Math.max(0, start));
			session = s;
			s.start();
		}
	}

	private void fail(VelocityException e) {
		lastError = e;
		setState(PlayerState.ERROR);
		fire(l -> l.onError(e));
	}

	private void stopSession() {
		Session s = session;
		session = null;
		if (s != null) {
			s.close();
		}
	}

	// --- Transport ------------------------------------------------------------------

	public void play() {
		paused = false;
		Session s = session;
		// play() after the end starts again from 0.
		if (state == PlayerState.ENDED && s == null) {
			restartAt(0);
			return;
		}
		if (s != null) {
			s.resume();
		}
		if (state == PlayerState.PAUSED) {
			setState(s != null && s.buffering ? PlayerState.BUFFERING : PlayerState.PLAYING);
		}
	}

	public void pause() {
		paused = true;
		Session s = session;
		if (s != null) {
			s.pause();
		}
		if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
			setState(PlayerState.PAUSED);
		}
	}

	public void togglePause() {
		if (paused) {
			play();
		} else {
			pause();
		}
	}

	public void seek(double seconds) {
		double t = Math.max(0, seconds);
		if (duration > 0) {
			// Seeks are clamped to 50 ms before the end, so a seek to the end still has a frame to
			// show.
			t = Math.min(t, Math.max(0, duration - 0.05));
		}
		restartAt(t);
	}

	public void seekBy(double delta) {
		seek(position() + delta);
	}

	private void restartAt(double t) {
		synchronized (lock) {
			if (videoSource == null && audioSource == null) {
				return;
			}

			stopSession();
			Session s = new Session(loadToken, t);
			session = s;
			s.start();
		}
	}

	public void stop() {
		synchronized (lock) {
			loadToken++;
			stopSession();
			videoSource = null;
			audioSource = null;
			VideoFrame shown = current;
			current = null;
			recycle(shown);
			setState(PlayerState.IDLE);
		}
	}

	public void setLooping(boolean on) {
		looping = on;
	}

	/** Lets the player switch qualities on its own to match how playback is going. */
	public void setAutoQuality(boolean on) {
		autoQuality = on;
	}

	public boolean isAutoQuality() {
		return autoQuality;
	}

	public boolean isLooping() {
		return looping;
	}

	public void setVolume(double v) {
		// The volume has a floor of 0 but no upper bound; push() clamps samples that exceed 16
		// bits.
		volume = Math.max(0, v);
		Session s = session;
		if (s != null) {
			s.volumeChanged();
		}
	}

	public double volume() {
		return volume;
	}

	public void setSpeed(double s) {
		if (s < 0.25 || s > 4) {
			throw new IllegalArgumentException("speed must be between 0.25 and 4");
		}
		if (s == speed) {
			return;
		}
		Session cur = session;
		if (cur != null) {
			// This has to run before speed is written. wallElapsed() scales everything since
			// wallStart by the current speed, so rebasing afterwards would rescale past time and
			// make the position jump.
			cur.rebaseWall(speed);
		}

		speed = s;
	}

	public double speed() {
		return speed;
	}

	/** Reimposes the format selection: switches mid-playback if the new selection differs. */
	public void setSelector(FormatSelector s) {
		selector = s;
		VideoInfo vi = info;
		if (vi == null) {
			return;
		}
		List<Selection> c = new ArrayList<>(playableSelector().candidates(vi));
		// HLS renditions aren't played from a resolved video
		c.removeIf(Selection::isHls);
		if (c.isEmpty()) {
			return;
		}
		// With auto-quality on, the stream currently playing keeps its place in the new
		// list rather than jumping to the top
		Session cur = session;
		if (cur != null && cur.started && cur.video != null) {
			candidates = c;
			int keep = 0;
			Selection now = selection;
			if (autoQuality && now != null && now.video() != null) {
				for (int i = 0; i < c.size(); i++) {
					Selection x = c.get(i);
					if (x.video() != null && x.video().itag() == now.video().itag()) {
						keep = i;
						break;
					}
				}
			}
			int to = keep;
			// With auto-quality on and the playing stream found below the top, only the index
			// moves. Otherwise the new top candidate is switched to.
			if (to > 0) {
				candidateIndex = to;
			} else {
				velocity.executor().execute(() -> switchTo(0, "quality change"));
			}
			return;
		}
		double pos = position();
		long token;
		synchronized (lock) {
			token = loadToken;
		}

		startYouTube(token, vi, pos);
	}

	public void setMaxHeight(int height) {
		setSelector(selector.maxHeight(height));
	}

	// --- Frames ---------------------------------------------------------------------

	/**
	 * The frame to draw right now, or null before the first one. There's no pacing
	 * to do here: each frame was already handed to its moment by the time it got here.
	 *
	 * <p>The frame you get is kept out of the pool until the next call, so you can draw
	 * it at your own pace. Frames are pooled and reused, so don't hold on to one past
	 * the next call.
	 */
	public VideoFrame frame() {
		VideoFrame f;
		synchronized (lock) {
			f = current;
			VideoFrame old = held;
			held = f;
			// return the frame the caller was holding, unless it's still the current one
			if (old != null && old != f && old != current) {
				recycle(old);
			}
		}
		return f;
	}

	public long frameVersion() {
		return frameVersion;
	}

	public double position() {
		Session s = session;
		if (s == null) {
			return lastPosition;
		}

		double t = s.clock();
		// Looping: report the position within the current pass
		double len = s.loopLength;
		// While looping the clock keeps rising across passes, so the position wraps. For example,
		// 25 s with a 10 s loop reports 5 s.
		return len > 0 ? t % len : t;
	}

	private volatile double lastPosition;

	public double duration() {
		return duration;
	}

	public PlayerState state() {
		return state;
	}

	public boolean isPaused() {
		return paused;
	}

	public VideoInfo info() {
		return info;
	}

	public Selection selection() {
		return selection;
	}

	public PlayerOptions options() {
		return options;
	}

	public VelocityException lastError() {
		return lastError;
	}

	public String dropBreakdown() {
		Session s = session;
		if (s == null) {
			return "none";
		}

		return "decode " + s.droppedDecode + ", convert " + s.droppedConvert
			+ ", present " + s.droppedPresent;
	}

	public PlayerStats stats() {
		Session s = session != null || state != PlayerState.ENDED ? session : finished;
		return new PlayerStats(
			s == null ? 0 : s.presented,
			s == null ? 0 : s.dropped,
			stalls,
			restarts,
			outW, outH,
			fps,
			s == null ? 0 : s.buffered(),
			velocity.estimatedBandwidth(),
			hardware, decoder, sourceLabel);
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("Player is closed");
		}
	}

	// --- Frame pool -----------------------------------------------------------------

	private void recycle(VideoFrame f) {
		// A frame still on screen or still held by the caller stays out of the pool; it comes back
		// through frame() or publish() later.
		if (f == null || f == current || f == held) {
			return;
		}

		// The contains check stops a frame being pooled twice when two paths recycle it.
		if (!free.contains(f) && !f.released) {
			free.offer(f);
		}
	}

	/** Replaces a pooled frame with one of a different size. */
	private VideoFrame resized(VideoFrame f, int w, int h) {
		synchronized (lock) {
			// The old frame is released and leaves allFrames, and recycle() skips released frames,
			// so it can't get back into `free`.
			allFrames.remove(f);
			f.release();
			VideoFrame n = new VideoFrame(w, h, options.pixelFormat(), options.heapFrames());
			allFrames.add(n);
			return n;
		}
	}

	/** Rebuilds the frame pool for frames of the given size, unless it already fits. */
	private void preparePool(int w, int h) {
		synchronized (lock) {
			boolean heap = options.heapFrames();
			// The pool is kept when its first frame already has this size, pixel format and heap
			// setting; every frame in the pool is built alike.
			if (!allFrames.isEmpty() && allFrames.get(0).matches(w, h, options.pixelFormat(), heap)) {
				return;
			}

			for (VideoFrame f : allFrames) {
				f.release();
			}

			allFrames.clear();
			free.clear();
			// The old frames were just released, so current and held are dropped with them;
			// frame() returns null until the next publish().
			current = null;
			held = null;
			// Enough for a full ready queue plus a few in flight, and always within the
			// capacity of the free queue
			int n = Math.min(29, options.frameQueue() + Math.max(options.frameQueue(), DEEP_QUEUE) + 4);
			for (int i = 0; i < n; i++) {
				VideoFrame f = new VideoFrame(w, h, options.pixelFormat(), heap);
				allFrames.add(f);
				free.offer(f);
			}
			outW = w;
			outH = h;
		}
	}

	// --- Size negotiation & teardown ------------------------------------------------

	private final Object limitLock = new Object();
	private volatile int limitW, limitH;

	/**
	 * Asks for frames to be scaled to {@code w}×{@code h} (rounded down to even sizes)
	 * at convert time. Takes effect on the next frame; 0 removes the limit.
	 */
	public void setOutputSize(int w, int h) {
		synchronized (limitLock) {
			limitW = Math.max(0, w);
			limitH = Math.max(0, h);
		}
	}

	// Written by the decode loop, read by callers
	private volatile int sourceW, sourceH;

	/**
	 * The encoded size, straight off the stream: 0×0 until the first frame arrives.
	 * Unlike {@link #frame()}'s size, the output size never changes this.
	 */
	public int[] sourceSize() {
		return new int[] { sourceW, sourceH };
	}

	private int[] outputSize(int sw, int sh) {
		synchronized (limitLock) {
			if (limitW > 0 && limitH > 0) {
				// The output-size limit applies only when both values are positive; either one at
				// 0 falls through to the options.
				return new int[] {
					Math.max(2, limitW & ~1),
					Math.max(2, limitH & ~1)
				};
			}
		}

		int w = options.width(), h = options.height();
		if (w > 0 && h > 0) {
			return new int[] { w, h };
		}

		w = sw;
		h = sh;

		// Scale down to the maximum width and height, keeping the aspect ratio
		int mw = options.maxWidth(), mh = options.maxHeight();
		// For example, 1920×1080 with maxWidth 1280 becomes 1280×720; the height limit is then
		// applied to the result.
		if (mw > 0 && w > mw) {
			h = (int) Math.round(h * (mw / (double) w));
			w = mw;
		}

		if (mh > 0 && h > mh) {
			w = (int) Math.round(w * (mh / (double) h));
			h = mh;
		}

		// Output sizes are even and at least 2, so chroma subsampling divides cleanly. For
		// example, 1279 becomes 1278.
		return new int[] { Math.max(2, w & ~1), Math.max(2, h & ~1) };
	}

	private void ended(Session s) {
		synchronized (lock) {
			if (session != s) {
				return;
			}

			lastPosition = s.clock();
			if (looping) {
				restartAt(0);
				return;
			}

			session = null;
			finished = s;
			s.closeLater();
		}

		setState(PlayerState.ENDED);
		fire(PlayerListener::onEnded);
	}

	private void sessionFailed(Session s, Throwable t) {
		// Falls back to the next candidate at the same position, if there is one. The
		// restart budget keeps a genuinely broken source from spinning forever.
		final double pos;
		synchronized (lock) {
			if (session != s) {
				return;
			}

			pos = s.clock();
			session = null;
			s.closeLater();
		}

		VelocityLog.warn("Playback failed: " + t);
		// Falls back at most six times per load; newLoad() resets the count.
		if (info != null && candidateIndex + 1 < candidates.size() && restarts < 6) {
			restarts++;
			int next = candidateIndex + 1;
			long token;
			synchronized (lock) {
				token = loadToken;
			}

			useCandidate(token, next, pos);
			fire(l -> l.onStreamChanged(selection, "the previous stream failed: " + t.getMessage()));
			return;
		}

		fail(t instanceof VelocityException ve
			? ve
			: new VelocityException(VelocityException.Reason.DECODE_FAILED,
				"Playback failed: " + t.getMessage(), t));
	}

	// --- Auto quality ---------------------------------------------------------------

	private void maybeStepDown(Session s, String reason) {
		if (!autoQuality || info == null) {
			return;
		}

		int next = -1;
		// The first candidate lower than the one now playing
		Selection cur = selection;
		long now = System.nanoTime();
		if (cur != null && cur.video() != null) {
			// Failing again at the same height soon after doubles the backoff; a long
			// quiet spell resets it
			if (now - failedAt < 2 * failBackoff && cur.video().height() >= failedHeight) {
				failBackoff = Math.min(300_000_000_000L, 2 * failBackoff);
			} else if (now - failedAt > 4 * failBackoff) {
				failBackoff = 30_000_000_000L;
			}
			failedHeight = cur.video().height();
			failedAt = now;
			for (int i = candidateIndex + 1; i < candidates.size(); i++) {
				Selection c = candidates.get(i);
				// The target is the first later candidate with a lower height than the current
				// one, not just the next index.
				if (c.video() != null && c.video().height() < cur.video().height()) {
					next = i;
					break;
				}
			}
		}
		if (next < 0) {
			return;
		}

		synchronized (lock) {
			if (session != s) {
				return;
			}
		}

		int n = next;
		lastSwitchAt = now;
		velocity.executor().execute(() -> switchTo(n, reason));
	}

	/**
	 * Playback has been smooth for a while: take the next quality up if the bandwidth
	 * estimate says it should have headroom, and the height hasn't failed recently.
	 */
	private void maybeStepUp(Session s) {
		if (!autoQuality || info == null || candidateIndex <= 0) {
			return;
		}
		Selection cur = selection;
		if (cur == null || cur.video() == null) {
			return;
		}
		int h = cur.video().height();
		int up = -1, next = Integer.MAX_VALUE;
		for (int i = candidateIndex - 1; i >= 0; i--) {
			Selection c = candidates.get(i);
			if (c.video() == null) {
				continue;
			}
			int ch = c.video().height();
			// Among the earlier candidates, this picks the smallest height above the current one;
			// on a tie, the one nearest the top.
			if (ch > h && ch <= next) {
				next = ch;
				up = i;
			}
		}
		if (up < 0) {
			return;
		}
		Selection target = candidates.get(up);
		// Don't go back to a height that failed within the backoff
		long now = System.nanoTime();
		if (target.video().height() >= failedHeight && now - failedAt < failBackoff) {
			return;
		}
		// The measured rate must have room for it, with margin: streams encode their
		// average rate but spike well above it, so "just fits" is not enough
		double bw = velocity.estimatedBandwidth();
		long need = Math.max(target.video().averageBitrate(), target.video().bitrate());
		if (target.audio() != null && target.audio() != target.video()) {
			need += Math.max(target.audio().averageBitrate(), target.audio().bitrate());
		}
		// Only refuse on a real measurement that shows no room; without an estimate
		// the switch goes ahead
		if (bw > 0 && need > 0 && bw < need * 1.5) {
			return;
		}

		synchronized (lock) {
			if (session != s) {
				return;
			}
		}

		int n = up;
		lastSwitchAt = now;
		VelocityLog.info("Playback has been smooth, trying " + target.video().height() + "p");
		velocity.executor().execute(() -> switchTo(n, "higher quality, playback has room"));
	}

	private void switchTo(int index, String reason) {
		VideoInfo vi = info;
		if (vi == null || index < 0 || index >= candidates.size()) {
			return;
		}

		Selection target = candidates.get(index);
		Session s = session;
		Selection cur = selection;
		// Switched in place when a started session is playing video and both the current
		// and the target selection have video; anything else goes through a full load at
		// the current position.
		if (s == null || !s.started || s.video == null || target.video() == null
			|| cur == null || cur.video() == null) {
			long token;
			synchronized (lock) {
				token = loadToken;
			}
			double pos = position();
			useCandidate(token, index, pos);
			fire(l -> l.onStreamChanged(selection, reason));
			return;
		}

		// Already heading to this track: nothing more to do. A different track supersedes
		// whatever is in flight.
		Session.VideoPipe pend = s.pending;
		// A switch to the track already in flight is ignored rather than restarted.
		if (pend != null && pend.sel != null && pend.sel.video() != null
			&& pend.sel.video().itag() == target.video().itag()) {
			return;
		}
		// Back to what is already playing: whatever was in flight is now pointless,
		// and the index has to follow
		if (target.video().itag() == cur.video().itag()) {
			if (pend != null) {
				s.cancelSwitch();
			}
			candidateIndex = index;
			return;
		}

		candidateIndex = index;

		MediaSource v = MediaSource.stream(velocity.http(), velocity.source(vi, target.video()),
			"itag " + target.video().itag());
		// Only the video is switched; the audio keeps playing from its current source
		s.switchVideo(v, target, reason);
	}

	// --- Lifecycle ------------------------------------------------------------------

	@Override
	public void close() {
		if (closed) {
			return;
		}
		synchronized (lock) {
			closed = true;
			loadToken++;
			stopSession();
			for (VideoFrame f : allFrames) {
				f.release();
			}
			allFrames.clear();
			free.clear();
			current = null;
			held = null;
		}

		PlayerState old = state;
		state = PlayerState.CLOSED;
		// Listeners are called directly here, because the event executor is about to be shut down.
		for (PlayerListener l : listeners) {
			try {
				l.onStateChanged(old, PlayerState.CLOSED);
			} catch (RuntimeException ignored) {
			}
		}

		events.shutdownNow();
		velocity.forget(this);
	}

	// --- Session --------------------------------------------------------------------

	/** One complete playback of one {@link #load}; replaced wholesale by a seek or loop. */
	private final class Session {
		final long token;
		final double start;
		final int n = IDS.incrementAndGet();
		final Object pauseLock = new Object();
		final List<Thread> threads = new CopyOnWriteArrayList<>();
		final List<Demuxer> demuxers = new CopyOnWriteArrayList<>();

		volatile boolean stop;
		volatile boolean audioDone; // a session without audio starts as if it had finished
		volatile boolean hasAudio;
		boolean networked;
		volatile AudioSink sink;
		volatile int sinkRate;
		volatile long wallStart = -1;
		volatile long pausedAt = -1;
		volatile long pausedTotal;
		volatile long presented, dropped;
		volatile long droppedDecode, droppedConvert, droppedPresent;
		volatile long index;
		volatile boolean started;
		volatile double audioEndClock = -1;
		volatile VideoPipe video;

		// While a different quality is being fetched and decoded in parallel; swapped in
		// by the clock once its first frame is due
		volatile VideoPipe pending;

		// Looping: each track's timestamps restart every pass, so both agree on one loop
		// length and every pass is measured against it
		final Object loopLock = new Object();
		volatile double loopLength = -1;
		double videoEnd = -1, audioEnd = -1, loopStart = Double.MAX_VALUE;

		// Piecewise-linear clock: media time as a function of the sink's output position.
		// A speed change adds a breakpoint, so time already played keeps its mapping.
		final Object clockLock = new Object();
		final long[] bpFrame = new long[16];
		final double[] bpMedia = new double[16];
		final double[] bpSpeed = new double[16];
		int bpCount;
		volatile long sinkWritten;
		volatile double wallAnchor;

		Session(long token, double start) {
			this.token = token;
			this.start = start;
			this.wallAnchor = start;
		}

		void initAudioClock(double sp) {
			synchronized (clockLock) {
				bpFrame[0] = 0;
				bpMedia[0] = start;
				bpSpeed[0] = sp;
				bpCount = 1;
			}
		}

		/** Media time once {@code f} output frames have been played. */
		double audioClock(long f) {
			synchronized (clockLock) {
				int i = bpCount - 1;
				// Breakpoints are stored in ascending frame order, so walking back from the newest
				// finds the last one at or before f; index 0 is the fallback.
				while (i > 0 && bpFrame[i] > f) {
					i--;
				}

				// Media time is the breakpoint's media time plus the frames played since it,
				// scaled by its speed. For example, a breakpoint at frame 0, media 10 s and speed
				// 1.5 at 48000 Hz reads 10 + 96000 × 1.5 / 48000 = 13.0 s at frame 96000.
				return bpMedia[i] + (f - bpFrame[i]) * bpSpeed[i] / sinkRate;
			}
		}

		/** Changes the rate from {@code f} onwards, keeping every past second where it was. */
		void speedFrom(long f, double sp) {
			// The media time at f is taken from the old mapping first, so the new segment starts
			// exactly where the old one reaches and the clock doesn't jump.
			double m = audioClock(f);
			synchronized (clockLock) {
				// When all 16 slots are in use, the oldest breakpoint is shifted out, so the
				// newest 15 plus the new one remain.
				if (bpCount == bpFrame.length) {
					System.arraycopy(bpFrame, 1, bpFrame, 0, bpCount - 1);
					System.arraycopy(bpMedia, 1, bpMedia, 0, bpCount - 1);
					System.arraycopy(bpSpeed, 1, bpSpeed, 0, bpCount - 1);
					bpCount--;
				}
				bpFrame[bpCount] = f;
				bpMedia[bpCount] = m;
				bpSpeed[bpCount] = sp;
				bpCount++;
			}
		}

		/**
		 * Re-anchors the wall clock so that changing the speed keeps media time
		 * continuous: everything elapsed so far is converted at the old rate, and only
		 * wall time recorded from now on runs at the new one.
		 */
		void rebaseWall(double oldSpeed) {
			synchronized (pauseLock) {
				long ws = wallStart;
				if (ws < 0) {
					return;
				}

				long now = System.nanoTime();
				long until = pausedAt >= 0 ? pausedAt : now;
				// Wall time elapsed so far, less paused time, is converted at the old speed. For
				// example, 10 s since wallStart with 2 s paused at speed 2 adds 16 s to the
				// anchor.
				wallAnchor += ((until - ws - pausedTotal) / 1e9) * oldSpeed;
				// From here on wallElapsed() measures from now with a zero paused total, at
				// whatever speed is then current.
				wallStart = now;
				pausedTotal = 0;
				if (pausedAt >= 0) {
					// If paused, the pause is re-dated to now, so the time already folded into the
					// anchor isn't subtracted twice.
					pausedAt = now;
				}
			}
		}

		int buffered() {
			VideoPipe v = video;
			return v == null ? 0 : v.ready.size();
		}

		void start() {
			hasAudio = audioSource != null;
			networked = videoSource != null && videoSource.network()
				|| audioSource != null && audioSource.network();
			// The video pipeline starts first so its frames can be ready by the time audio is set up
			if (videoSource != null) {
				video = new VideoPipe(videoSource, selection, start, false);
				video.start();
			}

			if (hasAudio) {
				spawn("audio", Session.this::audioLoop, null);
			} else {
				audioDone = true;
			}
			spawn("present", Session.this::presentLoop, null);
		}

		/**
		 * Plays {@code src} (a different quality) in parallel with the current video, to
		 * be switched in by the clock. Superseded by the next call; the current picture
		 * keeps going until the switch point so it never freezes.
		 */
		void switchVideo(MediaSource src, Selection sel, String reason) {
			if (stop || video == null || !started) {
				return;
			}

			VideoPipe old = pending;
			if (old != null) {
				old.stop();
			}

			// Starts a little ahead of the clock, so the new pipe is ready before it's due
			VideoPipe p = new VideoPipe(src, sel, clock() + 0.6, true);
			p.reason = reason;
			pending = p;
			p.start();
		}

		boolean switching() {
			return pending != null;
		}

		/** Abandons an in-flight transition and keeps the current quality. */
		void cancelSwitch() {
			VideoPipe p = pending;
			pending = null;
			if (p != null) {
				p.stop();
			}
		}

		private void spawn(String what, Runnable r, VideoPipe pipe) {
			Thread t = new Thread(() -> {
				try {
					r.run();
				} catch (Throwable e) {
					if (stop) {
						return;
					}

					// A pre-roll that can't get ready leaves the current quality in place
					// rather than failing a playback that's working
					if (pipe != null && pipe.background && video != pipe) {
						VelocityLog.warn("Couldn't switch streams, staying on the current one: " + e.getMessage());
						pipe.stop();
						if (pending == pipe) {
							pending = null;
						}
						return;
					}
					if (pipe != null && pipe.stopped) {
						return;
					}

					sessionFailed(this, e);
				}
			}, "velocity-prime-" + what + "-" + id + "-" + n);
			t.setDaemon(true);
			// Pre-roll runs below playback priority until it takes over, so it doesn't
			// steal time from the picture being shown
			if (pipe != null && pipe.background) {
				t.setPriority(Thread.NORM_PRIORITY - 2);
				pipe.own.add(t);
			}

			threads.add(t);
			t.start();
		}

		// Media position. The audio sink is the master clock; once audio has ended, the
		// wall clock (scaled by speed) takes over.
		double clock() {
			if (!started) {
				return start;
			}

			AudioSink s = sink;
			if (s != null && audioEndClock < 0) {
				return audioClock(smoothFrames(s));
			}

			synchronized (pauseLock) {
				return wallAnchor + wallElapsed();
			}
		}

		// The backend's frame count moves in discrete blocks, which steps the clock.
		// Advance the raw reading smoothly between real updates, and never let the
		// output read as moving backwards.
		private final Object smoothLock = new Object();
		private long rawFrames = -1, rawAt, lastSmooth;
		volatile boolean buffering;
		private int rebuffers;
		private long lastRebuffer;
		private long starvingSince;

		private long smoothFrames(AudioSink s) {
			long f = s.framesPlayed();
			long now = System.nanoTime();
			synchronized (smoothLock) {
				if (f != rawFrames) {
					rawFrames = f;
					rawAt = now;
				} else if (pausedAt < 0 && started) {
					// The sink's count moves in blocks, so time since the last real change is
					// extrapolated at the sink rate. This is only done while running, never while
					// paused or before start.
					long extra = (long) ((now - rawAt) * 1e-9 * sinkRate);
					// The cap is 20 ms worth of frames (sinkRate / 50, e.g. 960 at 48000 Hz), so a
					// sink that stopped reporting can't push the clock far ahead.
					f += Math.min(extra, sinkRate / 50); // never run away on a stalled reading
				}
				// The output never goes below the last value returned, even if a fresh raw reading
				// lands behind the extrapolation.
				if (f < lastSmooth) {
					f = lastSmooth;
				}

				return lastSmooth = f;
			}
		}

		private double wallElapsed() {
			long ws = wallStart;
			if (ws < 0) {
				return 0;
			}

			long now = pausedAt >= 0 ? pausedAt : System.nanoTime();
			// Speed is read at call time, which is why rebaseWall() must fold elapsed time into
			// wallAnchor before every speed change.
			return ((now - ws - pausedTotal) / 1e9) * speed;
		}

		void pause() {
			synchronized (pauseLock) {
				if (pausedAt < 0) {
					pausedAt = System.nanoTime();
				}
			}

			AudioSink s = sink;
			if (s != null) {
				s.pause();
			}
		}

		void resume() {
			// While rebuffering, the rebuffer owns the sink and resumes it when it finishes
			if (buffering) {
				return;
			}

			synchronized (pauseLock) {
				if (pausedAt >= 0) {
					pausedTotal += System.nanoTime() - pausedAt;
					pausedAt = -1;
				}
				pauseLock.notifyAll();
			}
			AudioSink s = sink;
			if (s != null) {
				s.resume();
			}
		}

		void volumeChanged() {
			AudioSink s = sink;
			if (s != null) {
				s.setVolume(volume);
			}
		}

		/** True once the sink has reported starving for more than 150 ms in a row. */
		private boolean audioStarving() {
			AudioSink s = sink;
			if (s != null && s.starving()) {
				long now = System.nanoTime();
				if (starvingSince == 0) {
					starvingSince = now;
				}
				// Brief shortfalls happen on a busy thread without meaning anything;
				// only a run of them counts
				return now - starvingSince > 150_000_000;
			}
			starvingSince = 0;
			return false;
		}

		/**
		 * Seconds of media the network sources have buffered ahead, the least of them.
		 * Sources that aren't networked, or don't limit their buffer, don't count; NaN
		 * when a network source can't say.
		 */
		private double networkAhead() {
			double least = Double.POSITIVE_INFINITY;
			double d = duration;
			MediaSource v = videoSource, a = audioSource;
			// When audio and video share one source it is counted once, not twice.
			for (MediaSource s : new MediaSource[] { v, a == v ? null : a }) {
				if (s == null || !s.network()) {
					continue;
				}

				long ahead = s.bufferedAhead();
				if (ahead == Long.MAX_VALUE) {
					continue;
				}

				long len = s.length();
				// A network source that reports a limited buffer but has no usable byte count,
				// length or duration makes the whole answer NaN. Callers then fall back to
				// time-based rules.
				if (ahead < 0 || len <= 0 || d <= 0) {
					return Double.NaN;
				}

				// len / d is the source's average bytes per second of media, so ahead bytes
				// divided by it gives seconds. For example, 60 MB over 600 s is 100 KB/s, and 500
				// KB ahead is 5 s.
				least = Math.min(least, ahead / (len / d));
			}
			return least;
		}

		/**
		 * True when the network has less than a quarter second buffered ahead, once
		 * playback has been running for two seconds.
		 */
		private boolean networkRunningDry() {
			long ws = wallStart;
			// This only fires two seconds after the clock started (wallStart stays -1 until then),
			// so the initial fill isn't taken for running dry.
			if (ws <= 0 || System.nanoTime() - ws < 2_000_000_000L) {
				return false;
			}
			double ahead = networkAhead();
			return !Double.isNaN(ahead) && ahead < LOW_WATER;
		}

		/** True for the first three seconds after playback started. */
		private boolean warmingUp() {
			long ws = wallStart;
			return ws > 0 && System.nanoTime() - ws < 3_000_000_000L;
		}

		private void rebuffer(boolean catchUp) throws InterruptedException {
			long now = System.nanoTime();
			// A catch-up only waits for frames; a real underrun holds longer each time it
			// repeats (1 s up to 8 s)
			long hold;
			if (catchUp) {
				hold = 0;
			} else {
				// Thirty seconds without a rebuffer resets the count to zero, so the next hold
				// starts at 1 s again.
				if (now - lastRebuffer > 30_000_000_000L) {
					rebuffers = 0; // stable since, forget earlier trouble
				}
				rebuffers++;
				// The hold doubles with each repeat: the 1st rebuffer holds 1 s, the 2nd 2 s, the
				// 3rd 4 s, and the 4th and later 8 s, the shift being capped at 3.
				hold = Math.min(8_000_000_000L, 1_000_000_000L << Math.min(3, rebuffers - 1));
			}
			buffering = true;

			// Stop the clock and the sound while buffering
			synchronized (pauseLock) {
				if (pausedAt < 0) {
					pausedAt = now;
				}
			}

			AudioSink s = sink;
			if (s != null) {
				s.pause();
			}

			if (token == loadToken && !catchUp) {
				setState(PlayerState.BUFFERING);
				fire(l -> l.onBuffering(true));
			}
			if (!catchUp) {
				VelocityLog.debug("Rebuffering (" + rebuffers + "), holding " + (hold / 1_000_000) + " ms");
			}
			try {
				while (!stop) {
					VideoPipe v = video;
					// Don't resume before the video has frames to show
					boolean framesReady = v == null || v.done() || v.full() || videoAtLoopPoint();

					long t = System.nanoTime();
					// Enough buffered, by the network's own count when it has one, else by
					// time waited; give up ten seconds past the hold either way
					double ahead = networkAhead();
					// When a network source reports its buffer, "enough" means that many seconds
					// of media ahead (hold / 1e9). Otherwise it means that much time waited. With
					// a catch-up the hold is 0, so only framesReady matters.
					boolean enough = Double.isNaN(ahead) ? t - now >= hold : ahead >= hold / 1e9;
					// The wait always ends 10 s past the hold, even if the buffer or the frames
					// never arrive.
					if (enough && framesReady || t - now > hold + 10_000_000_000L) {
						break;
					}

					Thread.sleep(20);
				}
			} finally {
				// resume() declined while buffering; resume now unless paused
				buffering = false;
				lastRebuffer = System.nanoTime();
				starvingSince = 0;
				if (!paused) {
					resume();
				}

				if (token == loadToken && !stop && !catchUp) {
					setState(paused ? PlayerState.PAUSED : PlayerState.PLAYING);
					fire(l -> l.onBuffering(false));
				}
			}
		}

		/** Blocks while paused. */
		private void waitWhilePaused() throws InterruptedException {
			synchronized (pauseLock) {
				while (paused && !stop) {
					// Waking every 100 ms means `stop` is noticed even without a notify.
					pauseLock.wait(100);
				}
			}
		}

		/** Idempotent: the audio and presenter threads can both get here. */
		private void markStarted() {
			if (started) {
				return;
			}
			synchronized (pauseLock) {
				if (started) {
					return;
				}

				started = true;
				wallStart = System.nanoTime();
				// A session started paused has its pause begin at the start, so the clock holds at
				// `start` until resumed.
				if (paused) {
					pausedAt = wallStart;
				}
			}
			if (token == loadToken) {
				setState(paused ? PlayerState.PAUSED : PlayerState.PLAYING);
			}
		}

		private Demuxer openDemuxer(MediaSource src) throws IOException {
			Demuxer d = src.open();
			demuxers.add(d);
			// A session stopped during open() closes the demuxer here, since close() may already
			// have passed over the list.
			if (stop) {
				d.close();
				throw new IOException("stopped");
			}

			return d;
		}

		/**
		 * Waits for both tracks to have finished a pass, then returns the one loop
		 * length they agree on. Without this the two run at their own rates and every
		 * loop is heard early by however much their ends differ.
		 */
		double agreeLoop(boolean isVideo, double first, double end) throws InterruptedException {
			synchronized (loopLock) {
				if (loopLength > 0) {
					return loopLength;
				}
				if (isVideo) {
					videoEnd = Math.max(videoEnd, end);
				} else {
					audioEnd = Math.max(audioEnd, end);
				}
				loopStart = Math.min(loopStart, Math.max(0, first));

				// The audio side gives up waiting after three seconds (pushed back while
				// paused); the video side waits for the audio without a deadline.
				long deadline = System.nanoTime() + 3_000_000_000L;
				// Only a session with both tracks waits for the other side. The video side waits
				// with no deadline; the audio side gives up after 3 s of unpaused waiting.
				while (!stop && loopLength <= 0 && hasAudio && video != null
						&& (videoEnd < 0 || audioEnd < 0)
						&& (isVideo || System.nanoTime() < deadline)) {
					if (paused) {
						deadline = System.nanoTime() + 3_000_000_000L;
					}
					loopLock.wait(20);
				}

				if (loopLength <= 0) {
					// The loop length is the later of the two ends minus the earliest start either
					// track reported, or minus 0 if none did. For example, video ending at 10.02 s
					// and audio at 10.00 s from 0 gives 10.02 s for both.
					loopLength = Math.max(videoEnd, audioEnd) - (loopStart == Double.MAX_VALUE ? 0 : loopStart);
				}

				// This wakes the other track, which may be waiting in the loop above, so it picks
				// up the agreed length.
				loopLock.notifyAll();
				return loopLength;
			}
		}

		/** The video has finished a pass and the loop length isn't agreed yet. */
		boolean videoAtLoopPoint() {
			synchronized (loopLock) {
				return videoEnd >= 0 && loopLength <= 0;
			}
		}

		/** Where the loop's passes start on the media timeline. */
		double loopOrigin() {
			synchronized (loopLock) {
				return loopStart == Double.MAX_VALUE ? 0 : loopStart;
			}
		}

		/**
		 * Back to the start of the stream for another loop: the first segment of an
		 * index, else a seek to 0, else a fresh demuxer.
		 */
		private Demuxer rewind(Demuxer d, MediaSource src) throws IOException {
			SeekIndex idx = d.index();
			if (idx != null && idx.size() > 0) {
				d.seekToSegment(idx.offset(0));
				return d;
			}
			// A demuxer that can't seek back is replaced by a fresh one on the same source.
			if (d.seekTo(0)) {
				return d;
			}

			try {
				d.close();
			} catch (IOException | RuntimeException ignored) {
			}
			demuxers.remove(d);
			return openDemuxer(src);
		}

		private void seekDemuxer(Demuxer d, double at) throws IOException {
			// Starting at 0 or earlier reads from the beginning without seeking.
			if (at <= 0) {
				return;
			}
			SeekIndex idx = d.index();

			if (idx != null && idx.size() > 0) {
				d.seekToSegment(idx.offset(idx.segmentAt(at)));
			} else {
				d.seekTo(at);
			}
		}

		/** Waits for a pooled frame buffer, or null once this pipe has been stopped. */
		private VideoFrame takeFree(VideoPipe pipe) {
			try {
				for (;;) {
					if (stop || pipe.stopped) {
						return null;
					}

					VideoFrame f = free.poll(50, TimeUnit.MILLISECONDS);
					if (f != null) {
						return f;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				pipe.stopped = true;
				return null;
			}
		}

		// --- Video pipeline: decode | convert | hand over, running ahead ---

		/**
		 * One video pipeline: a decoder, a converter and the frames it's produced but not
		 * yet shown. Normally there's exactly one of these; while {@link #pending} is set
		 * there are two — the current one carrying the clock and a background one
		 * preparing the next quality.
		 */
		private final class VideoPipe {
			final MediaSource source;
			final Selection sel;
			final boolean background;
			final ArrayBlockingQueue<VideoFrame> ready;
			final ArrayBlockingQueue<YuvSlot> slots = new ArrayBlockingQueue<>(3);
			final ArrayBlockingQueue<YuvSlot> converting = new ArrayBlockingQueue<>(3);

			/** First frame time actually taken for output; frames before are lookahead. */
			volatile double from;
			volatile boolean stopped, decodeDone, convertDone;
			/** Output dimensions this pipe draws, once its first frame is seen. */
			volatile int[] outDims;
			/** Measured frame rate, once two frames have been seen; 0 until then. */
			volatile double streamFps;
			/** Whether this pipe's decoder is a GPU one. */
			volatile boolean hwDecode;
			volatile int[] srcDims;
			volatile String decoderName;
			volatile Demuxer demuxer;

			/** How many converted frames may sit ahead of the presenter. */
			int depth() {
				int q = Math.max(1, options.frameQueue());
				double rate = sel != null && sel.video() != null && sel.video().fps() > 0
					? sel.video().fps() : streamFps;
				// High frame rates get a deeper queue
				return rate > 31 ? Math.max(q, DEEP_QUEUE) : q;
			}

			boolean full() {
				return ready.size() >= depth();
			}

			// This pipe's threads, so they can be raised to normal priority when it takes over
			final List<Thread> own = new CopyOnWriteArrayList<>();

			/** Why this was started, for the notice its adoption fires — set before its threads run. */
			String reason;

			VideoPipe(MediaSource source, Selection sel, double from, boolean background) {
				this.source = source;
				this.sel = sel;
				this.from = from;
				this.background = background;
				// Capacity is at least max(frameQueue, 6), which covers depth() at any frame rate.
				this.ready = new ArrayBlockingQueue<>(Math.max(1, Math.max(options.frameQueue(), DEEP_QUEUE)));
				for (int i = 0; i < 3; i++) {
					slots.offer(new YuvSlot());
				}
			}

			void start() {
				spawn(background ? "video-next" : "video", this::decodeLoop, this);
				spawn(background ? "convert-next" : "convert", this::convertLoop, this);
			}

			boolean done() {
				return decodeDone && convertDone;
			}

			/** The transition is due: bring it up to the presentation threads' speed. */
			void promote() {
				for (Thread t : own) {
					t.setPriority(Thread.NORM_PRIORITY);
				}
			}

			boolean halted() {
				return stop || stopped;
			}

			void stop() {
				stopped = true;
				Demuxer d = demuxer;
				if (d != null) {
					try {
						d.close();
					} catch (IOException | RuntimeException ignored) {
					}
					demuxers.remove(d);
				}
				VideoFrame f;
				while ((f = ready.poll()) != null) {
					recycle(f);
				}
			}

			private YuvSlot takeSlot() {
				try {
					for (;;) {
						if (halted()) {
							return null;
						}
						YuvSlot s = slots.poll(50, TimeUnit.MILLISECONDS);
						if (s != null) {
							return s;
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					stopped = true;
					return null;
				}
			}

			private boolean active() {
				return video == this;
			}

			private void convertLoop() {
				YuvConverter conv = new YuvConverter();
				// A second converter for the other half of large frames
				YuvConverter conv2 = new YuvConverter();
				Blur blur = new Blur();
				BandWorker band = null;
				boolean smooth = options.scaling() == PlayerOptions.Scaling.SMOOTH;
				try {
					while (!halted()) {
						YuvSlot s = converting.poll(50, TimeUnit.MILLISECONDS);
						if (s == null) {
							if (decodeDone && converting.isEmpty()) {
								return;
							}
							continue;
						}

						try {
							// Already late: drop it rather than convert it
							if (active() && started && presented > 0 && s.pts < clock() - 0.080) {
								dropped++;
								droppedConvert++;
								continue;
							}

							// A background pipe keeps only a couple of frames ahead until it takes over
							while (!active() && ready.size() >= 2 && !halted()) {
								Thread.sleep(2);
							}
							// preparePool keeps the pool larger than the ready queue, so the
							// presenter frees a buffer with every frame it shows
							VideoFrame f = takeFree(this);
							if (f == null) {
								return;
							}
							// The pool may not match this frame's size yet (a transition or a
							// size change): swap in a frame that does
							if (f.width() != s.dw || f.height() != s.dh) {
								f = resized(f, s.dw, s.dh);
							}
							boolean handed = false;
							try {
								PixelFormat pf = options.pixelFormat();
								// 720p and up: convert the two halves of the frame on two threads
								if ((long) s.dw * s.dh >= 921_600 && pf.bytesPerPixel() > 0) {
									if (band == null) {
										band = new BandWorker("convert-band");
									}

									// The split row is kept even so both halves start on a chroma
									// row. For example, dh 722 gives 360; dh 1080 gives 540.
									int half = (s.dh / 2) & ~1;
									YuvSlot sl = s;
									VideoFrame fr = f;
									band.start(() -> conv2.convertRows(sl.y, sl.u, sl.v, 0, 0, sl.w,
										sl.w / 2, sl.w, sl.h, sl.full, sl.bt709,
										fr.raw(), pf, sl.dw, sl.dh, smooth, half, sl.dh));
									conv.convertRows(s.y, s.u, s.v, 0, 0, s.w,
										s.w / 2, s.w, s.h, s.full, s.bt709,
										f.raw(), pf, s.dw, s.dh, smooth, 0, half);
									band.await();
								} else {
									conv.convert(s.y, s.u, s.v, 0, 0, s.w, s.w / 2, s.w, s.h, s.full, s.bt709,
										f.raw(), pf, s.dw, s.dh, smooth);
								}
								// After scaling, before anyone sees it
								if (options.blur() > 0 && pf.bytesPerPixel() == 4) {
									blur.apply(f.raw(), s.dw, s.dh, options.blur());
								}
								f.pts = s.pts;
								f.index = index++;
								// Wait for room in the ready queue
								while (!halted() && ready.size() >= depth()) {
									Thread.sleep(1);
								}
								while (!halted() && !(handed = ready.offer(f, 50, TimeUnit.MILLISECONDS))) {
									if (halted()) {
										break;
									}
								}
							} finally {
								// A frame that never reached `ready` (stopped, interrupted or
								// failed) goes back to the pool.
								if (!handed) {
									recycle(f);
								}
							}
						} finally {
							slots.offer(s); // this slot's planes are free again
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					if (band != null) {
						band.close();
					}
					convertDone = true;
				}
			}

			private void decodeLoop() {
				Demuxer d;
				try {
					d = openDemuxer(source);
					demuxer = d;
					// A switch can be abandoned while its stream is still connecting
					if (stopped) {
						d.close();
						return;
					}
				} catch (IOException e) {
					if (halted()) {
						return;
					}

					throw new VelocityException(VelocityException.Reason.NETWORK,
						"Couldn't open the video: " + e.getMessage(), e);
				}
				Track t = null;
				for (Track tk : d.tracks()) {
					if (tk.isVideo() && t == null) {
						t = tk;
					}
				}
				if (t == null) {
					decodeDone = true;
					return;
				}

				if (duration <= 0 && t.durationSeconds() > 0) {
					duration = t.durationSeconds();
				}

				// A background pipe's frame rate is recorded when it takes over
				if (!background) {
					fps = sel != null && sel.video() != null && sel.video().fps() > 0
						? sel.video().fps() : 0;
				}
				VideoDecoder first = VideoDecoders.create(t, options.hardwareDecoding());
				boolean hw = VideoDecoders.isHardware(first);
				hwDecode = hw;
				decoderName = VideoDecoders.name(first);
				if (!background) {
					hardware = hw;
					decoder = decoderName;
				}
				VelocityLog.debug("Video decoder: " + (hw ?
					"GPU" :
					"Java") + " for " + t.codec() + (background ?
					" (switching)" :
					""));

				// Held in an array: the decoder is replaced mid-stream when the GPU one
				// keeps failing and the software one takes over
				final VideoDecoder[] decHolder = { first };
				try {
					VideoDecoder dec = first;
					long ts = t.timescale();
					// [0]/[1] output size, [2]/[3] the size limit it was computed under,
					// [4]/[5] the source size: a change to either recomputes the output size
					int[] dims = { 0, 0, 0, 0, 0, 0 };
					// Clock passes for a looping stream: the demuxer's timestamps restart at
					// zero, so each pass is shifted by the loop length. [0] is the shift,
					// [1] the last frame's unshifted time, [2] the shortest frame interval
					// seen, [3] the end of a pass (frames past it are skipped), [4] the
					// earliest frame time seen.
					double[] pass = { 0, -1, -1, -1, from > 0 ? 0 : Double.MAX_VALUE };
					// Last frame kept, in shifted time, for thinning frames at high speeds
					double[] kept = { -1e9 };
					VideoFrameSink out = (y, u, v, yo, co, ys, cs, w, h, pts, full, bt709) -> {
						if (halted()) {
							return;
						}

						double rel = (double) pts / ts;
						// pass[4] tracks the earliest unshifted time seen, which is reported to
						// agreeLoop() as where this track's pass starts.
						if (rel < pass[4]) {
							pass[4] = rel;
						}

						// The frame interval, as the smallest step between frames seen
						if (rel > pass[1]) {
							// Only forward steps over 1 ms count, and the smallest step wins. For
							// example, frames at 0.000, 0.033 and 0.050 give 0.017 s, about 59
							// fps.
							if (pass[1] >= 0 && rel - pass[1] > 0.001 && (pass[2] < 0 || rel - pass[1] < pass[2])) {
								pass[2] = rel - pass[1];
								streamFps = 1.0 / pass[2];
							}
							pass[1] = rel;
						}
						double len = pass[3];
						// Frames at or past the agreed pass end are dropped, so a longer track
						// can't run into the next pass.
						if (len > 0 && rel >= len) {
							return;
						}

						double sec = rel + pass[0];
						// Decoding starts at a keyframe, which is rarely at `from`
						if (sec < from - 0.001) {
							return;
						}
						// Work out the output size from the source size, and again whenever
						// the source size or the size limit changes
						if (dims[0] == 0) {
							int[] s = outputSize(w, h);
							dims[0] = s[0];
							dims[1] = s[1];
							dims[2] = limitW;
							dims[3] = limitH;
							dims[4] = w;
							dims[5] = h;
							outDims = s;
							srcDims = new int[] { w, h };
							if (!background) {
								// Published before the frames that use it
								sourceW = w;
								sourceH = h;
								// Only the foreground pipe rebuilds the pool; a background pipe
								// relies on resized() frames until it takes over.
								preparePool(dims[0], dims[1]);
							}
						} else if (dims[2] != limitW || dims[3] != limitH || dims[4] != w || dims[5] != h) {
							int[] s = outputSize(w, h);
							dims[0] = s[0];
							dims[1] = s[1];
							dims[2] = limitW;
							dims[3] = limitH;
							dims[4] = w;
							dims[5] = h;
							outDims = s;
							srcDims = new int[] { w, h };
							// Only the pipe on screen publishes sizes, so a background pipe can't
							// change what the caller sees.
							if (active()) {
								outW = s[0];
								outH = s[1];
								sourceW = w;
								sourceH = h;
							}
						}

						// Sped up past about 60 frames a second: skip frames that would land
						// too close to the last one kept
						double sp = speed;
						// Thinning only applies when the sped-up rate exceeds 62 fps. For example,
						// at speed 2 on a 60 fps stream the minimum spacing is 2 / 60 × 0.75 =
						// 0.025 s of media, so every other frame is skipped and about 60 are shown
						// per wall second.
						if (sp > 1.01 && streamFps * sp > 62 && sec >= kept[0] && sec - kept[0] < sp / 60.0 * 0.75) {
							return;
						}
						kept[0] = sec;

						// Already late here: drop it before the copy and conversion
						if (active() && started && presented > 0 && sec < clock() - 0.080) {
							dropped++;
							droppedDecode++;
							return;
						}

						YuvSlot slot = takeSlot();
						if (slot == null) {
							return;
						}
						// The decoder reuses its planes, so copy them out for the converter
						slot.fill(y, u, v, yo, co, ys, cs, w, h, full, bt709, sec, dims[0], dims[1], options.cover());
						try {
							while (!halted() && !converting.offer(slot, 50, TimeUnit.MILLISECONDS)) {
								if (halted()) {
									break;
								}
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							stopped = true;
						}
						// A slot that wasn't handed to the converter is returned here, or the pipe
						// would run out of its three slots.
						if (halted()) {
							slots.offer(slot);
						}
					};

					if (background) {
						// Position this pipe within the loop pass the main one is in
						double len = loopLength;
						if (len > 0) {
							double origin = loopOrigin();
							// The background pipe is shifted by whole loop passes to land in the
							// pass the main pipe is in. For example, from = 25 s with a 10 s loop
							// at origin 0 gives shift 20 s and a pass end of 10 s, so the seek
							// target is 5 s.
							pass[0] = Math.max(0, Math.floor((from - origin) / len)) * len;
							pass[3] = len + origin;
						}
						double at = from - pass[0];

						SeekIndex idx = d.index();
						if (idx != null && idx.size() > 0) {
							int seg = idx.segmentAt(at);
							// Start at the next segment unless this one begins right at the target
							if (idx.timeUs(seg) < at * 1e6 - 1_000 && seg + 1 < idx.size()) {
								seg++;
							}
							// Frames before the segment's start never arrive, so output starts there
							from = Math.max(from, idx.timeUs(seg) / 1e6 + pass[0]);

							d.seekToSegment(idx.offset(seg));
						}
					} else {
						seekDemuxer(d, from);
					}
					Packet p = new Packet();
					boolean waitKey = true;
					// Drop and stall counts over four-second windows drive the automatic
					// quality steps
					int errors = 0;
					long window = System.nanoTime();
					long windowDropped = 0, windowPresented = 0;
					int windowStalls = stalls;
					// Since when playback has been smooth, or the last quality move
					long smoothSince = System.nanoTime();
					while (!halted()) {
						if (!d.read(p)) {
							// End of the stream: loop if asked to, once both tracks agree
							// on the loop length
							if (halted() || !looping) {
								break;
							}

							dec.flush(out);
							// The last frame takes up one frame interval
							double step = pass[2] > 0 ? pass[2] : (fps > 0 ? 1.0 / fps : 1.0 / 30);
							double len;
							try {
								len = agreeLoop(true, pass[4] == Double.MAX_VALUE ? 0 : pass[4], pass[1] + step);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								break;
							}
							if (len <= 0 || halted()) {
								break;
							}

							// Each pass adds the loop length to every timestamp, so the timeline
							// keeps rising across passes while the demuxer restarts at zero.
							pass[0] += len;
							// pass[1] is reset so the interval measurement doesn't compare the new
							// pass's first frame with the old pass's last.
							pass[1] = -1;
							pass[3] = len + loopOrigin();
							d = rewind(d, source);
							demuxer = d;
							dec.reset();
							waitKey = true;
							continue;
						}

						if (p.track != t.id()) {
							continue;
						}
						if (waitKey) {
							if (!p.key) {
								continue;
							}

							waitKey = false;
						}

						// Well behind the clock: let the decoder skip frames nothing refers to
						double lag = started && active()
							? clock() - ((double) p.pts / ts + pass[0])
							: 0;

						// At more than 0.3 s behind the clock, the decoder may skip frames that no
						// other frame refers to.
						dec.skipNonReference(lag > 0.3);
						try {
							dec.decode(p.data, 0, p.size, p.pts, out);
						} catch (RuntimeException e) {
							// More than 30 decode errors in one pipe end it; the error then goes
							// to sessionFailed() through spawn().
							if (++errors > 30) {
								throw e;
							}
							// A GPU H.264 decoder that keeps failing is replaced by the Java one
							if (VideoDecoders.isHardware(dec) && errors >= 3 && t.codec() == Codec.H264) {
								VelocityLog.warn("GPU decoding keeps failing (" + e.getMessage()
									+ "), switching to the Java decoder");
								dec.close();
								dec = VideoDecoders.create(t, false);
								// The holder is updated so that the finally block closes whichever
								// decoder is current.
								decHolder[0] = dec;
								hwDecode = false;
								decoderName = VideoDecoders.name(dec);
								if (active()) {
									hardware = false;
									decoder = decoderName;
								}
							} else {
								VelocityLog.debug("Video decode error, waiting for the next keyframe: " + e.getMessage());
								dec.reset();
							}
							waitKey = true;
						}
						p.trim();
						// Only the pipe being shown judges the quality
						if (active() && System.nanoTime() - window > 4_000_000_000L) {
							long dNow = dropped, pNow = presented;
							long dd = dNow - windowDropped, pd = pNow - windowPresented;
							int sNow = stalls;
							long now = System.nanoTime();
							// Judged only while playing, with no switch in flight, more than
							// six seconds after playback started
							boolean settled = started && pending == null && !paused
								&& now - wallStart > 6_000_000_000L;
							// Step down when more than 30% of the frames in the window were
							// dropped. For example, 40 dropped of 100 counts; 25 of 100 doesn't.
							if (settled && dd + pd > 0 && dd > (dd + pd) * 0.30) {
								VelocityLog.info("Dropped " + dd + " of " + (dd + pd) + " frames in 4 s, trying a lower quality");
								maybeStepDown(Session.this, "lower quality, playback couldn't keep up");
								smoothSince = now;
							} else if (settled && sNow - windowStalls >= 2) {
								// Two stalls in one window: the network isn't keeping up
								VelocityLog.info("Stalled " + (sNow - windowStalls) + " times in 4 s, trying a lower quality");
								maybeStepDown(Session.this, "lower quality, the network couldn't keep up");
								smoothSince = now;
							} else if (settled && dd <= (dd + pd) * 0.02 && sNow == windowStalls) {
								// Smooth for 12 s, and 12 s since the last switch: try a step up
								if (now - smoothSince > 12_000_000_000L && now - lastSwitchAt > 12_000_000_000L) {
									maybeStepUp(Session.this);
									smoothSince = now;
								}
							} else {
								smoothSince = now;
							}
							windowStalls = sNow;
							windowDropped = dNow;
							windowPresented = pNow;
							window = System.nanoTime();
						}
					}

					// Frames the decoder still holds for reordering
					if (!halted()) {
						dec.flush(out);
					}
					return;
				} catch (IOException e) {
					if (!halted()) {
						throw new VelocityException(VelocityException.Reason.NETWORK,
							"Video stream failed: " + e.getMessage(), e);
					}
				} finally {
					decHolder[0].close();
					decodeDone = true;
				}
			}
		}

		// --- Audio pipeline ---

		private void audioLoop() {
			Demuxer d;
			try {
				d = openDemuxer(audioSource);
			} catch (IOException e) {
				if (stop) {
					return;
				}

				throw new VelocityException(VelocityException.Reason.NETWORK,
					"Couldn't open the audio: " + e.getMessage(), e);
			}
			Track t = null;
			for (Track tk : d.tracks()) {
				if (tk.isAudio() && t == null) {
					t = tk;
				}
			}
			// A missing or unsupported audio track leaves the session silent: audioDone lets the
			// presenter end on video alone.
			if (t == null || !AudioDecoders.supports(t.codec())) {
				if (t != null) {
					VelocityLog.warn("No Java decoder for " + t.codec() + " audio; playing without sound");
				}

				hasAudio = false;
				audioDone = true;
				return;
			}

			if (duration <= 0 && t.durationSeconds() > 0) {
				duration = t.durationSeconds();
			}

			int outRate = options.sampleRate(), outCh = options.channels();
			AudioSink s = openSink(outRate, outCh);
			AudioDecoder dec = AudioDecoders.create(t);
			try {

				Resampler rs = new Resampler(dec.sampleRate(), outRate, outCh);

				TimeStretcher ws = new TimeStretcher(outRate, outCh);
				ws.setSpeed(speed);
				initAudioClock(ws.speed());
				// The stretcher's output depends on its speed; size the buffers for the slowest one
				TimeStretcher sizing = new TimeStretcher(outRate, outCh);
				sizing.setSpeed(0.25);

				// Sinks without a volume control get the gain applied in software
				boolean softVolume = !s.setVolume(volume);

				float[] buf = new float[dec.maxFrames() * dec.channels()];
				float[] mixed = new float[dec.maxFrames() * outCh];
				float[] res = new float[rs.maxOutput(dec.maxFrames()) * outCh];
				// The slowest speed, 0.25, produces the most output per input (about 4×), so
				// buffers sized for it fit every speed.
				float[] str = new float[sizing.maxOutput(rs.maxOutput(dec.maxFrames())) * outCh];
				// Two bytes per sample: the output is 16-bit PCM.
				byte[] pcm = new byte[str.length * 2];
				seekDemuxer(d, start);
				Packet p = new Packet();
				long ts = t.timescale();
				double expected = start;
				double passStart = start; // media time at which the current pass begins
				// Encoder priming is cut only when starting from the beginning
				long trim = start <= 0 ? d.startTrim(t) : 0;
				// Where this pass's audio begins; the loop length is measured from here
				double first = start > 0 ? 0 : Double.MAX_VALUE;
				int errors = 0;
				for (;;) {
					if (stop) {
						break;
					}

					if (!d.read(p)) {
						// End of the stream: loop if asked to, once both tracks agree on
						// the loop length
						if (stop || !looping) {
							break;
						}
						double len;
						try {
							len = agreeLoop(false, first == Double.MAX_VALUE ? 0 : first, expected);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
						if (len <= 0 || stop) {
							break;
						}

						// Pad with silence up to one loop length from where this pass began
						int rate = dec.sampleRate();
						double nextFirst = first == Double.MAX_VALUE ? 0 : first;
						// The silence makes this pass exactly one loop length long. For example, a
						// 10 s loop from 0 with audio ending at 9.98 s at 48000 Hz pads 960
						// frames. The padding is never more than 5 s.
						int gap = (int) Math.min((long) rate * 5, Math.round((len + nextFirst - expected) * rate));
						if (gap > 0) {
							writeSilence(s, rs, ws, gap, outCh, mixed, res, str, pcm, softVolume);
						}
						d = rewind(d, audioSource);
						dec.close();
						dec = AudioDecoders.create(t);
						// Each pass trims its encoder priming again
						trim = d.startTrim(t);
						// After a rewind, timestamps restart at zero, so the expected time and the
						// cut point restart too.
						expected = 0;
						passStart = 0;
						continue;
					}

					if (p.track != t.id()) {
						continue;
					}

					double t0 = (double) p.pts / ts;
					int frames;
					try {
						frames = dec.decode(p.data, 0, p.size, buf);
					} catch (RuntimeException e) {
						if (++errors > 50) {
							throw e;
						}
						continue;
					}

					if (frames <= 0) {
						continue;
					}
					int rate = dec.sampleRate();
					int from = 0;
					if (t0 < passStart) {
						// Frames before the start of this pass are cut, for after a seek to the
						// middle of a packet.
						from = (int) Math.min(frames, Math.round((passStart - t0) * rate));
					}

					if (trim > 0) {
						// Encoder priming is consumed across packets until the count reaches zero.
						int cut = (int) Math.min(trim, frames);
						trim -= cut;
						from = Math.max(from, cut);
					}

					// A packet cut completely still moves `expected` forward, so no silence is
					// inserted for it.
					if (from >= frames) {
						expected = Math.max(expected, t0 + (double) frames / rate);
						continue;
					}
					double begin = t0 + (double) from / rate;
					if (first == Double.MAX_VALUE) {
						first = begin;
					}

					// Before playback starts, bridge a gap in the timestamps with silence
					// (at most five seconds) so the audio clock stays in step with the video
					if (begin - expected > 0.020 && !started) {
						int gap = (int) Math.min((long) rate * 5, Math.round((begin - expected) * rate));
						writeSilence(s, rs, ws, gap, outCh, mixed, res, str, pcm, softVolume);
					}
					expected = t0 + (double) frames / rate;
					int n = mix(buf, from, frames, dec.channels(), mixed, outCh);
					int m = rs.process(mixed, n, res);
					// A speed change takes effect on the clock from the frames written so far
					double sp = speed;
					if (sp != ws.speed()) {
						// The breakpoint goes at the frames already written. Frames written after
						// it are stretched at the new speed, so that is where the mapping changes.
						speedFrom(sinkWritten, sp);
						ws.setSpeed(sp);
					}
					int k = ws.process(res, m, str);
					push(s, str, k, outCh, pcm, softVolume);
					p.trim();
				}

				if (!stop) {
					s.drain();
				}
			} catch (IOException e) {
				if (!stop) {
					throw new VelocityException(VelocityException.Reason.NETWORK,
						"Audio stream failed: " + e.getMessage(), e);
				}
			} finally {
				dec.close();
				// Once the audio has ended, hand the clock to the wall clock at the point
				// it reached
				if (!stop && sink != null) {
					// The wall clock is re-anchored at the audio's end under pauseLock, so clock()
					// sees no jump when it changes sources.
					synchronized (pauseLock) {
						double end = audioClock(sink.framesPlayed());
						wallAnchor = end;
						wallStart = System.nanoTime();
						pausedTotal = 0;
						if (pausedAt >= 0) {
							pausedAt = wallStart;
						}
						// Set last: clock() switches to the wall clock once this is set
						audioEndClock = end;
					}
				}
				audioDone = true;
			}
		}

		private void writeSilence(AudioSink s, Resampler rs, TimeStretcher ws,
			int frames, int ch, float[] mixed, float[] res, float[] str, byte[] pcm, boolean soft) {
			int chunk = mixed.length / ch;
			Arrays.fill(mixed, 0);
			while (frames > 0 && !stop) {
				int n = Math.min(chunk, frames);
				int m = rs.process(mixed, n, res);
				int k = ws.process(res, m, str);
				push(s, str, k, ch, pcm, soft);
				frames -= n;
			}
		}

		private int mix(float[] in, int from, int frames, int inCh, float[] out, int outCh) {
			int n = frames - from;
			// More than two channels to stereo: a weighted downmix, so no channel is dropped
			if (inCh > 2 && outCh == 2) {
				// The downmix weights are built once per channel count and kept for later packets.
				if (downmix == null || downmix[0].length != inCh) {
					downmix = PcmStream.stereoDownmix(inCh);
				}
				float[] wl = downmix[0], wr = downmix[1];
				for (int i = 0; i < n; i++) {
					int src = (from + i) * inCh;
					float l = 0, r = 0;
					for (int c = 0; c < inCh; c++) {
						l += wl[c] * in[src + c];
						r += wr[c] * in[src + c];
					}
					out[2 * i] = l;
					out[2 * i + 1] = r;
				}
				return n;
			}
			for (int i = 0; i < n; i++) {
				int src = (from + i) * inCh;
				for (int c = 0; c < outCh; c++) {
					float v;
					// Mono out averages the front pair; otherwise channels map across,
					// repeating the last one
					if (inCh == outCh) {
						v = in[src + c];
					} else if (inCh == 1) {
						v = in[src];
					} else if (outCh == 1) {
						// Mono output averages the first two input channels.
						v = (in[src] + in[src + 1]) * 0.5f;
					} else {
						// Extra output channels repeat the last input channel. For example,
						// 1-channel input fills both stereo sides.
						v = in[src + Math.min(c, inCh - 1)];
					}
					out[i * outCh + c] = v;
				}
			}
			return n;
		}

		private float[][] downmix;

		private void push(AudioSink s, float[] str, int frames, int ch, byte[] pcm, boolean soft) {
			if (frames <= 0 || stop) {
				return;
			}

			float g = soft ? (float) volume : 1f;
			int n = frames * ch;
			for (int i = 0; i < n; i++) {
				float v = str[i] * g * 32767f;
				// Samples are clamped to the 16-bit range, then written low byte first.
				int x = v >= 32767 ? 32767 : v <= -32768 ? -32768 : (int) v;
				pcm[2 * i] = (byte) x;
				pcm[2 * i + 1] = (byte) (x >> 8);
			}

			// Start the clock only once the video has frames ready (or up to 15 s), so
			// the first frames aren't already late when the sound starts
			if (!started) {
				// Up to 15 s is given for the video to fill its queue before the clock starts
				// anyway.
				long deadline = System.nanoTime() + 15_000_000_000L;
				while (video != null && !video.full() && !video.done()
						&& !videoAtLoopPoint() && !stop && System.nanoTime() < deadline) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						stop = true;
						return;
					}
				}
				markStarted();
			}

			try {
				waitWhilePaused();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				stop = true;
				return;
			}

			s.write(pcm, 0, n * 2);
			// The total written feeds speedFrom(), which has to match what the sink received.
			sinkWritten += frames;
		}

		// Falls back to a silent sink when the audio device can't be opened
		private AudioSink openSink(int rate, int ch) {
			AudioSink s;
			try {
				s = options.audioSink().get();
				s.open(rate, ch);
			} catch (Exception | LinkageError e) {
				VelocityLog.debug("Audio device unavailable, playing silently: " + e.getMessage());
				SilentAudioSink silent = new SilentAudioSink();
				silent.open(rate, ch);
				s = silent;
			}

			if (paused) {
				s.pause();
			}

			sinkRate = rate;
			// Published last: the clock reads the sink as soon as this is set, so the
			// rate must already be written
			sink = s;
			return s;
		}

		// --- Presenter: shows each frame when the clock reaches it ---

		private void presentLoop() {
			long lastProgress = System.nanoTime();
			boolean previewed = false;
			for (;;) {
				if (stop) {
					return;
				}

				try {
					VideoPipe v = video;
					// Show one frame while paused, or a load that starts paused stays black
					if (paused && !previewed && presented == 0 && v != null) {
						VideoFrame first = v.ready.poll(20, TimeUnit.MILLISECONDS);
						if (first != null) {
							publish(first);
							previewed = true;
						}

						// Keep waiting for it while the pipe may still produce one
						if (!previewed && (!v.done() || !v.ready.isEmpty())) {
							continue;
						}
					}

					waitWhilePaused();
					// Without audio, the clock starts once the video has frames ready or is done
					if (!started && !hasAudio && v != null && (v.full() || v.done())) {
						markStarted();
					}
					if (!started && v == null && !hasAudio) {
						markStarted();
					}
					if (started && swapIfDue()) {
						continue;
					}
					v = video;
					VideoFrame f = v == null ? null : v.ready.peek();
					if (f != null) {
						lastProgress = System.nanoTime();
						if (!started) {
							// The clock isn't running yet
							Thread.sleep(2);
							continue;
						}
						// The sound has run dry: rebuffer
						if (networked && hasAudio && !audioDone && !paused && audioStarving()) {
							stalls++;
							rebuffer(false);
							continue;
						}
						// The network is about to run dry: rebuffer before it does
						if (networked && !paused && !videoAtLoopPoint() && networkRunningDry()) {
							stalls++;
							rebuffer(false);
							continue;
						}

						double now = clock();
						double wait = f.pts - now;
						if (wait > 0.002) {
							// Sleep until about a millisecond before the frame is due, then spin
							long ms = (long) (wait * 1000);
							if (ms >= 2) {
								// Sleeps are capped at 10 ms, so pending swaps, pauses and
								// rebuffer checks are looked at again soon.
								Thread.sleep(Math.min(10, ms - 1));
							} else {
								Thread.onSpinWait();
							}

							continue;
						}

						// Already past it. If a *newer* frame is already due, this one can
						// never be the current one, so skip it instead of showing it for a
						// frame and then jumping to the next. Otherwise it's this moment's
						// frame and we're merely late — show it.
						v.ready.poll();
						// If the next frame is also due, this one is never shown; if not, it is
						// shown late.
						VideoFrame next = v.ready.peek();
						if (next != null && next.pts <= now) {
							dropped++;
							droppedPresent++;
							recycle(f);
							continue;
						}

						publish(f);
					} else {
						// The loop keeps waiting while video, a pending switch or audio can still
						// produce something; only when all are done does the session end.
						if (v != null && !v.done() || pending != null || !audioDone) {
							// A networked video with no frame for 150 ms: rebuffer
							if (started && !paused && networked && v != null && !v.done()
									&& !videoAtLoopPoint() && System.nanoTime() - lastProgress > 150_000_000) {
								stalls++;
								rebuffer(false);
								lastProgress = System.nanoTime();
							} else {
								// In the first seconds of playback, pause briefly for frames
								// to catch up instead
								if (started && !paused && warmingUp() && v != null
										&& !v.done() && !videoAtLoopPoint()
										&& System.nanoTime() - lastProgress > 40_000_000) {
									rebuffer(true);
									lastProgress = System.nanoTime();
								} else {
									// Otherwise count half a second without a frame as a stall
									if (started && v != null && !v.done()
											&& System.nanoTime() - lastProgress > 500_000_000) {
										stalls++;
										lastProgress = System.nanoTime();
									}
									Thread.sleep(2);
								}
							}
							continue;
						}

						ended(this);
						return;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Takes a pending transition over from the current pipe once its frame is due:
		 * frames that are already too late are dropped first.
		 */
		private boolean swapIfDue() {
			VideoPipe p = pending;
			if (p == null) {
				return false;
			}
			// A transition that finished without a frame left to show is abandoned
			if (p.done() && p.ready.isEmpty()) {
				pending = null;
				return false;
			}
			VideoFrame head = p.ready.peek();
			double now = clock();

			// The pending pipe's frames more than 40 ms behind the clock are thrown away before
			// the swap.
			while (head != null && head.pts < now - 0.040) {
				p.ready.poll();
				recycle(head);
				head = p.ready.peek();
			}
			// The swap waits until the head frame is due, within 2 ms, so the new quality starts
			// at the right moment.
			if (head == null || head.pts > now + 0.002) {
				return false; // nothing decoded yet, or not its moment
			}

			VideoPipe old = video;
			// Its threads now carry the picture: back to normal priority
			p.promote();
			video = p;
			// It may have been decoded at a different size
			int[] od = p.outDims;
			if (od != null) {
				outW = od[0];
				outH = od[1];
			}

			hardware = p.hwDecode;
			if (p.srcDims != null) {
				sourceW = p.srcDims[0];
				sourceH = p.srcDims[1];
			}

			if (p.decoderName != null) {
				decoder = p.decoderName;
			}
			pending = null;
			videoSource = p.source;
			if (old != null) {
				// The old pipe is stopped only after `video` points at the new one, so the
				// presenter never sees no pipe.
				old.stop();
			}

			// The new video, with the audio that's still playing
			Selection sel = p.sel;
			if (sel != null) {
				Selection prev = selection;
				// Only video is switched in place, so the merged selection keeps the audio that is
				// still playing.
				Selection merged = new Selection(sel.video(), prev != null ? prev.audio() : sel.audio());
				selection = merged;
				sourceLabel = merged.describe();
				if (sel.video() != null && sel.video().fps() > 0) {
					fps = sel.video().fps();
				}
				String why = p.reason == null ? "quality change" : p.reason;
				fire(l -> l.onStreamChanged(merged, why));
			}
			return true;
		}

		private void publish(VideoFrame f) {
			synchronized (lock) {
				if (stop) {
					recycle(f);
					return;
				}

				VideoFrame old = current;
				current = f;
				frameVersion++;
				presented++;
				// If nobody took the previous frame, it goes back to the pool now; if
				// someone did, it goes at their next frame() call instead
				if (old != null && old != held) {
					recycle(old);
				}
			}

			// onFrame runs on the presenter thread, right after the frame is published
			if (!listeners.isEmpty()) {
				for (PlayerListener l : listeners) {
					try {
						l.onFrame(f);
					} catch (RuntimeException e) {
						VelocityLog.warn("onFrame threw", e);
					}
				}
			}
		}

		/** Closes the session on the executor, for use from the session's own threads. */
		void closeLater() {
			// close() joins the session's threads for up to 2 s each. Running it on the executor
			// keeps the calling session thread, and the lock held in ended(), from waiting on it.
			velocity.executor().execute(Session.this::close);
		}

		/** Stops the threads and closes the demuxers and sink. */
		void close() {
			stop = true;
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}

			for (Demuxer d : demuxers) {
				try {
					d.close();
				} catch (IOException | RuntimeException ignored) {
				}
			}

			AudioSink s = sink;
			if (s != null) {
				try {
					s.close();
				} catch (RuntimeException ignored) {
				}
			}

			Thread self = Thread.currentThread();
			for (Thread t : threads) {
				if (t != self) {
					t.interrupt();
				}
			}

			for (Thread t : threads) {
				if (t == self) {
					continue;
				}
				try {
					t.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			// This is taken after the threads stop, so position() has a value once `session` is
			// null.
			lastPosition = clockSafe();
			// Return everything this session's queues hold to the shared pool
			for (VideoPipe v : new VideoPipe[] { video, pending }) {
				if (v != null) {
					VideoFrame f;
					while ((f = v.ready.poll()) != null) {
						recycle(f);
					}
				}
			}
		}

		private double clockSafe() {
			try {
				return clock();
			} catch (RuntimeException e) {
				return start;
			}
		}
	}

	// --- Small shared types ---

	/** Decoded planes copied out of the decoder, waiting for conversion. */
	private static final class YuvSlot {
		byte[] y = new byte[0], u = new byte[0], v = new byte[0];
		int w, h, dw, dh;
		boolean full, bt709;
		double pts;

		void fill(byte[] sy, byte[] su, byte[] sv, int yo, int co, int ys, int cs,
			int outW, int outH, boolean fr, boolean b709, double t,
			int dstW, int dstH, boolean cover) {
			// Copies the picture at even dimensions; with cover, centre-crops it to the
			// output's aspect ratio first
			int ew = outW & ~1, eh = outH & ~1;
			int sxOff = 0, syOff = 0;
			if (cover && dstW > 0 && dstH > 0) {
				long lhs = (long) ew * dstH;
				long rhs = (long) eh * dstW;
				if (lhs > rhs) {
					// Wider than the output: crop the width
					int cw = Math.max(2, (int) Math.round(eh * (double) dstW / dstH) & ~1);
					sxOff = (ew - cw) / 2 & ~1;
					ew = cw;
				} else if (lhs < rhs) {
					// Taller than the output: crop the height
					int ch = Math.max(2, (int) Math.round(ew * (double) dstH / dstW) & ~1);
					syOff = (eh - ch) / 2 & ~1;
					eh = ch;
				}
			}

			// The planes are only reallocated when growing; u and v are a quarter of y because the
			// chroma is subsampled 2×2 (4:2:0).
			if (y.length < ew * eh) {
				y = new byte[ew * eh];
				u = new byte[ew * eh / 4];
				v = new byte[ew * eh / 4];
			}
			for (int r = 0; r < eh; r++) {
				System.arraycopy(sy, yo + (syOff + r) * ys + sxOff, y, r * ew, ew);
			}
			for (int r = 0; r < eh / 2; r++) {
				// Chroma offsets are half the luma ones for the same reason; the offsets are even,
				// so halving is exact.
				System.arraycopy(su, co + (syOff / 2 + r) * cs + sxOff / 2, u, r * (ew / 2), ew / 2);
				System.arraycopy(sv, co + (syOff / 2 + r) * cs + sxOff / 2, v, r * (ew / 2), ew / 2);
			}
			w = ew;
			h = eh;
			full = fr;
			bt709 = b709;
			pts = t;
			dw = dstW;
			dh = dstH;
		}
	}
}
