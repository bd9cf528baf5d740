// Stand-in for Minecraft's per-layer section vertex builders (net.minecraft.client.renderer.SectionBufferBuilderPack), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.jspecify.annotations.Nullable;

/** One growing vertex buffer per layer, in the terrain vertex format; quads of four vertices. Not thread-safe. */
public class SectionBufferBuilderPack {
    /** Position, ARGB colour as RGBA bytes, texture UV, light (block, sky words), normal (signed bytes, padded). */
    public static final VertexFormat BLOCK_FORMAT = VertexFormat.builder()
            .add("Position", GpuFormat.RGB32_FLOAT).add("Color", GpuFormat.RGBA8_UNORM).add("UV0", GpuFormat.RG32_FLOAT)
            .add("UV2", GpuFormat.RG16_UINT).add("Normal", GpuFormat.RGBA8_SNORM).build();

    private final EnumMap<ChunkSectionLayer, LayerBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);

    public VertexConsumer builder(ChunkSectionLayer layer) {
        return builders.computeIfAbsent(layer, l -> new LayerBuilder());
    }

    /** The layer's vertices as a mesh (null when it has none), and the builder emptied for the next section. */
    public @Nullable MeshData build(ChunkSectionLayer layer) {
        LayerBuilder builder = builders.get(layer);
        if (builder == null || builder.vertexCount == 0) return null;
        ByteBuffer vertices = ByteBuffer.allocateDirect(builder.buffer.position()).order(ByteOrder.LITTLE_ENDIAN);
        vertices.put(builder.buffer.flip()).flip();
        int count = builder.vertexCount;
        builder.buffer.clear();
        builder.vertexCount = 0;
        return new MeshData(vertices, null, new MeshData.DrawState(BLOCK_FORMAT, count, count / 4 * 6, IndexType.INT));
    }

    public void clear() {
        builders.values().forEach(b -> { b.buffer.clear(); b.vertexCount = 0; });
    }

    private static final class LayerBuilder implements VertexConsumer {
        private ByteBuffer buffer = ByteBuffer.allocateDirect(BLOCK_FORMAT.getVertexSize() * 256).order(ByteOrder.LITTLE_ENDIAN);
        private int vertexCount;

        @Override
        public VertexConsumer addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                                        float normalX, float normalY, float normalZ) {
            if (buffer.remaining() < BLOCK_FORMAT.getVertexSize()) {
                ByteBuffer grown = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
                buffer = grown.put(buffer.flip());
            }
            buffer.putFloat(x).putFloat(y).putFloat(z)
                    .put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24))
                    .putFloat(u).putFloat(v)
                    .putShort((short) (light & 0xFFFF)).putShort((short) (light >>> 16))
                    .put(normal(normalX)).put(normal(normalY)).put(normal(normalZ)).put((byte) 0);
            vertexCount++;
            return this;
        }

        private static byte normal(float n) { return (byte) Math.round(Math.clamp(n, -1F, 1F) * 127F); }
    }
}
