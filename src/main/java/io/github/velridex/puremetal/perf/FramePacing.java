/*
 * Decides whether smooth frame pacing is on and what the display's frame interval is, reporting a
 * change only when either differs from the last report. The enabled flag comes from a system
 * property, or otherwise from the saved config, and toggling it writes back to the config. Each
 * update call rechecks the monitor refresh rate at most once per second.
 */
package io.github.velridex.puremetal.perf;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;

import io.github.velridex.puremetal.scale.ScaleConfig;

import java.util.Properties;

import net.minecraft.client.Minecraft;

public final class FramePacing {
    // How often the monitor refresh rate is read again.
    private static final long REFRESH_RECHECK_NS = 1_000_000_000L;

    private static volatile boolean enabled = readEnabled();
    private static long refreshNs;
    private static long refreshCheckedNs;
    /**
     * The -1 sentinels ensure that the first update always reports a change.
     */
    private static long sentRefreshNs = -1L;
    private static int sentPacing = -1;

    private FramePacing() {
    }

    private static boolean readEnabled() {
        String property = System.getProperty("puremetal.smoothFramePacing");

        // Any value other than a case-insensitive "true" counts as false.
        if (property != null)
            return Boolean.parseBoolean(property.trim());

        Properties values = ScaleConfig.readProperties();
        return values != null
                && Boolean.parseBoolean(values.getProperty("smoothFramePacing", "false").trim());
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        // Skipping an unchanged value avoids a needless config write.
        if (value == enabled)
            return;

        enabled = value;
        ScaleConfig.writeProperties(values -> values.setProperty("smoothFramePacing", Boolean.toString(value)));
    }

    public static boolean update(boolean vsync) {
        long now = System.nanoTime();

        if (refreshCheckedNs == 0L || now - refreshCheckedNs > REFRESH_RECHECK_NS) {
            refreshCheckedNs = now;
            Monitor monitor = Minecraft.getInstance().getWindow().findBestMonitor();
            VideoMode mode = monitor == null ? null : monitor.currentMode();
            float hz = mode == null ? 0f : mode.getRefreshRate();
            // This is the interval in nanoseconds. For example, 60 Hz gives 16,666,667, while a
            // rate of 1 Hz or below, or no monitor at all, gives 0.
            refreshNs = hz > 1f ? Math.round(1_000_000_000d / hz) : 0L;
        }

        // Pacing is 1 only when it is enabled, vsync is on and a refresh interval is known.
        int pacing = enabled && vsync && refreshNs > 0L ? 1 : 0;

        if (pacing == sentPacing && refreshNs == sentRefreshNs)
            return false;

        sentPacing = pacing;
        sentRefreshNs = refreshNs;
        return true;
    }

    public static long refreshNs() {
        return refreshNs;
    }

    /**
     * Returns the last reported pacing value, which is -1 until the first update.
     */
    public static int pacing() {
        return sentPacing;
    }
}
