// Stand-in for Minecraft's GPU texture (com.mojang.renderpearl.api.textures.GpuTexture), for building and running Pure Metal here.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public interface GpuTexture extends AutoCloseable {
    int USAGE_COPY_DST = 1;
    int USAGE_COPY_SRC = 2;
    int USAGE_TEXTURE_BINDING = 4;
    int USAGE_RENDER_ATTACHMENT = 8;
    int USAGE_CUBEMAP_COMPATIBLE = 16;

    /** Marks an int holding USAGE_* bits. */
    @interface Usage {}

    @Usage int usage();

    String getLabel();

    GpuFormat getFormat();

    int getWidth(int mipLevel);

    int getHeight(int mipLevel);

    int getDepthOrLayers();

    int getMipLevels();

    boolean isClosed();

    @Override
    void close();
}
