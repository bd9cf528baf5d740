/*
 * Records frame-lifecycle events into a native ring through mark while tracing is on. report reads
 * the whole ring once, can write it out as CSV, and replays the events from the last bench start.
 * The replay splits time at FRAME events into windows, measures how much of each window was spent
 * inside wait, configure, rotation and nextDrawable intervals, and names a cause for every window
 * slower than SLOW_MS. init must run before any marks are kept, and when tracing is off every
 * entry point returns at once.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Frame-lifecycle tracer behind {@code -Dpuremetal.frameTrace}.
 *
 * <p>Events are recorded in a native ring and read back once at
 * {@link #report()} time, so nothing is formatted or logged on the render
 * path. The report optionally writes the raw events as CSV to
 * {@code -Dpuremetal.frameTraceOutput} and attributes each slow
 * {@code FRAME -> FRAME} window (slower than
 * {@code -Dpuremetal.frameTraceSlowMs}, default 20) to waits, configure,
 * rotation or other CPU time.
 */
public final class FrameTrace {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Boolean.getBoolean is true only when the property is set to true, ignoring case, and the
	 * value is fixed at class load.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("puremetal.frameTrace");

	// ── Event types, as recorded by the native ring. ──
	static final int FRAME = 1;
	static final int WAIT_ENTER = 2;	// a=submit index waited on
	static final int WAIT_EXIT = 3;
	static final int RCB = 4;			// a=submit index, b=gpuStart, c=gpuEnd
	static final int SUBMIT = 5;		// a=submit index
	static final int PCB = 6;			// b=gpuStart, c=gpuEnd
	static final int ND_ENTER = 7;
	static final int ND_EXIT = 8;
	static final int PRESENTED = 9;		// a=presented timestamp (0 if none)
	static final int CFG_ENTER = 10;
	static final int CFG_EXIT = 11;
	static final int ROT_ENTER = 12;
	static final int ROT_EXIT = 13;
	/// Start of a bench window; the analysis starts at the last one.
	public static final int BENCH_START = 14;
	static final int FEEDBACK = 15;		// a=submit index, b=frame id
	static final int EVENT_SIGNAL = 16;	// a=frame id
	/// Wall-clock anchor, recorded by {@link #report()} before the ring is read.
	static final int WALL_CLOCK = 17;		// a=currentTimeMillis

	/**
	 * Each record holds the timestamp, a, b and c as longs at offsets 0, 8, 16 and 24, and the
	 * type as an int at 32; the last four bytes are not read.
	 */
	private static final int REC = 40;	// bytes per native record
	/**
	 * Read once at class load; a value that is not a number makes parseDouble throw during class
	 * initialisation.
	 */
	private static final double SLOW_MS = Double.parseDouble(System.getProperty("puremetal.frameTraceSlowMs", "20.0"));

	private FrameTrace() {
	}

	/** Switches on the native ring when tracing is enabled. */
	static void init() {
		if (ENABLED) {
			MetalNative.traceEnable();
		}
	}

	public static void mark(int type, long a) {
		mark(type, a, 0, 0);
	}

	static void mark(int type, long a, long b, long c) {
		if (ENABLED) {
			MetalNative.traceMark(type, a, b, c);
		}
	}

	/**
	 * One decoded record; t is a nanosecond timestamp, as the ms conversions below treat it.
	 */
	private record Ev(long t, long a, long b, long c, int type) {
	}

	private static double ms(long ns) {
		return ns / 1e6;
	}

	/** Dumps the recorded events and classifies the slow {@code FRAME} deltas. */
	public static void report() {
		if (!ENABLED) {
			return;
		}
		// 262144 records of 40 bytes is about 10 MB of native memory, freed in the finally block
		// even if reading or analysis throws.
		int cap = 262_144;
		ByteBuffer buf = MemoryUtil.memAlloc(cap * REC).order(ByteOrder.nativeOrder());
		List<Ev> all = new ArrayList<>();
		try {
			// Tie the monotonic timebase to wall-clock time.
			mark(WALL_CLOCK, System.currentTimeMillis());
			// n is the number of records copied; a count equal to cap is taken to mean the ring
			// wrapped, both here and in analyse.
			int n = MetalNative.traceRead(MemoryUtil.memAddress(buf), cap);
			// Analyse from the last bench start; the raw dump keeps everything.
			int start = 0;
			for (int i = 0; i < n; i++) {
				int o = i * REC;
				Ev e = new Ev(buf.getLong(o), buf.getLong(o + 8), buf.getLong(o + 16),
						buf.getLong(o + 24), buf.getInt(o + 32));
				if (e.type == BENCH_START) {
					// Each BENCH_START moves start to its own index, so only the last one counts
					// and becomes the first event analysed; with none, analysis covers every
					// event.
					start = all.size();
				}
				all.add(e);
			}
			dump(all, n == cap);
			analyse(all, start, n);
		} finally {
			MemoryUtil.memFree(buf);
		}
	}

	private static void dump(List<Ev> evs, boolean wrapped) {
		String output = System.getProperty("puremetal.frameTraceOutput");
		if (output == null || output.isBlank()) {
			return;
		}
		try {
			Path path = Path.of(output);
			// CREATE_NEW refuses to replace an existing file; that failure, like any other, is
			// caught below and only logged, so report still goes on to analyse.
			try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				writer.write("nativeNs,type,a,b,c\n");
				for (Ev e : evs) {
					writer.write(e.t + "," + e.type + "," + e.a + "," + e.b + "," + e.c + "\n");
				}
			}
			LOGGER.info("FRAMETRACE raw events saved to {} ({} rows, wall-clock anchor type {})",
					path, evs.size(), WALL_CLOCK);
			if (wrapped) {
				LOGGER.warn(
						"FRAMETRACE raw export wrapped the {}-event ring: it contains only the most recent events, not the whole run",
						evs.size());
			}
		} catch (IOException | RuntimeException error) {
			// Only the exception class name is logged, not its message or the path.
			LOGGER.warn("FRAMETRACE raw export failed: {}", error.getClass().getSimpleName());
		}
	}

	// Time spent inside one enter/exit interval kind, clipped to the current frame window.
	static final class Interval {
		/**
		 * entered is -1 while no interval is open; a second enter before an exit replaces the open
		 * start.
		 */
		private long windowStart, windowEnd, entered = -1;
		long total, max;

		void window(long start, long end) {
			windowStart = start;
			windowEnd = end;
			// Resets the sums but not entered, so an interval open across a FRAME keeps counting
			// in the next window.
			total = max = 0;
		}

		void enter(long t) {
			entered = t;
		}

		void exit(long t) {
			// An exit with no matching enter, as after a ring wrap, adds nothing.
			if (entered >= 0) {
				add(entered, t);
			}
			entered = -1;
		}

		/**
		 * Adds the open part up to the window end without closing it: an enter at 10 ms with
		 * windows [0,15] and [15,30] and an exit at 20 ms credits 5 ms to each window.
		 */
		void finish() {
			if (entered >= 0) {
				add(entered, windowEnd);
			}
		}

		private void add(long from, long to) {
			// Clipping keeps each window's total within its own span; max is the longest single
			// clipped piece, not the sum.
			from = Math.max(from, windowStart);
			to = Math.min(to, windowEnd);
			long ns = Math.max(0, to - from);
			total += ns;
			max = Math.max(max, ns);
		}
	}

	/// Facts for one slow frame window from {@link #analyse}, with its attributed cause.
	static final class SlowWindow {
		final double frameMs;
		final double waitMs;
		final double cfgMs;
		final double rotMs;
		final double nextDrawableMaxMs;
		final double presentGpuMaxMs;
		final double maxPresentedGapMs;
		final int presents;
		final String cause;

		/**
		 * presents comes before maxPresentedGapMs here, unlike the field order, and analyse passes
		 * them in this order.
		 */
		SlowWindow(double frameMs, double waitMs, double cfgMs, double rotMs,
				double nextDrawableMaxMs, double presentGpuMaxMs, int presents,
				double maxPresentedGapMs, String cause) {
			this.frameMs = frameMs;
			this.waitMs = waitMs;
			this.cfgMs = cfgMs;
			this.rotMs = rotMs;
			this.nextDrawableMaxMs = nextDrawableMaxMs;
			this.presentGpuMaxMs = presentGpuMaxMs;
			this.presents = presents;
			this.maxPresentedGapMs = maxPresentedGapMs;
			this.cause = cause;
		}
	}

	/// Structured result of {@link #analyse} (see {@link SlowWindow}).
	static final class Summary {
		/**
		 * events counts only events from the bench start, while ringCount is the raw number read;
		 * windows is frames minus one, never below zero.
		 */
		final int events;
		final int ringCount;
		final int frames;
		final int windows;
		final int slow;
		final long configureCalls;
		final Map<String, Integer> causes;
		final List<SlowWindow> slowWindows;

		Summary(int events, int ringCount, int frames, int windows, int slow, long configureCalls,
				Map<String, Integer> causes, List<SlowWindow> slowWindows) {
			this.events = events;
			this.ringCount = ringCount;
			this.frames = frames;
			this.windows = windows;
			this.slow = slow;
			this.configureCalls = configureCalls;
			this.causes = causes;
			this.slowWindows = slowWindows;
		}
	}

	private static Summary analyse(List<Ev> all, int start, int ringCount) {
		// Indices below point into evs, which views all from the last bench start; adding start
		// gives the index into all.
		List<Ev> evs = all.subList(start, all.size());
		// Frame boundaries: FRAME events, in recording order.
		List<Integer> frames = new ArrayList<>();
		long cfgCalls = 0;
		for (int i = 0; i < evs.size(); i++) {
			if (evs.get(i).type == FRAME) {
				frames.add(i);
			} else if (evs.get(i).type == CFG_ENTER) {
				cfgCalls++;
			}
		}
		LOGGER.info("FRAMETRACE events={} (ring read {}) frames={} configureCallsInBench={}", evs.size(), ringCount, frames.size(), cfgCalls);
		// This is the same capacity as cap in report, so the two must change together.
		if (ringCount == 262_144) {
			LOGGER.warn(
					"FRAMETRACE ring full: this run wrapped the 262144-event buffer, so only the most recent events remain; unmatched exits are ignored");
		}

		// Submit->feedback latency; also records each frame id's first feedback time.
		Map<Long, Long> submits = new HashMap<>();
		for (Ev e : evs) {
			if (e.type == SUBMIT) {
				submits.put(e.a, e.t);
			}
		}
		long feedbacks = 0;
		long feedbackMatched = 0;
		long feedbackLag = 0;
		long feedbackLagMax = 0;
		Map<Long, Long> feedbackByFrame = new HashMap<>();
		for (Ev e : evs) {
			if (e.type != FEEDBACK) {
				continue;
			}
			feedbacks++;
			Long submit = submits.get(e.a);
			// Lag is counted only for feedback later than a known submit, while feedbacks counts
			// every FEEDBACK event.
			if (submit != null && e.t > submit) {
				long lag = e.t - submit;
				feedbackMatched++;
				feedbackLag += lag;
				feedbackLagMax = Math.max(feedbackLagMax, lag);
			}
			// Only the first feedback per frame id is kept, and signal lag is measured from it.
			feedbackByFrame.putIfAbsent(e.b, e.t);
		}

		// Feedback->event-signal latency, matched by frame id.
		long signals = 0;
		long signalMatched = 0;
		long signalLag = 0;
		long signalLagMax = 0;
		for (Ev e : evs) {
			if (e.type != EVENT_SIGNAL) {
				continue;
			}
			signals++;
			Long feedback = feedbackByFrame.get(e.a);
			if (feedback == null) {
				continue;
			}
			signalMatched++;
			long lag = e.t - feedback;
			signalLag += lag;
			signalLagMax = Math.max(signalLagMax, lag);
		}

		// Per-window cause attribution.
		Map<String, Integer> causes = new TreeMap<>();
		// Per-slow-window facts; `cause` is the same string counted in causes.
		List<SlowWindow> slowWindows = new ArrayList<>();
		Interval waits = new Interval();
		Interval configs = new Interval();
		Interval rotations = new Interval();
		Interval drawables = new Interval();
		long activeWaitIdx = -1;
		long lastPresented = 0;
		// Replay everything before the first frame so intervals still open at it are tracked.
		int beforeFirstFrame = frames.isEmpty() ? all.size() : start + frames.get(0);
		for (int i = 0; i < beforeFirstFrame; i++) {
			Ev e = all.get(i);
			switch (e.type) {
				case WAIT_ENTER -> {
					waits.enter(e.t);
					activeWaitIdx = e.a;
				}
				case WAIT_EXIT -> waits.exit(e.t);
				case CFG_ENTER -> configs.enter(e.t);
				case CFG_EXIT -> configs.exit(e.t);
				case ROT_ENTER -> rotations.enter(e.t);
				case ROT_EXIT -> rotations.exit(e.t);
				case ND_ENTER -> drawables.enter(e.t);
				case ND_EXIT -> drawables.exit(e.t);
				case PRESENTED -> {
					if (e.a > 0) {
						lastPresented = e.a;
					}
				}
				default -> { }
			}
		}
		int slow = 0;
		int detail = 0;
		for (int f = 0; f + 1 < frames.size(); f++) {
			int lo = frames.get(f);
			int hi = frames.get(f + 1);
			long t0 = evs.get(lo).t;
			long t1 = evs.get(hi).t;
			double frameMs = ms(t1 - t0);
			waits.window(t0, t1);
			configs.window(t0, t1);
			rotations.window(t0, t1);
			drawables.window(t0, t1);
			// The wait still open from earlier stays the candidate unless a WAIT_ENTER in this
			// window replaces it; the last one wins.
			long waitIdx = activeWaitIdx;
			int presents = 0;
			long maxPresentGap = 0;
			long pcbMax = 0;
			// Events from this FRAME up to, but not including, the next one belong to the window.
			for (int i = lo; i < hi; i++) {
				Ev e = evs.get(i);
				switch (e.type) {
					case WAIT_ENTER -> {
						waits.enter(e.t);
						waitIdx = e.a;
						activeWaitIdx = e.a;
					}
					case WAIT_EXIT -> waits.exit(e.t);
					case CFG_ENTER -> configs.enter(e.t);
					case CFG_EXIT -> configs.exit(e.t);
					case ROT_ENTER -> rotations.enter(e.t);
					case ROT_EXIT -> rotations.exit(e.t);
					case ND_ENTER -> drawables.enter(e.t);
					case ND_EXIT -> drawables.exit(e.t);
					// Longest present command buffer GPU span, gpuEnd minus gpuStart.
					case PCB -> pcbMax = Math.max(pcbMax, e.c - e.b);
					case PRESENTED -> {
						if (e.a <= 0) {
							break;
						}
						presents++;
						// Gaps are taken between consecutive nonzero presented timestamps, also
						// across window boundaries; the very first one only sets lastPresented.
						if (lastPresented != 0) {
							maxPresentGap = Math.max(maxPresentGap, e.a - lastPresented);
						}
						lastPresented = e.a;
					}
					default -> { }
				}
			}
			// finish runs for every window, slow or not, so an interval still open is credited up
			// to t1 before the next window resets the totals.
			waits.finish();
			configs.finish();
			rotations.finish();
			drawables.finish();
			if (frameMs <= SLOW_MS) {
				continue;
			}
			slow++;
			// nextDrawable time is only counted as an indirect marker, never as the cause.
			long nd = drawables.max;
			String sub = "", cause;
			double w = ms(waits.total);
			double c = ms(configs.total);
			double r = ms(rotations.total);
			// Ties go to configure, then rotation, then wait. A 40 ms frame with wait 10, cfg 2
			// and rot 0 has dom 10, below 12, so it counts as other CPU; with wait 15 it goes to
			// the wait split.
			double dom = Math.max(w, Math.max(c, r));
			if (dom < 0.3 * frameMs) {
				cause = "other CPU";
			} else if (dom == c) {
				cause = "configure blocked";
			} else if (dom == r) {
				cause = "rotation wait";
			} else {
				// Split the wait using the first RCB of the waited submit and its last SUBMIT.
				cause = "wait: ?";
				// Searches the whole analysed range, not only this window, for the first RCB of
				// waitIdx; if there is none, or waitIdx is -1, the cause stays wait: ?.
				for (Ev e : evs) {
					if (e.type == RCB && e.a == waitIdx) {
						long submit = 0;
						// The last SUBMIT of that index wins; submit stays 0 when there is none,
						// which makes startDelay -1.
						for (Ev s : evs) {
							if (s.type == SUBMIT && s.a == waitIdx) {
								submit = s.t;
							}
						}
						double lag = ms(e.t - e.c);
						double startDelay = submit == 0 ? -1 : ms(e.b - submit);
						double exec = ms(e.c - e.b);
						sub = String.format(" submit#%d commit->gpuStart=%.1f gpuExec=%.1f gpuEnd->callback=%.1f", waitIdx, startDelay, exec, lag);
						// Callback lag is checked first, then start delay, each against 5 ms; lag
						// 1, startDelay 8 and exec 4 give GPU start late.
						if (lag > 5) {
							cause = "wait: callback late";
						} else if (startDelay > 5) {
							cause = "wait: GPU start late (queue)";
						} else {
							cause = "wait: GPU exec long";
						}
						break;
					}
				}
			}
			// causes is a TreeMap, so the summary line lists the cause strings in alphabetical
			// order.
			causes.merge(cause, 1, Integer::sum);
			// 5_000_000 ns is 5 ms; this adds a separate entry, so the counts in causes can add up
			// to more than slow.
			if (nd > 5_000_000) {
				causes.merge("(nextDrawable >5ms in window, indirect)", 1, Integer::sum);
			}
			slowWindows.add(new SlowWindow(frameMs, w, c, r, ms(nd), ms(pcbMax),
					presents, ms(maxPresentGap), cause));
			// Detail lines are capped at 25; the aggregate below covers the rest.
			if (detail++ < 25) {
				LOGGER.info("FRAMETRACE slow frame {} ms: wait={} cfg={} rot={} nextDrawableMax={} presentGpuMax={} presents={} maxPresentedGap={} cause={}{}",
						String.format("%.1f", frameMs), String.format("%.1f", w),
						String.format("%.1f", c), String.format("%.1f", r),
						String.format("%.1f", ms(nd)), String.format("%.1f", ms(pcbMax)),
						presents, String.format("%.1f", ms(maxPresentGap)), cause, sub);
			}
		}
		int windows = Math.max(frames.size() - 1, 0);
		LOGGER.info("FRAMETRACE slow(>{}ms)={} of {} frames; causes={} | commitFeedback={} submitToFeedbackAvg={} max={} | eventListener={} matched={} feedbackToEventAvg={} max={}",
				SLOW_MS, slow, windows, causes,
				feedbacks, feedbackMatched == 0 ? "n/a" : String.format("%.2f", ms(feedbackLag) / feedbackMatched), String.format("%.2f", ms(feedbackLagMax)),
				signals, signalMatched, signalMatched == 0 ? "n/a" : String.format("%.2f", ms(signalLag) / signalMatched), String.format("%.2f", ms(signalLagMax)));
		return new Summary(evs.size(), ringCount, frames.size(), windows, slow, cfgCalls, causes, slowWindows);
	}
}
