// Stand-in for Minecraft's graphics backend (com.mojang.renderpearl.api.device.GpuBackend), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

import org.jspecify.annotations.Nullable;

/** One graphics API the game may start with: it opens the window and creates the device. */
public interface GpuBackend {
    String getName();

    void loadLibrary() throws BackendCreationException;

    void unloadLibrary();

    /** Returns the native window handle, 0 on failure. */
    long createWindow(@Nullable String title, int width, int height, long flags);

    GpuDevice createDevice(GpuDebugOptions debugOptions) throws BackendCreationException;
}
