// Stand-in for Minecraft's blend operation (com.mojang.renderpearl.api.pipeline.BlendOp), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum BlendOp {
    ADD, SUBTRACT, REVERSE_SUBTRACT, MIN, MAX
}
