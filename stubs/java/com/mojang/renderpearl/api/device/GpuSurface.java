// Stand-in for Minecraft's window surface (com.mojang.renderpearl.api.device.GpuSurface), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Collection;

/** The window's swapchain: configure, then per frame acquire, blit the frame into it and present. */
public interface GpuSurface extends AutoCloseable {
    void configure(Configuration configuration);

    boolean isSuboptimal();

    void acquireNextTexture();

    void blitFromTexture(GpuTextureView textureView);

    void present();

    Collection<PresentMode> supportedPresentModes();

    @Override
    void close();

    record Configuration(int width, int height, PresentMode presentMode) {}

    enum PresentMode {
        IMMEDIATE, MAILBOX, FIFO, FIFO_RELAXED
    }
}
