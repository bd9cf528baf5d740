// Stand-in for Minecraft's render pass backend interface (com.mojang.renderpearl.backend.api.RenderPassBackend), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;

/**
 * A backend's pass. setUniform index is the uniform's position in the pipeline's CreateInfo.uniforms(); the
 * value is a GpuBufferSlice for buffers and texel buffers, a TextureViewAndSampler for samplers.
 * drawParameters hold per draw (count, first, baseVertex) for indexed and (count, first) for plain multi-draws.
 */
public interface RenderPassBackend {
    void pushDebugGroup(Supplier<String> label);

    void popDebugGroup();

    void setPipeline(BackendRenderPipeline pipeline);

    void setUniform(int index, @Nullable Object value);

    void pushConstants(ByteBuffer value);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, @Nullable GpuBufferSlice vertexBuffer);

    void setIndexBuffer(GpuBuffer indexBuffer, IndexType indexType);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int vertexOffset, int firstInstance);

    void multiDrawIndexed(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount);

    void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer vertexOffsets, int drawCount);

    void drawIndexedIndirect(GpuBufferSlice commands, int drawCount);

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    void multiDraw(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount);

    void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount);

    void drawIndirect(GpuBufferSlice commands, int drawCount);

    void writeTimestamp(GpuQueryPool pool, int index);
}
