// Stand-in for Minecraft's sampler (com.mojang.renderpearl.api.textures.GpuSampler), for building and running Pure Metal here.
package com.mojang.renderpearl.api.textures;

public interface GpuSampler extends AutoCloseable {
    @Override
    void close();
}
