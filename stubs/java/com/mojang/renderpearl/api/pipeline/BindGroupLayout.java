// Stand-in for Minecraft's bind group layout (com.mojang.renderpearl.api.pipeline.BindGroupLayout), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A pipeline's uniforms; a uniform's index is its position in the list. */
public record BindGroupLayout(List<UniformDescription> uniforms) {
    public static final BindGroupLayout EMPTY = new BindGroupLayout(List.of());

    /** gpuFormat is the element format of a TEXEL_BUFFER, null otherwise. */
    public record UniformDescription(String name, UniformType type, @Nullable GpuFormat gpuFormat) {
        public UniformDescription(String name, UniformType type) {
            this(name, type, null);
        }
    }
}
