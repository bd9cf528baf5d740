// Stand-in for Sodium's compact chunk vertex format (net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

/**
 * 20 bytes in native order: position as two ints (for each axis a 20-bit fixed-point value
 * (p + 8) * 32768, its high 10 bits in the first int and low 10 bits in the second, at bit 0, 10
 * and 20 for x, y, z), ABGR colour with ambient occlusion applied, U and V as 16-bit fractions,
 * then block light, sky light and material bits in one byte each; the last byte is left 0 here
 * and set by the render region to the section's index within the region.
 */
public final class CompactChunkVertex implements ChunkVertexType {
    public static final int STRIDE = 20;
    public static final CompactChunkVertex INSTANCE = new CompactChunkVertex();
    /** The layout as the terrain shader reads it. */
    public static final VertexFormat VERTEX_FORMAT = VertexFormat.builder().add("Position", GpuFormat.RG32_UINT)
            .add("Color", GpuFormat.RGBA8_UNORM).add("TexCoord", GpuFormat.RG16_UNORM).add("LightMaterial", GpuFormat.RGBA8_UINT).build();

    private CompactChunkVertex() {}

    @Override public int getVertexSize() { return STRIDE; }

    @Override
    public ChunkVertexEncoder getEncoder() {
        return (out, materialBits, vertex) -> {
            int hi = 0, lo = 0;
            float[] position = {vertex.x, vertex.y, vertex.z};
            for (int axis = 0; axis < 3; axis++) {
                int fixed = Math.clamp(Math.round((position[axis] + 8.0f) * 32768.0f), 0, (1 << 20) - 1);
                hi |= (fixed >>> 10) << axis * 10;
                lo |= (fixed & 0x3FF) << axis * 10;
            }
            out.putInt(hi).putInt(lo).putInt(shade(vertex.color, vertex.ao));
            out.putShort((short) Math.round(Math.clamp(vertex.u, 0.0f, 1.0f) * 65535.0f));
            out.putShort((short) Math.round(Math.clamp(vertex.v, 0.0f, 1.0f) * 65535.0f));
            out.put((byte) (vertex.light & 0xFF)).put((byte) (vertex.light >>> 16 & 0xFF))
                    .put((byte) materialBits).put((byte) 0);
        };
    }

    private static int shade(int abgr, float ao) {
        int r = Math.round((abgr & 0xFF) * ao), g = Math.round((abgr >>> 8 & 0xFF) * ao), b = Math.round((abgr >>> 16 & 0xFF) * ao);
        return abgr & 0xFF000000 | b << 16 | g << 8 | r;
    }
}
