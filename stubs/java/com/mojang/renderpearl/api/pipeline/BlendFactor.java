// Stand-in for Minecraft's blend factor (com.mojang.renderpearl.api.pipeline.BlendFactor), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor {
    CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
}
