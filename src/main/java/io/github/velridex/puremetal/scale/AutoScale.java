/*
 * Runs once per frame from RenderScale.prepareFrame, summing the GPU nanoseconds passed to
 * addGpuNs into two-second windows and moving an index over a fixed ladder of percents. A change
 * in the frame target, effective upscaler, temporal output ratio or window size throws the current
 * window away. Each window also drops its first few frames before it counts. A finished window
 * gives the mean GPU time per frame, which steps one notch down when over budget or one notch up
 * when the projected cost leaves headroom, at most once per cooldown. The chosen percent goes to
 * ScaleConfig.setAutoStep, which marks the render targets dirty.
 */
package io.github.velridex.puremetal.scale;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import io.github.velridex.puremetal.backend.MetalUpscaler;
import io.github.velridex.puremetal.bench.Bench;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;

/**
 * Automatic world-resolution controller: each window it compares the measured GPU time per frame
 * to the frame budget and steps the world scale one notch in whichever direction the measurement
 * points. Transient — never persisted. {@code BLOCKED} forces it off while benchmarking or profiling.
 */
public final class AutoScale {
	/**
	 * The index step walks this ladder: 0 is native 100 %, and the last entry is the floor the
	 * controller never goes below.
	 */
	private static final int[] STEPS = { 100, 85, 70, 60 };
	private static final long WINDOW_NS = 2_000_000_000L;
	private static final long COOLDOWN_NS = 3_000_000_000L;
	private static final long REFRESH_RECHECK_NS = 1_000_000_000L;
	/**
	 * Climb only if the one-notch-higher projection lands under this fraction of the budget, so a
	 * sample landing right at the boundary cannot bounce between the two notches.
	 */
	private static final double HEADROOM = 0.9;
	/** Frame limits at or above this value mean "unlimited". */
	private static final int UNLIMITED = 260;

	/**
	 * ScaleConfig.autoActive also reads this, so while blocked the saved toggle stays on but the
	 * automatic step is not applied.
	 */
	static final boolean BLOCKED = Bench.SECONDS > 0 || Boolean.getBoolean("puremetal.profile");

	private static int step;

	/** Whether the controller is currently sampling frames. */
	private static boolean active;

	/** Frames to discard after starting a window, before measuring. */
	private static final int SETTLE_FRAMES = 5;
	private static int settle;

	private static long gpuNs;
	private static int frames;
	private static long windowStartNs;
	/**
	 * Starting one cooldown in the past lets the very first finished window change the step at
	 * once.
	 */
	private static long lastChangeNs = System.nanoTime() - COOLDOWN_NS;

	private static int target;
	private static ScaleConfig.Upscaler upscaler;
	private static float outputScale;
	private static int width;
	private static int height;

	private static int refreshHz;
	private static long refreshCheckedNs;

	private AutoScale() {
	}

	/** Scale-relevant settings changed: restart the ladder from 100 %. */
	static void restart() {
		step = 0;
		active = false;
		// Backdated for the same reason as at startup, so the first window after a restart may
		// step immediately.
		lastChangeNs = System.nanoTime() - COOLDOWN_NS;
	}

	public static boolean sampling() {
		return active;
	}

	public static void addGpuNs(long ns) {
		if (active) {
			gpuNs += ns;
		}
	}

	/** Once per frame: settle any finished window, maybe step, and gate sampling. */
	static void frame(boolean hasLevel) {
		Minecraft mc = Minecraft.getInstance();
		Screen screen = mc.gui.screen();
		// Any of these stops sampling, and because active is then false, the next frame that
		// passes starts a fresh window.
		if (BLOCKED || !ScaleConfig.autoScale() || !hasLevel || !MetalUpscaler.active()
				|| screen != null && screen.isPauseScreen()) {
			active = false;
			return;
		}
		long now = System.nanoTime();
		Window window = mc.getWindow();
		int fps = targetFps(mc, now);
		ScaleConfig.Upscaler kind = ScaleConfig.effectiveUpscaler();
		float output = ScaleConfig.temporalOutputScale();
		if (!active || fps != target || kind != upscaler || output != outputScale
				|| window.getWidth() != width || window.getHeight() != height) {
			// Target changed (or first frame since sampling stopped): start sampling afresh.
			active = true;
			target = fps;
			upscaler = kind;
			outputScale = output;
			width = window.getWidth();
			height = window.getHeight();
			startWindow(now);
			return;
		}
		// Each settle frame also moves the window start forward, so the two-second window only
		// begins after the last discarded frame.
		if (settle > 0) {
			// Discard the first frames of a window.
			settle--;
			gpuNs = 0;
			windowStartNs = now;
			return;
		}
		frames++;
		if (now - windowStartNs < WINDOW_NS) {
			return;
		}
		if (gpuNs > 0 && now - lastChangeNs >= COOLDOWN_NS) {
			// GPU time is capped at the elapsed wall time before averaging. Example: 1.8e9 ns over
			// 120 frames gives 15 ms, against a budget of 16.67 ms at 60 fps.
			double gpuMs = Math.min(gpuNs, now - windowStartNs) / 1.0e6 / frames;
			double budgetMs = 1000.0 / target;
			int next = step;
			if (gpuMs > budgetMs) {
				next = Math.min(step + 1, STEPS.length - 1);
			} else if (step > 0) {
				// Project the cost at the next higher notch by the pixel-count ratio.
				double ratio = fraction(STEPS[step - 1]) / fraction(STEPS[step]);
				// Continuing the example at 85 % on a spatial path, the ratio is 1/0.85 ≈ 1.18 and
				// its square ≈ 1.38. So 15 ms projects to about 20.8 ms, above 0.9 × 16.67 = 15
				// ms, and the step stays.
				if (gpuMs * ratio * ratio < HEADROOM * budgetMs) {
					next = step - 1;
				}
			}
			if (next != step) {
				step = next;
				lastChangeNs = now;
				ScaleConfig.setAutoStep(STEPS[step]);
			}
		}
		// A new window starts whether or not a step was allowed, so samples taken during the
		// cooldown are thrown away.
		startWindow(now);
	}

	private static void startWindow(long now) {
		gpuNs = 0;
		frames = 0;
		windowStartNs = now;
		settle = SETTLE_FRAMES;
	}

	/** The per-axis world fraction for a percent (1.0 at 100 %). */
	private static double fraction(int percent) {
		// 100 % is pinned at 1.0 rather than passed to worldFraction, which on the temporal path
		// would also multiply by the output ratio.
		return percent >= 100 ? 1.0 : ScaleConfig.worldFraction(percent);
	}

	private static int targetFps(Minecraft mc, long now) {
		// Re-read the refresh rate at most once per recheck interval.
		if (refreshHz == 0 || now - refreshCheckedNs > REFRESH_RECHECK_NS) {
			refreshCheckedNs = now;
			Monitor monitor = mc.getWindow().findBestMonitor();
			VideoMode mode = monitor == null ? null : monitor.currentMode();
			float hz = mode == null ? 0F : mode.getRefreshRate();
			// -1 marks an unknown rate; it is not 0, so the next lookup waits a full recheck
			// interval instead of running every frame.
			refreshHz = hz > 0F ? Math.round(hz) : -1;
		}
		Options options = mc.options;
		int limit = options.framerateLimit().get();

		// With no known refresh rate, an unlimited limit falls back to 60 fps. With one, vsync
		// caps the limit at the refresh rate; for example, limit 144 with vsync at 60 Hz gives 60.
		if (refreshHz <= 0) {
			return limit >= UNLIMITED ? 60 : limit;
		}
		if (limit >= UNLIMITED) {
			return refreshHz;
		}
		return options.enableVsync().get() ? Math.min(limit, refreshHz) : limit;
	}
}
