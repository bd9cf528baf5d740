// Stand-in for Minecraft's command encoder front end (com.mojang.renderpearl.frontend.FrontendCommandEncoder), for building and running Pure Metal here.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** CommandEncoder over a backend encoder; it only tracks the open pass. */
final class FrontendCommandEncoder implements CommandEncoder {
    private final FrontendGpuDevice device;
    private final CommandEncoderBackend backend;
    private boolean inPass;

    FrontendCommandEncoder(FrontendGpuDevice device, CommandEncoderBackend backend) {
        this.device = device;
        this.backend = backend;
    }

    CommandEncoderBackend backend() {
        return backend;
    }

    @Override
    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        if (inPass) {
            throw new IllegalStateException("A render pass is already open");
        }
        FrontendRenderPass pass = new FrontendRenderPass(device, this, backend.createRenderPass(descriptor));
        inPass = true;
        return pass;
    }

    @Override
    public RenderPass createRenderPass(Supplier<String> label, @Nullable GpuTextureView color, Optional<Vector4fc> clearColor,
                                       @Nullable GpuTextureView depth, OptionalDouble clearDepth) {
        GpuTextureView sized = color != null ? color : depth;
        if (sized == null) {
            throw new IllegalArgumentException("A render pass needs a color or depth attachment");
        }
        List<RenderPassDescriptor.@Nullable Attachment<Optional<Vector4fc>>> colors = new ArrayList<>();
        if (color != null) {
            colors.add(new RenderPassDescriptor.Attachment<>(color, clearColor));
        }
        return createRenderPass(new RenderPassDescriptor(label, colors,
                depth == null ? null : new RenderPassDescriptor.Attachment<>(depth, clearDepth),
                new RenderPass.RenderArea(0, 0, sized.getWidth(0), sized.getHeight(0))));
    }

    void endPass() {
        inPass = false;
        backend.submitRenderPass();
    }

    @Override
    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        backend.clearColorTexture(texture, color);
    }

    @Override
    public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth) {
        backend.clearColorAndDepthTextures(colorTexture, clearColor, depthTexture, clearDepth);
    }

    @Override
    public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth,
                                           int regionX, int regionY, int regionWidth, int regionHeight, int mipLevel) {
        backend.clearColorAndDepthTextures(colorTexture, clearColor, depthTexture, clearDepth,
                regionX, regionY, regionWidth, regionHeight, mipLevel);
    }

    @Override
    public void clearDepthTexture(GpuTexture depthTexture, double clearDepth) {
        backend.clearDepthTexture(depthTexture, clearDepth);
    }

    @Override
    public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
        backend.writeToBuffer(destination, data);
    }

    @Override
    public GpuBufferSlice.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
        return slice.buffer().map(slice.offset(), slice.length(), read, write);
    }

    @Override
    public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) {
        backend.copyToBuffer(source, target);
    }

    @Override
    public void writeToTexture(GpuTexture destination, ByteBuffer source, int mipLevel, int depthOrLayer, int destX, int destY,
                               int width, int height) {
        backend.writeToTexture(destination, source, mipLevel, depthOrLayer, destX, destY, width, height);
    }

    @Override
    public void copyBufferToTexture(GpuBufferSlice source, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
                                    GpuTexture destination, int destinationX, int destinationY, int copyWidth, int copyHeight,
                                    int mipLevel, int arrayLayer) {
        backend.copyBufferToTexture(source, sourceX, sourceY, sourceWidth, sourceHeight, destination, destinationX, destinationY,
                copyWidth, copyHeight, mipLevel, arrayLayer);
    }

    @Override
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
        backend.copyTextureToBuffer(source, destination, offset, callback, mipLevel);
    }

    @Override
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
                                    int x, int y, int width, int height) {
        backend.copyTextureToBuffer(source, destination, offset, callback, mipLevel, x, y, width, height);
    }

    @Override
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
        backend.copyTextureToTexture(source, destination, mipLevel, destX, destY, sourceX, sourceY, width, height);
    }

    @Override
    public GpuFence createFence() {
        return backend.createFence();
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        backend.writeTimestamp(pool, index);
    }

    @Override
    public TransientMemory transientMemory() {
        return backend.transientMemory();
    }

    @Override
    public void submit() {
        backend.submit();
    }
}
