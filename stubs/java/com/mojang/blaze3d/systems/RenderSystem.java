// Stand-in for Minecraft's render system (com.mojang.blaze3d.systems.RenderSystem), for building and running Pure Metal here.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

import org.jspecify.annotations.Nullable;

/** Holds the device the game renders with. */
public final class RenderSystem {
    private static volatile @Nullable GpuDevice device;

    private RenderSystem() {}

    /** Set once the device exists; null again when it is closed. */
    public static void initRenderer(@Nullable GpuDevice gpuDevice) {
        device = gpuDevice;
    }

    public static GpuDevice getDevice() {
        GpuDevice current = device;
        if (current == null) {
            throw new IllegalStateException("Can't get the GPU device before the renderer is initialized");
        }
        return current;
    }

    public static @Nullable GpuDevice tryGetDevice() {
        return device;
    }
}
