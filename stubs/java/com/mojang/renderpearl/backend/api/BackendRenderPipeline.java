// Stand-in for Minecraft's backend pipeline (com.mojang.renderpearl.backend.api.BackendRenderPipeline), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.nio.ByteBuffer;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A pipeline compiled by a backend. */
public interface BackendRenderPipeline {
    boolean isClosed();

    void close();

    /** The result of a compile; null when it failed. */
    @FunctionalInterface
    interface Pending {
        @Nullable BackendRenderPipeline get();
    }

    /**
     * What a backend compiles. Uniform i of uniforms is what RenderPassBackend.setUniform(i, ..) sets;
     * each AttribBinding's location is the shader input location.
     */
    record CreateInfo(String name, List<BindGroupLayout.UniformDescription> uniforms, @Nullable DepthStencilState depthStencilState,
                      PrimitiveTopology primitiveTopology, PolygonMode polygonMode, boolean cull, List<Shader> shaders,
                      List<VertexBuffer> vertexBuffers, List<AttribBinding> attribBindings,
                      List<@Nullable ColorTargetState> colorTargetStates) {
        public record Shader(String name, ShaderModule module) {}

        /** spirv: the SPIR-V binary (Vulkan GLSL compiled by shaderc, entry point "main"), direct and native-order. */
        public record ShaderModule(ShaderType type, ByteBuffer spirv) {}

        /** stepRate 0: per vertex; n: per n instances. */
        public record VertexBuffer(int bufferSlot, int stride, int stepRate) {}

        public record AttribBinding(int location, int bufferSlot, int offset, GpuFormat format) {}
    }
}
