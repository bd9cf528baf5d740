// Stand-in for Minecraft's surface front end (com.mojang.renderpearl.frontend.FrontendSurface), for building and running Pure Metal here.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import java.util.Collection;

/** GpuSurface over a backend surface; blits are recorded on the device's encoder. */
final class FrontendSurface implements GpuSurface {
    private final GpuSurfaceBackend backend;
    private final GpuDeviceBackend device;

    FrontendSurface(GpuSurfaceBackend backend, GpuDeviceBackend device) {
        this.backend = backend;
        this.device = device;
    }

    @Override
    public void configure(Configuration configuration) {
        backend.configure(configuration);
    }

    @Override
    public boolean isSuboptimal() {
        return backend.isSuboptimal();
    }

    @Override
    public void acquireNextTexture() {
        backend.acquireNextTexture();
    }

    @Override
    public void blitFromTexture(GpuTextureView textureView) {
        backend.blitFromTexture(device.createCommandEncoder(), textureView);
    }

    @Override
    public void present() {
        backend.present();
    }

    @Override
    public Collection<PresentMode> supportedPresentModes() {
        return backend.supportedPresentModes();
    }

    @Override
    public void close() {
        backend.close();
    }
}
