// Stand-in for Minecraft's render target (com.mojang.blaze3d.pipeline.RenderTarget), for building and running Pure Metal here.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/** A color texture and an optional depth texture of one size, created on RenderSystem's device. */
public abstract class RenderTarget {
    private static final int USAGE = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;

    public int width;
    public int height;
    protected final String label;
    protected final GpuFormat colorFormat;
    protected final @Nullable GpuFormat depthFormat;
    protected @Nullable GpuTexture colorTexture;
    protected @Nullable GpuTextureView colorTextureView;
    protected @Nullable GpuTexture depthTexture;
    protected @Nullable GpuTextureView depthTextureView;

    protected RenderTarget(String label, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    /**
     * Minecraft's RenderTarget throws when a size is zero or larger than the device's maximum
     * texture size. This stub makes no such check and passes any size straight to createTexture.
     */
    public void createBuffers(int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        this.width = width;
        this.height = height;
        colorTexture = device.createTexture(label + " / Color", USAGE, colorFormat, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (depthFormat != null) {
            depthTexture = device.createTexture(label + " / Depth", USAGE, depthFormat, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
        colorTextureView = depthTextureView = null;
        colorTexture = depthTexture = null;
    }

    public boolean useDepth() {
        return depthFormat != null;
    }

    public @Nullable GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
