// Stand-in for Minecraft's texture base class (com.mojang.renderpearl.backend.common.BaseGpuTexture), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.common;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** Keeps a texture's description; backends add storage and close. */
public abstract class BaseGpuTexture implements GpuTexture {
    private final @GpuTexture.Usage int usage;
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;

    protected BaseGpuTexture(@GpuTexture.Usage int usage, String label, GpuFormat format, int width, int height,
                             int depthOrLayers, int mipLevels) {
        if (width < 1 || height < 1 || depthOrLayers < 1 || mipLevels < 1) {
            throw new IllegalArgumentException("Bad texture size " + width + "x" + height + "x" + depthOrLayers + ", " + mipLevels + " mips");
        }
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    @Override
    public @GpuTexture.Usage int usage() {
        return usage;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public GpuFormat getFormat() {
        return format;
    }

    @Override
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    @Override
    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    @Override
    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    @Override
    public int getMipLevels() {
        return mipLevels;
    }
}
