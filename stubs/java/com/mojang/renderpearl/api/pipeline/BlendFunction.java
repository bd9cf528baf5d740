// Stand-in for Minecraft's blend function (com.mojang.renderpearl.api.pipeline.BlendFunction), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(Equation color, Equation alpha) {
    /** Same factors for color and alpha, added. */
    public BlendFunction(BlendFactor source, BlendFactor dest) {
        this(new Equation(source, dest, BlendOp.ADD), new Equation(source, dest, BlendOp.ADD));
    }

    public record Equation(BlendFactor sourceFactor, BlendFactor destFactor, BlendOp op) {}
}
