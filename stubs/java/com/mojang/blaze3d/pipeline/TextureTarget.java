// Stand-in for Minecraft's off-screen render target (com.mojang.blaze3d.pipeline.TextureTarget), for building and running Pure Metal here.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import org.jspecify.annotations.Nullable;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
        super(label, colorFormat, depthFormat);
        createBuffers(width, height);
    }
}
