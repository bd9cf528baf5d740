/*
 * Measures client frame times after a warmup in the world and logs a summary, driven entirely by
 * system properties read once at class load. The render loop calls frame each frame; it restarts
 * the warmup whenever there is no level or a screen is open, optionally swaps the graphics preset
 * and sends commands, then zeroes the backend's public counters when recording starts. Each
 * recorded frame delta goes into one growable array and, optionally, into alternating A/B or
 * render-scale slices whose first 400 ms are skipped. When the requested seconds have passed,
 * report logs every summary line, restoreGraphics puts back the saved options and the client is
 * stopped.
 */
package io.github.velridex.puremetal.bench;

import com.mojang.logging.LogUtils;

import io.github.velridex.puremetal.backend.EncodeProfile;
import io.github.velridex.puremetal.backend.FrameTrace;
import io.github.velridex.puremetal.scale.ScaleConfig;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Frame-time benchmark harness. Armed purely by the {@code -Dpuremetal.bench=SECONDS} system property, so a normal
 * run is untouched: one branch per frame, nothing else.
 *
 * <p>After a warmup in the world it samples client frame times for the requested seconds, prints a summary, then
 * quits the client.
 */
public final class Bench {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Seconds to record. It is 0 when the property is absent or not an integer, and any value of 0
     * or less keeps frame a no-op.
     */
    public static final int SECONDS = Integer.getInteger("puremetal.bench", 0);

    /** Warmup in the world before recording starts, in seconds. */
    private static final long WARMUP_NS = (long) (Double.parseDouble(System.getProperty("puremetal.benchWarmup", "10")) * 1_000_000_000L);

    /** Commands sent once on entering the world, separated by {@code ;}. */
    private static final String COMMAND = System.getProperty("puremetal.benchCommand");
    /**
     * Guards the commands so they go out only once per run, even though inWorldSince is reset on
     * every pause or open screen.
     */
    private static boolean commandSent;

    /**
     * Graphics preset name (case-insensitive), applied at the first bench frame and backed out in
     * {@link #restoreGraphics} before the client stops.
     */
    private static final String GRAPHICS = System.getProperty("puremetal.benchGraphics");

    /**
     * Latched on the first playing frame so the preset is switched and the old options are
     * captured just once.
     */
    private static boolean graphicsSet;
    /**
     * Preset in effect before the switch. restoreGraphics sets it back and afterwards compares it
     * by reference.
     */
    private static net.minecraft.client.GraphicsPreset graphicsBefore;

    /** Graphics options with their values before the preset was applied. */
    private static java.util.List<SavedOption<?>> graphicsSaved;

    /**
     * Set once the graphics preset is overridden and never cleared: while true, options are not saved, so a bench
     * run does not rewrite {@code options.txt}.
     */
    private static volatile boolean optionsSaveHeld;

    /**
     * Read by other code to decide whether to skip saving options. The field is volatile, so a
     * read from another thread sees the latest value.
     */
    public static boolean optionsSaveHeld() {
        return optionsSaveHeld;
    }

    /**
     * Pairs an option with the value it held at capture time; the name is only used in log lines.
     * T ties the stored value to the option's type, so restore can set it without a cast.
     */
    private record SavedOption<T>(String name, net.minecraft.client.OptionInstance<T> option, T value) {
        void restore() {
            option.set(value);
        }

        /** Whether the option still holds the saved value. */
        boolean intact() {
            // Uses Objects.equals, so a null saved value counts as intact only if the option also
            // holds null.
            return java.util.Objects.equals(option.get(), value);
        }
    }

    /**
     * Reads the option's current value and appends it, binding T once so the saved value matches
     * the option's type.
     */
    private static <T> void save(java.util.List<SavedOption<?>> saved, String name, net.minecraft.client.OptionInstance<T> option) {
        saved.add(new SavedOption<>(name, option, option.get()));
    }

    /** Captures the graphics options a preset may change, before it is applied. */
    private static java.util.List<SavedOption<?>> saveGraphicsOptions(net.minecraft.client.Options options) {
        java.util.List<SavedOption<?>> saved = new java.util.ArrayList<>();
        // The list order is also the restore order. Any option a preset changes that is not listed
        // here keeps whatever the preset set.
        save(saved, "biomeBlendRadius", options.biomeBlendRadius());
        save(saved, "renderDistance", options.renderDistance());
        save(saved, "prioritizeChunkUpdates", options.prioritizeChunkUpdates());
        save(saved, "simulationDistance", options.simulationDistance());
        save(saved, "ambientOcclusion", options.ambientOcclusion());
        save(saved, "cloudStatus", options.cloudStatus());
        save(saved, "particles", options.particles());
        save(saved, "mipmapLevels", options.mipmapLevels());
        save(saved, "entityShadows", options.entityShadows());
        save(saved, "entityDistanceScaling", options.entityDistanceScaling());
        save(saved, "menuBackgroundBlurriness", options.menuBackgroundBlurriness());
        save(saved, "cloudRange", options.cloudRange());
        save(saved, "cutoutLeaves", options.cutoutLeaves());
        save(saved, "improvedTransparency", options.improvedTransparency());
        save(saved, "weatherRadius", options.weatherRadius());
        save(saved, "maxAnisotropyBit", options.maxAnisotropyBit());
        save(saved, "textureFiltering", options.textureFiltering());
        return saved;
    }

    /**
     * Puts back the preset and then every captured option, and logs whether they all match.
     * Without a captured list it does nothing.
     */
    private static void restoreGraphics(net.minecraft.client.Minecraft minecraft) {
        java.util.List<SavedOption<?>> saved = graphicsSaved;
        if (saved == null) {
            return;
        }
        // Cleared before any restore is tried, so a second call does nothing, even after a failed
        // restore.
        graphicsSaved = null;
        net.minecraft.client.Options options = minecraft.options;
        try {
            // Preset first, then the individual options on top. Each restore is isolated so one failure cannot
            // strand the rest.
            options.graphicsPreset().set(graphicsBefore);
            // The flag stays up for the whole loop and is lowered in finally, so it never stays
            // set after an exception.
            options.isApplyingGraphicsPreset = true;
            for (SavedOption<?> option : saved) {
                try {
                    option.restore();
                } catch (RuntimeException e) {
                    LOGGER.warn("BENCH could not restore option {}", option.name(), e);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("BENCH graphics restore failed", e);
        } finally {
            options.isApplyingGraphicsPreset = false;
        }

        // Verify instead of assuming: "restored" has to be a fact in the log.
        java.util.List<String> wrong = new java.util.ArrayList<>();
        // Re-reads every option after the restore, so an option whose restore threw or whose value
        // no longer matches is named in the warning.
        for (SavedOption<?> option : saved) {
            if (!option.intact()) {
                wrong.add(option.name());
            }
        }
        // A reference comparison is enough here because the preset is an enum, as the valueOf call
        // in frame shows.
        if (graphicsBefore != options.graphicsPreset().get()) {
            wrong.add("graphicsPreset");
        }

        if (wrong.isEmpty()) {
            LOGGER.info("BENCH graphics preset and {} options restored to {}", saved.size(), graphicsBefore);
        } else {
            LOGGER.warn("BENCH graphics options NOT restored in memory: {} (options.txt is untouched: saving is disabled for this run)", wrong);
        }
    }

    /** Fly forward at a sprint during the run. */
    private static final boolean WALK = Boolean.getBoolean("puremetal.benchWalk");

    /** Screenshot name: the HUD is hidden and one shot is taken 3 s into recording. */
    private static final String SHOT = System.getProperty("puremetal.benchShot");

    /**
     * Latches the single screenshot taken 3 s into recording.
     */
    private static boolean shotTaken;

    /** Comma-separated render scales, cycled through in slices during recording. */
    private static final int[] SCALES = parseScales(System.getProperty("puremetal.benchScales"));

    /** Length of each A/B or scale slice, and the settle time at its start that is not measured. */
    private static final long SLICE_NS = 2_000_000_000L, SETTLE_NS = 400_000_000L;

    // In-process A/B: slices alternate between the named switch off (A) and on (B).
    private static final String AB = System.getProperty("puremetal.benchAB");

    /**
     * True whenever the A/B property is set, even if no switch with that name is ever registered.
     */
    public static boolean abRequested() {
        return AB != null;
    }

    /**
     * Switches an A/B run can toggle, keyed by name. The hook is looked up only when recording
     * starts, so a switch must be registered before then. Registering a name again replaces the
     * earlier setter.
     */
    private static final java.util.Map<String, java.util.function.Consumer<Boolean>> AB_HOOKS = new java.util.HashMap<>();
    /**
     * Switch resolved for this run. While it is null, frame does no A/B work, which includes the
     * case where the name was not found.
     */
    private static java.util.function.Consumer<Boolean> abHook;

    public static void registerAB(String name, java.util.function.Consumer<Boolean> setter) {
        AB_HOOKS.put(name, setter);
    }

    /**
     * Current A/B slot: 0 for A (switch off), 1 for B (switch on), and -1 until recording starts.
     */
    private static int abSlot = -1;
    /**
     * Fixed capacity of 65536 frames per slot. Once a slot is full, later measured frames are
     * dropped rather than stored in a larger array.
     */
    private static final long[][] abFrames = new long[2][0x10000];
    private static final int[] abCount = new int[2];
    private static final long[] abNs = new long[2];
    // Attachment load/store MB per slot, summed over measured frames.
    private static final double[] abLoad = new double[2];
    private static final double[] abStore = new double[2];
    /** Screenshot sequence: 0 not started, 1 A1 taken (switch on), 2 B taken (switch off), 3 A2 taken. */
    private static int abShotPhase;

    /**
     * Previous totals of stats[4] and stats[5], so that each frame adds only its own delta.
     */
    private static long prevLoad, prevStore;

    // Per-slot GPU and present time, from the counter deltas of each measured frame.
    private static final long[] abGpuNs = new long[2];
    private static final long[] abGpuFrames = new long[2];
    private static final long[] abPresentNs = new long[2];
    private static final long[] abPresentCount = new long[2];
    private static long prevGpuNs, prevGpuFrames, prevPresentNs, prevPresentCount;

    /**
     * Starts a new slice. The slot and its start time change together so the settle window
     * restarts, then the switch is set on for slot 1 and off for slot 0.
     */
    private static void switchAB(int next, long now) {
        abSlot = next;
        sliceStart = now;
        abHook.accept(next == 1);
    }

    /**
     * Saves the main render target under the given name in the game directory and logs the message
     * the grab reports.
     */
    private static void abGrab(net.minecraft.client.Minecraft minecraft, String name) {
        net.minecraft.client.Screenshot.grab(
            minecraft.gameDirectory,
            name,
            minecraft.gameRenderer.mainRenderTarget(),
            1,
            message -> LOGGER.info("BENCH-SHOT {}", message.getString()
            )
        );
    }

    /**
     * Logs one line per slot that measured any frame. The median is the middle element of a sorted
     * copy; for example, 5 frames gives index 2. The GPU columns print n/a when their counters
     * never moved for that slot.
     */
    private static void reportAB() {
        String[] names = {"A(off)", "B(on)"};
        for (int i = 0; i < 2; i++) {
            int n = abCount[i];
            if (n == 0) {
                continue;
            }
            // Copies only the filled prefix, so the unused zero tail of the fixed array does not
            // skew the percentiles.
            long[] sorted = java.util.Arrays.copyOf(abFrames[i], n);
            java.util.Arrays.sort(sorted);
            LOGGER.info(
                "BENCH-AB {} {} frames={} avgFps={} medianMs={} p98Ms={} p99.5Ms={} attachLoadMB/f={} attachStoreMB/f={} gpuMs/f={} presentGpuMs/cb={}",
                AB,
                names[i],
                n,
                fmt(n / (abNs[i] / 1e9)),
                ms(sorted[n / 2]),
                ms(pct(sorted, 0.98)),
                ms(pct(sorted, 0.995)),
                fmt(abLoad[i] / n),
                fmt(abStore[i] / n),
                abGpuFrames[i] == 0 ? "n/a" : fmt(abGpuNs[i] / 1e6 / abGpuFrames[i]),
                abPresentCount[i] == 0 ? "n/a" : fmt(abPresentNs[i] / 1e6 / abPresentCount[i])
            );
        }
    }

    /** Adds {@code "count\tlabel"} lines to the pass trace. */
    public static void addPassTrace(String lines) {
        // Lines without a tab, or with the tab at position 0, are skipped, and a count that is not
        // a number throws NumberFormatException. Repeated labels add up: "3\tX" then "2\tX" leaves
        // X at 5.
        for (String line : lines.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                passTrace.merge(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)), Long::sum);
            }
        }
    }

    // Pass counts keyed by pass description, reported as BENCH-PASS.
    private static final java.util.Map<String, Long> passTrace = new java.util.LinkedHashMap<>();

    /**
     * Matches each attachment in a pass label as a size followed by load and store actions. Only
     * the exact words Load and Store count as traffic.
     */
    private static final java.util.regex.Pattern TRACE_ATT =
        java.util.regex.Pattern.compile("([0-9.]+)MB load=(\\w+) store=(\\w+)");

    /**
     * Prints each pass with its attachment MB and how often it ran per recorded frame, then the
     * load and store MB per frame summed over all passes. Example: a label holding "8.0MB
     * load=Load store=Store" and "4.0MB load=None store=Store", seen 120 times over 60 frames,
     * gives n/f 2, loadMB 8 and storeMB 12, and adds 16 and 24 to the totals.
     */
    private static void reportPassTrace(int frames) {
        double loadTotal = 0, storeTotal = 0;
        for (var e : passTrace.entrySet()) {
            double load = 0, store = 0;
            java.util.regex.Matcher m = TRACE_ATT.matcher(e.getKey());
            while (m.find()) {
                double mb = Double.parseDouble(m.group(1));
                if (m.group(2).equals("Load")) {
                    load += mb;
                }
                if (m.group(3).equals("Store")) {
                    store += mb;
                }
            }
            double n = (double) e.getValue() / frames;
            loadTotal += load * n;
            storeTotal += store * n;
            LOGGER.info("BENCH-PASS n/f={} loadMB={} storeMB={} {}", fmt(n), fmt(load), fmt(store), e.getKey());
        }
        LOGGER.info("BENCH-PASS-TOTAL loadMB/f={} storeMB/f={}", fmt(loadTotal), fmt(storeTotal));
    }

    /** Blit count and bytes per label and usage; cleared at measurement start like the rest. */
    private static final java.util.Map<String, long[]> blits = new java.util.HashMap<>();

    /**
     * The key combines label and usage, so one label with two usages counts separately. Element 0
     * holds the count and element 1 the byte total.
     */
    public static void countBlit(String label, int usage, long bytes) {
        long[] c = blits.computeIfAbsent(label + " usage=" + usage, key -> new long[2]);
        c[0]++;
        c[1] += bytes;
    }

    // Current scale slot and per-slot frame samples.
    private static int slot = -1;
    /**
     * Start of the current slice. switchAB, switchScale and the last A/B screenshot all set it,
     * and both settle tests read it.
     */
    private static long sliceStart;
    /**
     * Allocated at recording start only when scales are set, with one 65536-entry row per scale.
     */
    private static long[][] scaleFrames;
    private static int[] scaleCount;
    private static long[] scaleNs;

    private Bench() {
    }

    /**
     * All recorded frame deltas in ns. The array doubles when full, so no recorded frame is ever
     * dropped.
     */
    private static long[] frames = new long[0x10000];
    private static int count;
    /**
     * Time of the previous frame. Every early return updates it, so a stored delta never spans a
     * pause, the preset switch or the warmup.
     */
    private static long last;

    /**
     * Start of the current playing stretch. A value of 0 means it restarts on the next playing
     * frame, and that restarts the warmup.
     */
    private static long inWorldSince;
    /**
     * Stays 0 until the warmup ends. The first nonzero value starts recording and also stops the
     * counter reset below from running again.
     */
    private static long recordStart;
    /**
     * Set once the report runs, so frame does nothing for the rest of the session.
     */
    private static boolean done;

    /** Counters fed by the backend; zeroed when recording starts. */
    public static long submitWaitNs;
    /**
     * Written by the backend and read only at report time. gpuFrames also decides whether the GPU
     * columns are printed.
     */
    public static long gpuNs;
    public static long gpuFrames;

    /** GPU time and count of present command buffers. */
    public static long presentGpuNs;

    public static long presentGpuCount;

    // Frame pacing: hitches among the compared presents.
    public static long hitches, shownCompared;

    // GPU time and count of upload command buffers.
    public static long uploadGpuNs, uploadGpuCommands;
    /** Backend stats, in the order of the final BENCH report line. */
    public static final long[] stats = new long[12];
    /** Encoder counts per measured frame, indexed renderPasses, cleared, blits, uploadBlits, compute, presents. */
    public static final long[] encoders = new long[6];
    /** Wall time blocked on the frame-slot semaphore, and the number of blocked waits. */
    public static long surfaceBlockedNs, surfaceBlockedWaits;
    /**
     * Run totals from the backend. report divides them by the stored frame count.
     */
    public static long submits, passes, draws, metalDraws, directFallbacks, bytesBinds, frameFences;
    public static long terrainPrepareNs, terrainEncodeNs, terrainBatches, terrainDraws;

    /** Per-draw span/tail/blit profile samples. */
    public static long profileSpanNs, profileFragTailNs, profileBlitNs;
    public static long profileSpanSamples, profileFragTailSamples, profileBlitSamples, profileDroppedSamples;

    /** Per-frame bench step; no-op unless the harness is armed. */
    public static void frame(net.minecraft.client.Minecraft minecraft) {
        // Returns before reading the clock when the harness is unarmed or the run has finished.
        if (SECONDS <= 0 || done) {
            return;
        }
        long now = System.nanoTime();
        // Playing means a level is loaded and no screen is open.
        boolean playing = minecraft.level != null && minecraft.gui.screen() == null;
        if (!playing) {
            // Covers connect screens, death, and pauses: nothing of any of those enters the window.
            inWorldSince = 0;
            last = now;
            return;
        }
        // Checked on every playing frame, so a HUD that is shown again is hidden again.
        if (SHOT != null && !minecraft.gui.hud.isHidden()) {
            minecraft.gui.hud.toggle();
        }
        // Set again on every frame, so flight and the held keys stay on even if something clears
        // them.
        if (WALK && minecraft.player != null) {
            minecraft.player.getAbilities().flying = true;
            minecraft.options.keyUp.setDown(true);
            minecraft.options.keySprint.setDown(true);
        }
        if (GRAPHICS != null && !graphicsSet) {
            // Switch the preset first; this frame is not recorded and the warmup starts over from the next one.
            graphicsSet = true;
            optionsSaveHeld = true;
            graphicsBefore = minecraft.options.graphicsPreset().get();
            graphicsSaved = saveGraphicsOptions(minecraft.options);
            // The name is upper-cased with the root locale, so any casing works. An unknown name
            // makes valueOf throw IllegalArgumentException.
            net.minecraft.client.GraphicsPreset wanted = net.minecraft.client.GraphicsPreset.valueOf(GRAPHICS.toUpperCase(java.util.Locale.ROOT));
            minecraft.options.graphicsPreset().set(wanted);
            LOGGER.info("BENCH graphics preset {} -> {} (restored before the quit)", graphicsBefore, wanted);
            inWorldSince = 0;
            last = now;
            return;
        }
        // The warmup clock starts on the first playing frame after any pause. Commands go out at
        // that moment, only once, and only if a player exists.
        if (inWorldSince == 0) {
            inWorldSince = now;
            if (COMMAND != null && !commandSent && minecraft.player != null) {
                commandSent = true;
                // Each piece is trimmed, so "time set day; weather clear" sends two commands. An
                // empty piece is still sent, as an empty string.
                for (String command : COMMAND.split(";")) {
                    minecraft.player.connection.sendCommand(command.trim());
                }
            }
        }
        if (recordStart == 0) {
            // The warmup defaults to 10 s. A fractional value such as 2.5 gives 2,500,000,000 ns.
            if (now - inWorldSince < WARMUP_NS) {
                last = now;
                return;
            }
            // The reset below makes every reported average cover only the recorded window.
            recordStart = now;
            FrameTrace.mark(FrameTrace.BENCH_START, 0);
            frameFences = 0;
            directFallbacks = 0;
            bytesBinds = 0;
            metalDraws = 0;
            draws = 0;
            passes = 0;
            submits = 0;
            gpuFrames = 0;
            gpuNs = 0;
            submitWaitNs = 0;
            terrainDraws = 0;
            terrainBatches = 0;
            terrainEncodeNs = 0;
            terrainPrepareNs = 0;
            uploadGpuCommands = 0;
            uploadGpuNs = 0;
            presentGpuCount = 0;
            presentGpuNs = 0;
            shownCompared = hitches = 0;
            surfaceBlockedWaits = surfaceBlockedNs = 0;
            profileBlitNs = profileFragTailNs = profileSpanNs = profileDroppedSamples = 0;
            profileBlitSamples = profileFragTailSamples = profileSpanSamples = 0;
            java.util.Arrays.fill(stats, 0);
            java.util.Arrays.fill(encoders, 0);
            // Started with the freshly zeroed GPU total. frame passes it the running total on
            // every recorded frame.
            EncodeProfile.start(gpuNs);
            blits.clear();
            passTrace.clear();
            if (AB != null) {
                abHook = AB_HOOKS.get(AB);
                if (abHook == null) {
                    LOGGER.warn("BENCH-AB no switch named {} (have {})", AB, AB_HOOKS.keySet());
                } else {
                    // Reset the counter baselines along with the counters above.
                    prevPresentCount = prevPresentNs = prevGpuFrames = prevGpuNs = prevStore = prevLoad = 0;
                    // Recording opens in slot A with the switch off.
                    switchAB(0, now);
                }
            }
            if (SCALES != null) {
                scaleFrames = new long[SCALES.length][0x10000];
                scaleCount = new int[SCALES.length];
                scaleNs = new long[SCALES.length];
                switchScale(0, now);
            }
            // This frame only opens the window and its delta is not stored, so the first sample is
            // the gap to the next frame.
            last = now;
            return;
        }
        // Doubles the capacity, for example from 65536 to 131072 on the 65537th frame.
        if (count == frames.length) {
            frames = java.util.Arrays.copyOf(frames, count * 2);
        }
        frames[count++] = now - last;
        EncodeProfile.frame(gpuNs);
        // Taken once, on the first recorded frame at least 3 s past recordStart.
        if (SHOT != null && !shotTaken && now - recordStart >= 3_000_000_000L) {
            shotTaken = true;
            net.minecraft.client.Screenshot.grab(
                minecraft.gameDirectory,
                SHOT + ".png",
                minecraft.gameRenderer.mainRenderTarget(),
                1,
                message -> LOGGER.info("BENCH-SHOT {}", message.getString()
                )
            );
        }
        if (abHook != null) {
            // Attachment-traffic counters accrue per measured frame (baselines set at measurement start).
            double load = stats[4] - prevLoad, store = stats[5] - prevStore;
            prevLoad = stats[4];
            prevStore = stats[5];
            // A sample counts only after the slice has settled, while the slot has room, and not on
            // the two frames that follow the A1 and B grabs. The baselines below move on every
            // frame, so a skipped frame does not add its GPU time to the next counted one.
            if (now - sliceStart >= SETTLE_NS && abCount[abSlot] < abFrames[abSlot].length
                    && abShotPhase != 1 && abShotPhase != 2) {
                abFrames[abSlot][abCount[abSlot]++] = now - last;
                abNs[abSlot] += now - last;
                abLoad[abSlot] += load / 1e6;
                abStore[abSlot] += store / 1e6;
                abGpuNs[abSlot] += gpuNs - prevGpuNs;
                abGpuFrames[abSlot] += gpuFrames - prevGpuFrames;
                abPresentNs[abSlot] += presentGpuNs - prevPresentNs;
                abPresentCount[abSlot] += presentGpuCount - prevPresentCount;
            }
            prevGpuNs = gpuNs;
            prevGpuFrames = gpuFrames;
            prevPresentNs = presentGpuNs;
            prevPresentCount = presentGpuCount;
            // The A/B screenshot sequence starts once, in slot A, at least 6 s into recording and
            // after the settle time. Each phase returns early, which skips the slice switch, scale
            // sampling and the end check for that frame.
            if (abShotPhase == 0 && abSlot == 0 && now - recordStart >= 6_000_000_000L && now - sliceStart >= SETTLE_NS) {
                // Screenshots A, B, A on consecutive frames, toggling the switch between them.
                abShotPhase = 1;
                abGrab(minecraft, "ab-A1.png");
                // Turns the switch on so the next frame renders B for its shot.
                abHook.accept(true);
                last = now;
                return;
            }
            if (abShotPhase == 1) {
                abShotPhase = 2;
                abGrab(minecraft, "ab-B.png");
                // Turns the switch back off, matching slot A, before the A2 shot.
                abHook.accept(false);
                last = now;
                return;
            }
            if (abShotPhase == 2) {
                // Restart the slice so the frames after the shots settle before being measured.
                abShotPhase = 3;
                abGrab(minecraft, "ab-A2.png");
                sliceStart = now;
                last = now;
                return;
            }
            // The slot alternates every 2 s of recording: 0 to 2 s is A, 2 to 4 s is B, and 4.5 s
            // is A again.
            int next = (int) ((now - recordStart) / SLICE_NS % 2);
            if (next != abSlot) {
                switchAB(next, now);
            }
        }
        if (SCALES != null) {
            // Uses the same settle and capacity rule as the A/B slots.
            if (now - sliceStart >= SETTLE_NS && scaleCount[slot] < scaleFrames[slot].length) {
                scaleFrames[slot][scaleCount[slot]++] = now - last;
                scaleNs[slot] += now - last;
            }
            // With scales 50,75,100, 5 s of recording is slice 2 and picks 100, and 6 s wraps back
            // to slice 0 and picks 50.
            int next = (int) ((now - recordStart) / SLICE_NS % SCALES.length);
            if (next != slot) {
                switchScale(next, now);
            }
        }
        last = now;

        // Elapsed time counts from recordStart, so pauses count toward SECONDS. Multiplying by a
        // long literal makes the product a long, so large second counts do not overflow int.
        if (now - recordStart >= SECONDS * 1_000_000_000L) {
            // done is set before reporting, so an exception in report cannot trigger a second
            // report. The finally block restores graphics and stops the client either way.
            done = true;
            try {
                report(minecraft, now - recordStart);
            } catch (RuntimeException e) {
                LOGGER.error("BENCH report failed", e);
            } finally {
                restoreGraphics(minecraft);
                minecraft.stop();
            }
        }
    }

    /**
     * Splits on commas and trims each part, so " 50, 100" gives [50, 100].
     */
    private static int @Nullable [] parseScales(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return java.util.Arrays.stream(value.split(",")).mapToInt(part -> Integer.parseInt(part.trim())).toArray();
    }

    private static void switchScale(int next, long now) {
        slot = next;
        sliceStart = now;
        // Changes the slot and slice start, then hands the scale for that slot to ScaleConfig.
        ScaleConfig.setScaleTransient(SCALES[next]);
    }

    /**
     * Same statistics as reportAB, with one line per scale that got samples.
     */
    private static void reportScales() {
        for (int i = 0; i < SCALES.length; i++) {
            int n = scaleCount[i];
            if (n == 0) {
                continue;
            }
            long[] sorted = java.util.Arrays.copyOf(scaleFrames[i], n);
            java.util.Arrays.sort(sorted);
            LOGGER.info(
                "BENCH-SCALE scale={} frames={} avgFps={} medianMs={} p98Ms={} p99.5Ms={}",
                SCALES[i],
                n,
                fmt(n / (scaleNs[i] / 1e9)),
                ms(sorted[n / 2]),
                ms(pct(sorted, 0.98)),
                ms(pct(sorted, 0.995))
            );
        }
    }

    /**
     * Logs the slice breakdowns first, then the overall summary and the optional sections, each
     * shown only when its counters are set. Per-frame figures divide by count, while avgFps
     * divides count by the whole elapsed window.
     */
    private static void report(net.minecraft.client.Minecraft minecraft, long elapsed) {
        if (abHook != null) {
            reportAB();
        }
        if (SCALES != null) {
            reportScales();
        }
        long[] sorted = java.util.Arrays.copyOf(frames, count);
        java.util.Arrays.sort(sorted);
        // For example, 1800 frames over 30e9 ns gives 60.00 fps.
        double avgFps = count / (elapsed / 1e9);
        String backend = com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().backendName();
        LOGGER.info(
            "BENCH backend={} res={}x{} frames={} avgFps={} medianMs={} p98Ms={} p99.5Ms={} maxMs={} | submitWaitMs/f={} gpuMsPerFrame={} | submits/f={} passes/f={} draws/f={} metalDraws/f={} directFallbacks={}",
            backend,
            minecraft.getWindow().getWidth(),
            minecraft.getWindow().getHeight(),
            count,
            fmt(avgFps),
            ms(sorted[count / 2]),
            ms(pct(sorted, 0.98)),
            ms(pct(sorted, 0.995)),
            ms(sorted[count - 1]),
            fmt(submitWaitNs / 1e6 / count),
            gpuFrames == 0 ? "n/a" : fmt(gpuNs / 1e6 / count),
            fmt((double) submits / count),
            fmt((double) passes / count),
            fmt((double) draws / count),
            fmt((double) metalDraws / count),
            directFallbacks
        );
        // The pacing, terrain and profile lines appear only when the backend fed their counters.
        if (shownCompared > 0) {
            LOGGER.info(
                "BENCH-PACING hitches={} shownCompared={} hitchPercent={}",
                hitches,
                shownCompared,
                fmt(100.0 * hitches / shownCompared)
            );
        }
        if (terrainBatches > 0) {
            LOGGER.info(
                "BENCH-TERRAIN prepareMs/f={} encodeMs/f={} batches/f={} draws/f={}",
                fmt(terrainPrepareNs / 1e6 / count),
                fmt(terrainEncodeNs / 1e6 / count),
                fmt((double) terrainBatches / count),
                fmt((double) terrainDraws / count)
            );
        }
        LOGGER.info(
            "BENCH-UPLOAD earlyUploadGpuMs/f={} completedUploadBuffers/f={} (frame GPU time includes in-frame blits)",
            fmt(uploadGpuNs / 1e6 / count),
            fmt((double) uploadGpuCommands / count)
        );
        LOGGER.info(
            "BENCH-ENCODERS render={} clear={} blit={} uploadBlit={} compute={} present={} surfaceBlockedMs/f={} blockedWaits/f={} (blocked only: an uncontended slot is not counted)",
            fmt((double) encoders[0] / count),
            fmt((double) encoders[1] / count),
            fmt((double) encoders[2] / count),
            fmt((double) encoders[3] / count),
            fmt((double) encoders[4] / count),
            fmt((double) encoders[5] / count),
            fmt(surfaceBlockedNs / 1e6 / count),
            fmt((double) surfaceBlockedWaits / count)
        );
        if (profileSpanSamples > 0 || profileBlitSamples > 0 || profileDroppedSamples > 0) {
            LOGGER.info(
                "BENCH-PROFILE spanMs/f={} spanSamples/f={} fragTailMs/f={} fragTailSamples/f={} blitMs/f={} blitSamples/f={} droppedSamples/f={}",
                fmt(profileSpanNs / 1e6 / count),
                fmt((double) profileSpanSamples / count),
                fmt(profileFragTailNs / 1e6 / count),
                fmt((double) profileFragTailSamples / count),
                fmt(profileBlitNs / 1e6 / count),
                fmt((double) profileBlitSamples / count),
                fmt((double) profileDroppedSamples / count)
            );
        }
        // The eight most frequent blit kinds, on one line.
        if (!blits.isEmpty()) {
            // Sorted by count, highest first. Ties have no fixed order because the map is a
            // HashMap.
            java.util.List<java.util.Map.Entry<String, long[]>> top = new java.util.ArrayList<>(blits.entrySet());
            top.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
            StringBuilder line = new StringBuilder("BENCH-BLITS");
            for (var e : top.subList(0, Math.min(8, top.size()))) {
                line.append(" | ").append(e.getKey())
                    .append(" count/f=").append(fmt((double) e.getValue()[0] / count))
                    .append(" bytes/f=").append(fmt((double) e.getValue()[1] / count));
            }
            LOGGER.info(line.toString());
        }
        // Sum of the stored deltas. Unlike elapsed, it leaves out paused stretches, because
        // non-playing frames are never stored.
        long frameNsSum = 0;
        for (int i = 0; i < count; i++) {
            frameNsSum += frames[i];
        }
        EncodeProfile.report(frameNsSum, sorted[count / 2]);
        FrameTrace.report();
        if (!passTrace.isEmpty()) {
            reportPassTrace(count);
        }
        // Printed only when GPU frames were counted. The stats columns follow the array's index
        // order.
        if (gpuFrames > 0) {
            LOGGER.info(
                "BENCH encoders/f={} mergedPasses/f={} blitEncoders/f={} blitsClosingPass/f={} attachLoadMB/f={} attachStoreMB/f={} earlyUploads/f={} closingByKind(buf,buf2tex,tex2buf,tex2tex,present)/f={},{},{},{},{} bytesBinds/f={} m4FrameFences/f={}",
                fmt((double) stats[0] / count),
                fmt((double) stats[1] / count),
                fmt((double) stats[2] / count),
                fmt((double) stats[3] / count),
                fmt(stats[4] / 1e6 / count),
                fmt(stats[5] / 1e6 / count),
                fmt((double) stats[6] / count),
                fmt((double) stats[7] / count),
                fmt((double) stats[8] / count),
                fmt((double) stats[9] / count),
                fmt((double) stats[10] / count),
                fmt((double) stats[11] / count),
                fmt((double) bytesBinds / count),
                fmt((double) frameFences / count)
            );
        }
    }

    /**
     * Nearest-rank percentile. For 1000 samples, 0.98 gives index 979 and 0.995 gives index 994,
     * and the min keeps the index at or below the last element.
     */
    private static long pct(long[] sorted, double p) {
        return sorted[Math.min(sorted.length - 1, (int) Math.ceil(p * sorted.length) - 1)];
    }

    /**
     * Converts nanoseconds to milliseconds with two decimals, so 16666667 gives 16.67.
     */
    private static String ms(long ns) {
        return fmt(ns / 1e6);
    }

    private static String fmt(double v) {
        // The root locale keeps the decimal separator a dot whatever the system locale, so log
        // lines read the same on every machine.
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}
