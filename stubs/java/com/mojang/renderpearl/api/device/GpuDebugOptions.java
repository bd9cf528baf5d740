// Stand-in for Minecraft's device debug options (com.mojang.renderpearl.api.device.GpuDebugOptions), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public record GpuDebugOptions(boolean useLabels) {}
