// Stand-in for Minecraft's render pipeline description (com.mojang.renderpearl.api.pipeline.RenderPipeline), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Everything needed to compile a pipeline; identity is the key of the compiled-pipeline cache. */
public final class RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final ShaderDefines shaderDefines;
    private final BindGroupLayout bindGroupLayout;
    private final @Nullable DepthStencilState depthStencilState;
    private final PrimitiveTopology primitiveTopology;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final List<@Nullable ColorTargetState> colorTargetStates;

    public RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader, ShaderDefines shaderDefines,
                          BindGroupLayout bindGroupLayout, @Nullable DepthStencilState depthStencilState,
                          PrimitiveTopology primitiveTopology, PolygonMode polygonMode, boolean cull,
                          VertexFormat vertexFormat, List<@Nullable ColorTargetState> colorTargetStates) {
        this.location = location;
        EnumMap<ShaderType, Identifier> map = new EnumMap<>(ShaderType.class);
        map.put(ShaderType.VERTEX, vertexShader);
        map.put(ShaderType.FRAGMENT, fragmentShader);
        this.shaders = Collections.unmodifiableMap(map);
        this.shaderDefines = shaderDefines;
        this.bindGroupLayout = bindGroupLayout;
        this.depthStencilState = depthStencilState;
        this.primitiveTopology = primitiveTopology;
        this.polygonMode = polygonMode;
        this.cull = cull;
        this.vertexFormat = vertexFormat;
        this.colorTargetStates = Collections.unmodifiableList(new java.util.ArrayList<>(colorTargetStates));
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, Identifier> getShaders() {
        return shaders;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    public BindGroupLayout getBindGroupLayout() {
        return bindGroupLayout;
    }

    public @Nullable DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public List<@Nullable ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }
}
