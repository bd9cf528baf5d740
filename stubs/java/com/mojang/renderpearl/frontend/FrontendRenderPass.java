// Stand-in for Minecraft's render pass front end (com.mojang.renderpearl.frontend.FrontendRenderPass), for building and running Pure Metal here.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;

/**
 * RenderPass over a backend pass: resolves pipelines and uniform names to the backend's objects and indices. A pipeline
 * that failed to compile is not sent to the backend: its uniforms and draws are dropped until the next setPipeline.
 */
final class FrontendRenderPass implements RenderPass {
    private final FrontendGpuDevice device;
    private final FrontendCommandEncoder encoder;
    private final RenderPassBackend backend;
    private @Nullable CompiledRenderPipeline pipeline;
    private boolean skipping;
    private boolean closed;

    FrontendRenderPass(FrontendGpuDevice device, FrontendCommandEncoder encoder, RenderPassBackend backend) {
        this.device = device;
        this.encoder = encoder;
        this.backend = backend;
    }

    @Override
    public void pushDebugGroup(Supplier<String> label) {
        backend.pushDebugGroup(label);
    }

    @Override
    public void popDebugGroup() {
        backend.popDebugGroup();
    }

    @Override
    public void setPipeline(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = device.getCompiledPipeline(pipeline);
        if (compiled == null) {
            throw new IllegalStateException("Pipeline " + pipeline + " was not compiled");
        }
        skipping = !compiled.isValid();
        this.pipeline = skipping ? null : compiled;
        if (skipping) {
            return;
        }
        backend.setPipeline(compiled.backend());
    }

    /** Uniforms the pipeline does not declare are ignored. */
    private void setUniform(String name, Object value) {
        if (pipeline == null) {
            if (skipping) {
                return;
            }
            throw new IllegalStateException("No pipeline set");
        }
        int index = pipeline.uniformIndex(name);
        if (index >= 0) {
            backend.setUniform(index, value);
        }
    }

    @Override
    public void setUniform(String name, GpuBufferSlice value) {
        setUniform(name, (Object) value);
    }

    @Override
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        setUniform(name, new TextureViewAndSampler(view, sampler));
    }

    @Override
    public void pushConstants(ByteBuffer value) {
        backend.pushConstants(value);
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        backend.enableScissor(x, y, width, height);
    }

    @Override
    public void disableScissor() {
        backend.disableScissor();
    }

    @Override
    public void setVertexBuffer(int slot, @Nullable GpuBufferSlice vertexBuffer) {
        backend.setVertexBuffer(slot, vertexBuffer);
    }

    @Override
    public void setIndexBuffer(GpuBuffer indexBuffer, IndexType indexType) {
        backend.setIndexBuffer(indexBuffer, indexType);
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (skipping) {
            return;
        }
        backend.drawIndexed(indexCount, instanceCount, firstIndex, baseVertex, firstInstance);
    }

    @Override
    public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, @Nullable GpuBuffer indexBuffer, @Nullable IndexType indexType,
                                        Collection<String> uniformNames, T uniformData) {
        if (skipping) {
            return;
        }
        for (Draw<T> draw : draws) {
            if (draw.uploadUniforms() != null) {
                for (String name : uniformNames) {
                    draw.uploadUniforms().accept(name, uniformData);
                    if (uniformData instanceof GpuBufferSlice[] slices && slices.length > 0 && slices[0] != null) {
                        setUniform(name, slices[0]);
                        slices[0] = null;
                    }
                }
            }
            GpuBuffer drawIndices = draw.indexBuffer() != null ? draw.indexBuffer() : indexBuffer;
            IndexType drawIndexType = draw.indexType() != null ? draw.indexType() : indexType;
            if (drawIndices == null || drawIndexType == null) {
                throw new IllegalArgumentException("Draw without an index buffer");
            }
            backend.setVertexBuffer(draw.slot(), draw.vertexBuffer().slice());
            backend.setIndexBuffer(drawIndices, drawIndexType);
            backend.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
        }
    }

    @Override
    public void multiDrawIndexed(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount) {
        if (skipping) {
            return;
        }
        backend.multiDrawIndexed(drawParameters, instanceCount, firstInstance, drawCount);
    }

    @Override
    public void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer vertexOffsets, int drawCount) {
        if (skipping) {
            return;
        }
        backend.multiDrawIndexed(firstIndexOffsets, indexCounts, vertexOffsets, drawCount);
    }

    @Override
    public void drawIndexedIndirect(GpuBufferSlice commands, int drawCount) {
        if (skipping) {
            return;
        }
        backend.drawIndexedIndirect(commands, drawCount);
    }

    @Override
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (skipping) {
            return;
        }
        backend.draw(vertexCount, instanceCount, firstVertex, firstInstance);
    }

    @Override
    public void multiDraw(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount) {
        if (skipping) {
            return;
        }
        backend.multiDraw(drawParameters, instanceCount, firstInstance, drawCount);
    }

    @Override
    public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) {
        if (skipping) {
            return;
        }
        backend.multiDraw(firstVertices, vertexCounts, drawCount);
    }

    @Override
    public void drawIndirect(GpuBufferSlice commands, int drawCount) {
        if (skipping) {
            return;
        }
        backend.drawIndirect(commands, drawCount);
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        backend.writeTimestamp(pool, index);
    }

    /** Ends the pass on the backend once. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            encoder.endPass();
        }
    }
}
