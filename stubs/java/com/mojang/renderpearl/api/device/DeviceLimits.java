// Stand-in for Minecraft's device limits (com.mojang.renderpearl.api.device.DeviceLimits), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public record DeviceLimits(int uniformOffsetAlignment, int texelBufferOffsetAlignment, int maxTextureSize,
                           long maxBufferSize, int maxUniformBufferSize, int maxAnisotropy, int maxTexelBufferElements) {}
