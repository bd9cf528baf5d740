/*
 * Collects per-frame encode-time and GPU-time samples between a start call and a report call, then
 * logs percentiles and per-frame averages. start clears the previous window, enables the native
 * counters and throws away what the first read returns. Each frame call reads all SLOTS counters
 * once, sums the first seven slots into that frame's encode time, and adds every slot into running
 * totals. report sorts copies of the samples and logs two lines. All state is static, and nothing
 * is recorded until start has run with the native library loaded.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;

import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Encode-path profiler: per-frame encode and GPU time samples plus per-slot
 * totals read from the native counters, logged as {@code BENCH-ENCODE} lines.
 */
public final class EncodeProfile {
	private static final Logger LOGGER = LogUtils.getLogger();
	// Slot indices in the native encTake array; slots below CATEGORIES.length are encode-time categories.
	private static final int CAT_PRESENT_THREAD = 7;
	private static final int CAT_DRAWS = 8, CAT_BUF_BINDS = 9, CAT_TEX_BINDS = 10;
	private static final int CAT_ENCODERS = 11, CAT_CB_CREATED = 12, CAT_CB_COMMITTED = 13;
	private static final int CAT_TIMED_ENTRIES = 14, CAT_BARRIERS = 15, SLOTS = 16;
	private static final String[] CATEGORIES = {"pass", "bind", "draw", "copy", "upscale", "submit", "present"};

	/**
	 * Both sample arrays start at 65536 entries and are doubled together once full, so index i
	 * holds the same frame in each.
	 */
	private static long[] encodeNs = new long[65536];
	private static long[] gpuNs = new long[65536];
	private static final long[] totals = new long[SLOTS];
	private static int frames;
	private static boolean active;
	private static long prevGpuNs; // gpuNsTotal at the last frame() call

	private EncodeProfile() {
	}

	/** Enable the backend counters and start a measurement window. */
	public static void start(long gpuNsTotal) {
		if (!MetalNative.loaded()) {
			return;
		}
		active = true;
		frames = 0;
		Arrays.fill(totals, 0);
		MetalNative.encEnable();
		take(new long[SLOTS]); // drop any pre-window activity
		// The caller passes a running GPU total; storing it here makes the first frame sample
		// cover only time after start.
		prevGpuNs = gpuNsTotal;
	}

	/** End-of-frame cutover: diff the backend counters into one sample. */
	public static void frame(long gpuNsTotal) {
		if (!active) {
			return;
		}
		long[] counters = new long[SLOTS];
		take(counters);
		long encode = 0;
		for (int i = 0; i < CATEGORIES.length; i++) {
			encode += counters[i];
		}
		if (frames == encodeNs.length) {
			encodeNs = Arrays.copyOf(encodeNs, frames * 2);
			gpuNs = Arrays.copyOf(gpuNs, frames * 2);
		}
		encodeNs[frames] = encode;
		// The GPU sample is how much the running total grew since the previous call; for example,
		// 120 ms then 136 ms gives a 16 ms sample.
		gpuNs[frames++] = gpuNsTotal - prevGpuNs;
		prevGpuNs = gpuNsTotal;
		for (int i = 0; i < SLOTS; i++) {
			totals[i] += counters[i];
		}
	}

	private static void take(long[] into) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// callocLong zeroes the buffer, so a slot the native side leaves unwritten reads as 0;
			// the stack frame is released when the try block ends.
			LongBuffer out = stack.callocLong(SLOTS);
			MetalNative.encTake(MemoryUtil.memAddress(out));
			out.get(0, into);
		}
	}

	/** Emit BENCH-ENCODE. {@code frameNsSum}/{@code medianFrameNs} are the run's frame-time sum and median. */
	public static void report(long frameNsSum, long medianFrameNs) {
		if (!active || frames == 0) {
			return;
		}
		long[] encode = Arrays.copyOf(encodeNs, frames);
		long[] gpu = Arrays.copyOf(gpuNs, frames);
		Arrays.sort(encode);
		Arrays.sort(gpu);
		long encodeSum = 0;
		StringBuilder byCategory = new StringBuilder();
		for (int i = 0; i < CATEGORIES.length; i++) {
			encodeSum += totals[i];
			byCategory.append(' ').append(CATEGORIES[i]).append('=')
					.append(fmt(totals[i] / 1e6 / frames));
		}
		// Medians take the element at frames / 2, which is the upper middle for even counts (index
		// 2 of 4); the mean divides the category totals, not the sorted samples, by frames.
		LOGGER.info("BENCH-ENCODE frames={} encodeMs/f median={} p99={} mean={} | pctOfFrame mean={} median={} | gpuMs/f median={} p99={} | byCategoryMs/f{} | presentThreadMs/f={}",
				frames,
				ms(encode[frames / 2]),
				ms(pct(encode)),
				fmt(encodeSum / 1e6 / frames),
				fmt(100.0 * encodeSum / frameNsSum),
				fmt(100.0 * encode[frames / 2] / medianFrameNs),
				ms(gpu[frames / 2]),
				ms(pct(gpu)),
				byCategory,
				fmt(totals[CAT_PRESENT_THREAD] / 1e6 / frames));
		LOGGER.info("BENCH-ENCODE-COUNTS draws/f={} bufferBinds/f={} textureBinds/f={} encoders/f={} cbCreated/f={} cbCommitted/f={} timedEntries/f={} barriers/f={} (each adds ~50ns of timer overhead to encodeMs)",
				fmt((double) totals[CAT_DRAWS] / frames),
				fmt((double) totals[CAT_BUF_BINDS] / frames),
				fmt((double) totals[CAT_TEX_BINDS] / frames),
				fmt((double) totals[CAT_ENCODERS] / frames),
				fmt((double) totals[CAT_CB_CREATED] / frames),
				fmt((double) totals[CAT_CB_COMMITTED] / frames),
				fmt((double) totals[CAT_TIMED_ENTRIES] / frames),
				fmt((double) totals[CAT_BARRIERS] / frames));
	}

	private static long pct(long[] sorted) {
		// Nearest-rank 99th percentile: with 100 samples, ceil(99) - 1 selects index 98, and with
		// one sample the index is 0; the min keeps the index inside the array.
		return sorted[Math.min(sorted.length - 1, (int) Math.ceil(0.99 * sorted.length) - 1)];
	}

	private static String ms(long ns) {
		return fmt(ns / 1e6);
	}

	private static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
