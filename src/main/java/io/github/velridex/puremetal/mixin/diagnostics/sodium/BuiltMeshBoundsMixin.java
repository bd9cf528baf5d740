package io.github.velridex.puremetal.mixin.diagnostics.sodium;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.MeshBounds;

import java.nio.ByteBuffer;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Measures terrain bounds of freshly built compact-vertex meshes. */
@Mixin(value = ChunkBuildBuffers.class, remap = false)
public abstract class BuiltMeshBoundsMixin {
    @Shadow @Final private ChunkVertexType vertexType;

    @Inject(method = "createMesh", at = @At("RETURN"))
    private void puremetal$measureBounds(CallbackInfoReturnable<BuiltSectionMeshParts> cir) {
        BuiltSectionMeshParts mesh = cir.getReturnValue();
        // Only exact CompactChunkVertex meshes are scanned; subclasses and other vertex formats
        // are skipped, and so is a null mesh.
        if (mesh == null || vertexType.getClass() != CompactChunkVertex.class) return;
        ByteBuffer data = mesh.getVertexData().getDirectBuffer();
        int stride = CompactChunkVertex.STRIDE;
        // Skips the scan if the stride is not 20 bytes or the buffer is not a whole number of
        // vertices; for example, 200 remaining bytes give 10 vertices.
        if (stride != 20 || data.remaining() % stride != 0) return;
        MeshBounds bounds = MeshBounds.scan(data, data.remaining() / stride, stride, 0, true);
        // The whole mesh is attached as one range at offset zero with count 1, carrying the bounds
        // just measured. The key is the mesh's vertex-count array, which the region hands to
        // SectionRenderDataStorage.setVertexData with the section's index (StoredMeshBoundsMixin).
        TerrainDrawProfile.attach(mesh.getVertexCounts(), List.of(new TerrainDrawProfile.Range(0, 0, 0, 0, 1, bounds)));
    }
}
