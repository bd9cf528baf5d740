/*
 * Collects per-submit render counts and GPU resource figures, and can log them or write shader
 * sources to disk. Two system properties, read once at class load, control the logging and the
 * dumping. The int counters are plain statics that endSubmit folds into Bench and then zeroes, so
 * it must run once after each submit for each report to cover one submit. The atomic memory
 * figures and the texture map are never reset here, so they describe running state.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;

import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.bench.Bench;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Lightweight engine diagnostics behind the {@code puremetal.debug} system property:
 * a periodic report of how many render passes and draws ran, plus GPU memory
 * accounting. The per-submit counters are unconditional, and all log output is gated.
 */
final class Debug {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Emit the periodic report (gated; the per-submit counters accumulate regardless). */
    static final boolean ENABLED = Boolean.getBoolean("puremetal.debug");

    /**
     * When set, shaders passed to {@link #dumpShader} are written into the game's
     * {@code puremetal-shaders/} directory as {@code <label>.metal}. Default off.
     */
    static final boolean DUMP_SHADERS = Boolean.getBoolean("puremetal.dumpShaders");

    /** GPU buffer accounting, reported under {@link #ENABLED}. */
    static final java.util.concurrent.atomic.AtomicLong bufferBytes = new java.util.concurrent.atomic.AtomicLong();
    /**
     * These are cumulative since class load: endSubmit only reads them, so the logged hit and miss
     * counts grow across submits.
     */
    static final java.util.concurrent.atomic.AtomicLong poolHits = new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong poolMisses = new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong pooledBytes = new java.util.concurrent.atomic.AtomicLong();

    /** Live textures per usage label, counted only under {@link #ENABLED}. */
    static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>
            textures = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Non-atomic ints that are set back to zero at the end of every endSubmit. skippedDraws is
     * logged but not added to Bench.
     */
    static int passes, draws, skippedDraws, metalDraws;

    private Debug() { }

    /**
     * Called once per submit. The counters reset on every submit so each report
     * describes exactly one submit. Their totals are added to {@link Bench}; the log
     * lines stay gated behind {@link #ENABLED} and are written every 120th submit.
     */
    static void endSubmit(long submitIndex, long deviceAllocatedBytes) {
        // The modulo includes submit 0, so with debug on, reports come at indices 0, 120, 240 and
        // so on.
        if (ENABLED && submitIndex % 120 == 0) {
            LOGGER.info("Pure Metal debug: submit {}: {} passes, {} draws, {} skipped", submitIndex, passes,
                    draws, skippedDraws);
            // Shifting right by 20 divides by 1,048,576 and truncates, so 3,000,000 bytes logs as
            // 2 MB.
            LOGGER.info("Pure Metal memory: device {} MB allocated, live buffers {} MB",
                    deviceAllocatedBytes >> 20, bufferBytes.get() >> 20);
            LOGGER.info("Pure Metal buffer pool: {} hits, {} misses, {} MB pooled",
                    poolHits.get(), poolMisses.get(), pooledBytes.get() >> 20);
            // Lists the four labels with the most live textures, highest first, in the form [a=12,
            // b=5].
            LOGGER.info("Pure Metal textures: {}", textures.entrySet().stream()
                    .sorted((a, b) -> b.getValue().get() - a.getValue().get()).limit(4)
                    .map(e -> e.getKey() + "=" + e.getValue().get()).toList());
        }
        // Rolls this submit's figures into Bench, then resets so the next submit is
        // counted fresh. The counters stay unconditional; only the log above is gated.
        Bench.submits++;
        Bench.passes += passes;
        Bench.draws += draws;
        Bench.metalDraws += metalDraws;
        passes = 0;
        draws = 0;
        skippedDraws = 0;
        metalDraws = 0;
    }

    /** +1 per created texture, -1 per closed; entries at 0 stay as proof of balance. */
    static void textureCount(String label, int delta) {
        if (ENABLED) {
            // The first call for a label creates its counter at zero; concurrent callers for the
            // same label then share that one counter.
            textures.computeIfAbsent(label, k -> new java.util.concurrent.atomic.AtomicInteger()).addAndGet(delta);
        }
    }

    /** Writes one shader source to the game dir. */
    static synchronized void dumpShader(String label, String source) {
        try {
            // Files go in a directory under the game directory reported by the Fabric loader.
            // createDirectories creates it on first use and does nothing when it already exists.
            Path dir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                    .resolve("puremetal-shaders");
            java.nio.file.Files.createDirectories(dir);
            // Characters other than letters, digits, dot, underscore and hyphen become "_", so the
            // label "a/b c" is written as "a_b_c.metal". A later dump with the same label
            // overwrites the earlier file.
            java.nio.file.Files.writeString(dir.resolve(label.replaceAll("[^A-Za-z0-9._-]",
                    "_") + ".metal"), source);
        } catch (java.io.IOException e) {
            // Write failures are logged and not rethrown.
            LOGGER.warn("Pure Metal: couldn't dump shader {}: {}", label, Redact.error(e));
        }
    }
}
