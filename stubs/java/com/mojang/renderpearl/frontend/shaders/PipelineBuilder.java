// Stand-in for Minecraft's pipeline compiler (com.mojang.renderpearl.frontend.shaders.PipelineBuilder), for building and running Pure Metal here.
package com.mojang.renderpearl.frontend.shaders;

import static org.lwjgl.util.shaderc.Shaderc.*;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderDefines;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline.CreateInfo;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResolve;
import org.lwjgl.util.shaderc.ShadercIncludeResolveI;
import org.lwjgl.util.shaderc.ShadercIncludeResultRelease;
import org.slf4j.Logger;

/**
 * Compiles a RenderPipeline once: its GLSL (from the ShaderSource, with the pipeline's defines and the
 * source's includes) to SPIR-V with shaderc, then the backend compiles the CreateInfo.
 */
public final class PipelineBuilder implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final GpuDeviceBackend backend;
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new HashMap<>();

    public PipelineBuilder(GpuDeviceBackend backend) {
        this.backend = backend;
    }

    public synchronized CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource shaderSource) {
        // The one lambda of this class (lambda$compilePipeline$0): it reads this.backend and takes the pipeline and source.
        return compiled.computeIfAbsent(pipeline, toCompile -> {
            CreateInfo info = createInfo(toCompile, shaderSource);
            return new CompiledRenderPipeline(toCompile, info == null ? null : this.backend.compilePipeline(info).get());
        });
    }

    public synchronized @Nullable CompiledRenderPipeline find(RenderPipeline pipeline) {
        return compiled.get(pipeline);
    }

    /** Closes and forgets every compiled pipeline. */
    @Override
    public synchronized void close() {
        for (CompiledRenderPipeline pipeline : compiled.values()) {
            if (pipeline.backend() != null) {
                pipeline.backend().close();
            }
        }
        compiled.clear();
    }

    private static @Nullable CreateInfo createInfo(RenderPipeline pipeline, ShaderSource source) {
        List<CreateInfo.Shader> shaders = new ArrayList<>();
        try {
            for (Map.Entry<ShaderType, Identifier> shader : pipeline.getShaders().entrySet()) {
                String glsl = source.getShader(shader.getValue(), shader.getKey());
                if (glsl == null) {
                    throw new IllegalStateException("no " + shader.getKey() + " shader " + shader.getValue());
                }
                String name = shader.getValue().toString();
                shaders.add(new CreateInfo.Shader(name, new CreateInfo.ShaderModule(shader.getKey(),
                        spirv(glsl, shader.getKey(), name, pipeline.getShaderDefines(), source))));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Couldn't compile shaders of pipeline {}: {}", pipeline, e.getMessage());
            return null;
        }
        VertexFormat format = pipeline.getVertexFormat();
        List<CreateInfo.AttribBinding> attributes = new ArrayList<>();
        for (VertexFormatElement element : format.getElements()) {
            attributes.add(new CreateInfo.AttribBinding(element.location(), 0, element.offset(), element.format()));
        }
        List<CreateInfo.VertexBuffer> buffers = attributes.isEmpty() ? List.of()
                : List.of(new CreateInfo.VertexBuffer(0, format.getVertexSize(), format.getStepRate()));
        return new CreateInfo(pipeline.getLocation().toString(), pipeline.getBindGroupLayout().uniforms(),
                pipeline.getDepthStencilState(), pipeline.getPrimitiveTopology(), pipeline.getPolygonMode(), pipeline.isCull(),
                shaders, buffers, attributes, pipeline.getColorTargetStates());
    }

    /** GLSL to SPIR-V for Vulkan 1.2; #include "ns:path" is resolved through the source's includes. */
    private static ByteBuffer spirv(String glsl, ShaderType type, String name, ShaderDefines defines, ShaderSource source) {
        List<ShaderSource.CachedIncludeSource> missing = new ArrayList<>();
        ShadercIncludeResolve resolve = ShadercIncludeResolve.create(new IncludeResolver(source, missing));
        ShadercIncludeResultRelease release = ShadercIncludeResultRelease.create(new NoRelease());
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        try {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
            shaderc_compile_options_set_auto_bind_uniforms(options, true);
            shaderc_compile_options_set_auto_map_locations(options, true);
            for (Map.Entry<String, String> define : defines.values().entrySet()) {
                shaderc_compile_options_add_macro_definition(options, define.getKey(), define.getValue());
            }
            for (String flag : defines.flags()) {
                shaderc_compile_options_add_macro_definition(options, flag, "");
            }
            shaderc_compile_options_set_include_callbacks(options, resolve, release, 0L);
            long result = shaderc_compile_into_spv(compiler, glsl,
                    type == ShaderType.VERTEX ? shaderc_vertex_shader : shaderc_fragment_shader, name, "main", options);
            try {
                if (result == 0L || shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                    throw new IllegalStateException(name + ": " + (result == 0L ? "shaderc failed" : shaderc_result_get_error_message(result)));
                }
                ByteBuffer bytes = shaderc_result_get_bytes(result);
                ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining()).order(ByteOrder.nativeOrder());
                copy.put(bytes).flip();
                return copy;
            } finally {
                shaderc_result_release(result);
            }
        } finally {
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
            resolve.free();
            release.free();
            for (ShaderSource.CachedIncludeSource error : missing) {
                error.close();
            }
        }
    }

    /** Hands shaderc the source's cached include results; a missing include gets an error result (empty name). */
    private record IncludeResolver(ShaderSource source, List<ShaderSource.CachedIncludeSource> missing) implements ShadercIncludeResolveI {
        @Override
        public long invoke(long userData, long requestedSource, int type, long requestingSource, long includeDepth) {
            String requested = MemoryUtil.memUTF8(requestedSource);
            ShaderSource.CachedIncludeSource include = null;
            try {
                include = source.getInclude(Identifier.parse(requested));
            } catch (RuntimeException ignored) {
                // An unparsable name is reported as missing below.
            }
            if (include != null && include.includeResultPtr() != 0L) {
                return include.includeResultPtr();
            }
            ShaderSource.CachedIncludeSource error = new ShaderSource.CachedIncludeSource("", "Cannot find include " + requested);
            missing.add(error);
            return error.includeResultPtr();
        }
    }

    /** Include results belong to their ShaderSource (or to the missing list), so shaderc frees nothing. */
    private static final class NoRelease implements org.lwjgl.util.shaderc.ShadercIncludeResultReleaseI {
        @Override
        public void invoke(long userData, long includeResult) {
        }
    }
}
