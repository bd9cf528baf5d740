/*
 * Lowers the frame-rate limit while a singleplayer world is still generating terrain near the
 * player. Generation events call markGeneration, which stores the current time. apply takes a
 * limit and returns it unchanged unless generation was seen in the last two seconds and enough
 * chunks in a circle around the player are absent. When both hold, it caps the limit at twice the
 * monitor refresh rate. The terrain scan and the refresh-rate lookup are each cached and redone
 * only after their own recheck interval.
 */
package io.github.velridex.puremetal.perf;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;

import io.github.velridex.puremetal.scale.ScaleConfig;

import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class GenerationFpsCap {
    private static final long HOLD_NS = 2_000_000_000L;
    private static final long REFRESH_RECHECK_NS = 1_000_000_000L;
    /**
     * The cap is clamped to one below this value, so a 144 Hz monitor gives 288, which becomes
     * 259.
     */
    private static final int UNLIMITED = 260;
    private static final long TERRAIN_RECHECK_NS = 250_000_000L;
    // Hysteresis: a higher share of missing chunks turns the cap on than keeps it on.
    private static final int MISSING_ON_PERCENT = 5;
    private static final int MISSING_OFF_PERCENT = 2;

    /**
     * A system property wins over the config file, and with neither present the feature is off.
     */
    private static volatile boolean enabled = readEnabled();
    private static volatile long lastGenerationNs;
    private static volatile boolean generationSeen;
    /**
     * 0 means not yet measured and -1 means no usable refresh rate, in which case apply leaves the
     * limit alone.
     */
    private static int refreshCap;
    private static long refreshCheckedNs;

    private static boolean terrainMissing;
    private static long terrainCheckedNs;

    private GenerationFpsCap() {}

    private static boolean readEnabled() {
        String property = System.getProperty("puremetal.generationFpsCap");
        if (property != null) return Boolean.parseBoolean(property.trim());
        Properties p = ScaleConfig.readProperties();
        return p != null && Boolean.parseBoolean(p.getProperty("generationFpsCap", "false").trim());
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        if (value == enabled) return;
        enabled = value;
        ScaleConfig.writeProperties(p -> p.setProperty("generationFpsCap", Boolean.toString(value)));
    }

    public static void markGeneration() {
        if (enabled) {
            lastGenerationNs = System.nanoTime();
            generationSeen = true;
        }
    }

    public static int apply(int limit) {
        // generationSeen stops the zero initial timestamp from being compared as if it were a real
        // generation event.
        if (!enabled || !generationSeen) return limit;
        long now = System.nanoTime();
        if (now - lastGenerationNs > HOLD_NS) return limit;
        Minecraft mc = Minecraft.getInstance();
        if (!mc.hasSingleplayerServer()) return limit;
        if (now - terrainCheckedNs > TERRAIN_RECHECK_NS) {
            terrainCheckedNs = now;
            terrainMissing = nearbyTerrainMissing(mc);
        }
        if (!terrainMissing) return limit;

        // At 60 Hz this gives round(60) * 2 = 120. A null monitor or mode, or a reported rate of
        // 0, stores -1.
        if (refreshCap == 0 || now - refreshCheckedNs > REFRESH_RECHECK_NS) {
            refreshCheckedNs = now;
            Monitor monitor = mc.getWindow().findBestMonitor();
            VideoMode mode = monitor == null ? null : monitor.currentMode();
            float hz = mode == null ? 0 : mode.getRefreshRate();
            refreshCap = hz > 0 ? Math.min(Math.round(hz) * 2, UNLIMITED - 1) : -1;
        }
        return refreshCap > 0 ? Math.min(limit, refreshCap) : limit;
    }

    private static boolean nearbyTerrainMissing(Minecraft mc) {
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return false;
        // With an effective render distance of 12 the radius is 12 * 3 / 4 = 9. A distance of 2
        // gives 1, which is raised to the minimum of 2.
        int radius = Math.max(2, mc.options.getEffectiveRenderDistance() * 3 / 4);
        int cx = player.chunkPosition().x();
        int cz = player.chunkPosition().z();
        int total = 0, missing = 0;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                ++total;
                if (!level.getChunkSource().hasChunk(cx + dx, cz + dz)) ++missing;
            }
        // At radius 2 the circle holds 13 chunk positions. To switch on, missing * 100 must exceed
        // 13 * 5 = 65, so one missing chunk is enough. Once the cap is on, the stricter test
        // against 13 * 2 applies.
        int threshold = terrainMissing ? MISSING_OFF_PERCENT : MISSING_ON_PERCENT;
        return missing * 100 > total * threshold;
    }
}
