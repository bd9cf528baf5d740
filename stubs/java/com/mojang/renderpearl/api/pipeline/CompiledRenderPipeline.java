// Stand-in for Minecraft's compiled pipeline handle (com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A pipeline as compiled by the backend; backend is null when compilation failed. */
public record CompiledRenderPipeline(RenderPipeline pipeline, @Nullable BackendRenderPipeline backend) {
    public boolean isValid() {
        return backend != null && !backend.isClosed();
    }

    /** Position of the named uniform in the pipeline's layout, or -1. */
    public int uniformIndex(String name) {
        List<BindGroupLayout.UniformDescription> uniforms = pipeline.getBindGroupLayout().uniforms();
        for (int i = 0; i < uniforms.size(); i++) {
            if (uniforms.get(i).name().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
