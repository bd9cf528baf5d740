// Stand-in for Minecraft's texture binding value (com.mojang.renderpearl.util.TextureViewAndSampler), for building and running Pure Metal here.
package com.mojang.renderpearl.util;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureViewAndSampler(GpuTextureView view, GpuSampler sampler) {}
