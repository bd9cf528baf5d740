// Stand-in for Minecraft's render pass (com.mojang.renderpearl.api.commands.RenderPass), for building and running Pure Metal here.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;

/** Draw commands into the pass's attachments; close() ends the pass. Uniforms are set by name. */
public interface RenderPass extends AutoCloseable {
    void pushDebugGroup(Supplier<String> label);

    void popDebugGroup();

    /** The pipeline must have been compiled on the device. */
    void setPipeline(RenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice value);

    void bindTexture(String name, GpuTextureView view, GpuSampler sampler);

    void pushConstants(ByteBuffer value);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, @Nullable GpuBufferSlice vertexBuffer);

    void setIndexBuffer(GpuBuffer indexBuffer, IndexType indexType);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    /**
     * One drawIndexed per draw. A draw's own index buffer wins over indexBuffer. Before a draw, its
     * uploadUniforms gets each uniform name with uniformData; when uniformData is a GpuBufferSlice[], the
     * slice it leaves in element 0 is bound under that name.
     */
    <T> void drawMultipleIndexed(Collection<Draw<T>> draws, @Nullable GpuBuffer indexBuffer, @Nullable IndexType indexType,
                                 Collection<String> uniformNames, T uniformData);

    void multiDrawIndexed(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount);

    void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer vertexOffsets, int drawCount);

    void drawIndexedIndirect(GpuBufferSlice commands, int drawCount);

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    void multiDraw(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount);

    void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount);

    void drawIndirect(GpuBufferSlice commands, int drawCount);

    void writeTimestamp(GpuQueryPool pool, int index);

    @Override
    void close();

    record RenderArea(int x, int y, int width, int height) {}

    record Draw<T>(int slot, GpuBuffer vertexBuffer, @Nullable GpuBuffer indexBuffer, @Nullable IndexType indexType,
                   int firstIndex, int indexCount, int baseVertex, @Nullable BiConsumer<String, T> uploadUniforms) {}
}
