// Stand-in for Minecraft's depth state (com.mojang.renderpearl.api.pipeline.DepthStencilState), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasConstant, float depthBiasScaleFactor) {
    public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
        this(depthTest, writeDepth, 0F, 0F);
    }
}
