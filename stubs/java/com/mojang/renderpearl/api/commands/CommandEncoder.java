// Stand-in for Minecraft's command encoder (com.mojang.renderpearl.api.commands.CommandEncoder), for building and running Pure Metal here.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** Records GPU work; submit() sends it. One render pass may be open at a time. */
public interface CommandEncoder {
    RenderPass createRenderPass(RenderPassDescriptor descriptor);

    /** A pass over the whole of the color view (or of the depth view when color is null). */
    RenderPass createRenderPass(Supplier<String> label, @Nullable GpuTextureView color, Optional<Vector4fc> clearColor,
                                @Nullable GpuTextureView depth, OptionalDouble clearDepth);

    void clearColorTexture(GpuTexture texture, Vector4fc color);

    void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth);

    void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth,
                                    int regionX, int regionY, int regionWidth, int regionHeight, int mipLevel);

    void clearDepthTexture(GpuTexture depthTexture, double clearDepth);

    void writeToBuffer(GpuBufferSlice destination, ByteBuffer data);

    GpuBufferSlice.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write);

    void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target);

    void writeToTexture(GpuTexture destination, ByteBuffer source, int mipLevel, int depthOrLayer, int destX, int destY,
                        int width, int height);

    void copyBufferToTexture(GpuBufferSlice source, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
                             GpuTexture destination, int destinationX, int destinationY, int copyWidth, int copyHeight,
                             int mipLevel, int arrayLayer);

    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel);

    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
                             int x, int y, int width, int height);

    void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                              int sourceX, int sourceY, int width, int height);

    GpuFence createFence();

    void writeTimestamp(GpuQueryPool pool, int index);

    TransientMemory transientMemory();

    void submit();
}
