// Stand-in for Minecraft's GPU format enum (com.mojang.renderpearl.api.GpuFormat), for building and running Pure Metal here.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM(1), R8_SNORM(1), RG8_UNORM(2), RG8_SNORM(2), RGB8_UNORM(3), RGB8_SNORM(3), RGBA8_UNORM(4), RGBA8_SNORM(4),
    R16_UNORM(2), R16_SNORM(2), RG16_UNORM(4), RG16_SNORM(4), RGB16_UNORM(6), RGB16_SNORM(6), RGBA16_UNORM(8), RGBA16_SNORM(8),
    R8_UINT(1), R8_SINT(1), RG8_UINT(2), RG8_SINT(2), RGB8_UINT(3), RGB8_SINT(3), RGBA8_UINT(4), RGBA8_SINT(4),
    R16_UINT(2), R16_SINT(2), RG16_UINT(4), RG16_SINT(4), RGB16_UINT(6), RGB16_SINT(6), RGBA16_UINT(8), RGBA16_SINT(8),
    R32_UINT(4), R32_SINT(4), RG32_UINT(8), RG32_SINT(8), RGB32_UINT(12), RGB32_SINT(12), RGBA32_UINT(16), RGBA32_SINT(16),
    R16_FLOAT(2), RG16_FLOAT(4), RGB16_FLOAT(6), RGBA16_FLOAT(8), R32_FLOAT(4), RG32_FLOAT(8), RGB32_FLOAT(12), RGBA32_FLOAT(16),
    RGB10A2_UNORM(4), RGB10A2_UINT(4), RG11B10_FLOAT(4),
    D32_FLOAT(4), D32_FLOAT_S8_UINT(8), D24_UNORM_S8_UINT(4), D16_UNORM(2), S8_UINT(1);

    private final int blockSize;

    GpuFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    /** Bytes per texel (or per vertex attribute). */
    public int blockSize() {
        return blockSize;
    }

    public boolean hasDepth() {
        return name().startsWith("D");
    }
}
