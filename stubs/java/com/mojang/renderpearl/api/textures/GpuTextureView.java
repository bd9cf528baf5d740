// Stand-in for Minecraft's texture view (com.mojang.renderpearl.api.textures.GpuTextureView), for building and running Pure Metal here.
package com.mojang.renderpearl.api.textures;

public interface GpuTextureView extends AutoCloseable {
    GpuTexture texture();

    int baseMipLevel();

    int mipLevels();

    /** Size of a mip level counted from the view's base level. */
    int getWidth(int mipLevel);

    int getHeight(int mipLevel);

    boolean isClosed();

    @Override
    void close();
}
