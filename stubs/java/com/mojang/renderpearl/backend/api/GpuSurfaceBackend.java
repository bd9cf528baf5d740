// Stand-in for Minecraft's surface backend interface (com.mojang.renderpearl.backend.api.GpuSurfaceBackend), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Collection;

public interface GpuSurfaceBackend {
    void configure(GpuSurface.Configuration configuration);

    boolean isSuboptimal();

    void acquireNextTexture();

    /** Records a copy of textureView into the acquired surface texture on commandEncoder. */
    void blitFromTexture(CommandEncoderBackend commandEncoder, GpuTextureView textureView);

    void present();

    Collection<GpuSurface.PresentMode> supportedPresentModes();

    void close();
}
