// Stand-in for Minecraft's texture view base class (com.mojang.renderpearl.backend.common.BaseGpuTextureView), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.common;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A range of a texture's mip levels; backends add storage and close. */
public abstract class BaseGpuTextureView implements GpuTextureView {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;

    protected BaseGpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (baseMipLevel < 0 || mipLevels < 1 || baseMipLevel + mipLevels > texture.getMipLevels()) {
            throw new IllegalArgumentException("Mips " + baseMipLevel + "+" + mipLevels + " outside " + texture.getMipLevels());
        }
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    @Override
    public GpuTexture texture() {
        return texture;
    }

    @Override
    public int baseMipLevel() {
        return baseMipLevel;
    }

    @Override
    public int mipLevels() {
        return mipLevels;
    }

    @Override
    public int getWidth(int mipLevel) {
        return texture.getWidth(baseMipLevel + mipLevel);
    }

    @Override
    public int getHeight(int mipLevel) {
        return texture.getHeight(baseMipLevel + mipLevel);
    }
}
