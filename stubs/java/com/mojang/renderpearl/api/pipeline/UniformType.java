// Stand-in for Minecraft's uniform kind (com.mojang.renderpearl.api.pipeline.UniformType), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER
}
