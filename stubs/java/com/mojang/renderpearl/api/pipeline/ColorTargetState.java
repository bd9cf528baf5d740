// Stand-in for Minecraft's color target state (com.mojang.renderpearl.api.pipeline.ColorTargetState), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** writeMask bits: 1 red, 2 green, 4 blue, 8 alpha. */
public record ColorTargetState(GpuFormat format, int writeMask, Optional<BlendFunction> blendFunction) {
    public static final int WRITE_ALL = 15;
}
