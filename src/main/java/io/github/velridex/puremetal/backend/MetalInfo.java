/*
 * Reports, through static methods, which Metal path the live device uses and its GPU name. Each
 * reads MetalDevice.current once into a local, so a concurrent close cannot null it between the
 * check and the use.
 */
package io.github.velridex.puremetal.backend;

import org.jspecify.annotations.Nullable;

/**
 * Public accessor for the Metal backend actually in use.
 */
public final class MetalInfo {
    private MetalInfo() {}

    /** The active backend's display name, or null when no Pure Metal device is live. */
    public static @Nullable String backend() {
        MetalDevice device = MetalDevice.current;
        if (device == null) {
            return null;
        }
        return device.metal4Encoding() ? "Metal 4" : "Metal 3";
    }

    /** The GPU name as reported by Metal, or an empty string when no device is live. */
    public static String gpuName() {
        MetalDevice device = MetalDevice.current;
        return device == null ? "" : device.gpuName();
    }
}
