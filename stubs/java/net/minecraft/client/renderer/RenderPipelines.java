// Stand-in for Minecraft's built-in pipelines (net.minecraft.client.renderer.RenderPipelines), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PolygonMode;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderDefines;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The pipelines the stand-in draws with. A uniform's position in its layout is the binding its shaders declare.
 * Depth is reversed (near 1, far 0), so nearer fragments pass GREATER_THAN_OR_EQUAL.
 */
public final class RenderPipelines {
    /** Position in GUI pixels and ARGB colour (as RGBA bytes). */
    public static final VertexFormat GUI_FORMAT = VertexFormat.builder()
            .add("Position", GpuFormat.RG32_FLOAT).add("Color", GpuFormat.RGBA8_UNORM).build();

    private static final BindGroupLayout TERRAIN_LAYOUT = new BindGroupLayout(List.of(
            new UniformDescription("Projection", UniformType.UNIFORM_BUFFER),
            new UniformDescription("ChunkSections", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT),
            new UniformDescription("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)));
    private static final Optional<BlendFunction> TRANSLUCENT = Optional.of(new BlendFunction(
            new BlendFunction.Equation(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendOp.ADD),
            new BlendFunction.Equation(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendOp.ADD)));
    /** Blends colour already multiplied by its alpha. */
    private static final Optional<BlendFunction> PREMULTIPLIED = Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA));

    /** Solid and cut-out terrain: fragments under half opacity are discarded. */
    public static final RenderPipeline SOLID_TERRAIN = terrain("solid_terrain", new ShaderDefines(Map.of("ALPHA_CUTOUT", "0.5"), Set.of()),
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true), Optional.empty());
    /** Water and other blended terrain, drawn back to front without writing depth. */
    public static final RenderPipeline TRANSLUCENT_TERRAIN = terrain("translucent_terrain", ShaderDefines.EMPTY,
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false), TRANSLUCENT);
    public static final RenderPipeline GUI = new RenderPipeline(id("pipeline/gui"), id("core/gui"), id("core/gui"), ShaderDefines.EMPTY,
            new BindGroupLayout(List.of(new UniformDescription("GuiProjection", UniformType.UNIFORM_BUFFER))), null,
            PrimitiveTopology.TRIANGLES, PolygonMode.FILL, false, GUI_FORMAT,
            List.of(new ColorTargetState(GpuFormat.RGBA8_UNORM, ColorTargetState.WRITE_ALL, TRANSLUCENT)));
    /** Draws a texture over the whole target (the GUI layer over the level), blended. */
    public static final RenderPipeline BLIT = new RenderPipeline(id("pipeline/blit"), id("core/blit"), id("core/blit"), ShaderDefines.EMPTY,
            new BindGroupLayout(List.of(new UniformDescription("InSampler", UniformType.COMBINED_IMAGE_SAMPLER))), null,
            PrimitiveTopology.TRIANGLES, PolygonMode.FILL, false, VertexFormat.EMPTY,
            List.of(new ColorTargetState(GpuFormat.RGBA8_UNORM, ColorTargetState.WRITE_ALL, PREMULTIPLIED)));

    public static final List<RenderPipeline> ALL = List.of(SOLID_TERRAIN, TRANSLUCENT_TERRAIN, GUI, BLIT);

    private RenderPipelines() {}

    private static RenderPipeline terrain(String name, ShaderDefines defines, DepthStencilState depth, Optional<BlendFunction> blend) {
        return new RenderPipeline(id("pipeline/" + name), id("core/terrain"), id("core/terrain"), defines, TERRAIN_LAYOUT, depth,
                PrimitiveTopology.QUADS, PolygonMode.FILL, true, SectionBufferBuilderPack.BLOCK_FORMAT,
                List.of(new ColorTargetState(GpuFormat.RGBA8_UNORM, ColorTargetState.WRITE_ALL, blend)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
