// Stand-in for Sodium's chunk build buffers (net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.BakedChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.util.NativeBuffer;

/** A worker's vertex builders, one per render pass, reused from section to section. */
public class ChunkBuildBuffers {
    private final Reference2ReferenceOpenHashMap<TerrainRenderPass, BakedChunkModelBuilder> builders = new Reference2ReferenceOpenHashMap<>();
    private final ChunkVertexType vertexType;

    public ChunkBuildBuffers(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
        for (TerrainRenderPass pass : DefaultTerrainRenderPasses.ALL) builders.put(pass, new BakedChunkModelBuilder(vertexType));
    }

    public void init() {
        for (BakedChunkModelBuilder builder : builders.values()) builder.begin();
    }

    public ChunkModelBuilder get(Material material) {
        return builders.get(material.pass);
    }

    /** Copies the pass's vertices, facing by facing, into one buffer; null when the pass drew nothing. */
    public BuiltSectionMeshParts createMesh(TerrainRenderPass pass) {
        BakedChunkModelBuilder builder = builders.get(pass);
        int[] counts = new int[ModelQuadFacing.COUNT];
        int total = 0;
        for (ModelQuadFacing facing : ModelQuadFacing.VALUES) total += counts[facing.ordinal()] = builder.getVertexBuffer(facing).count();
        if (total == 0) return null;
        NativeBuffer data = new NativeBuffer(total * vertexType.getVertexSize());
        ByteBuffer out = data.getDirectBuffer();
        for (ModelQuadFacing facing : ModelQuadFacing.VALUES) {
            ChunkMeshBufferBuilder buffer = builder.getVertexBuffer(facing);
            if (!buffer.isEmpty()) out.put(buffer.slice());
        }
        out.flip();
        return new BuiltSectionMeshParts(data, counts);
    }
}
