// Stand-in for Minecraft's compiled section mesh (net.minecraft.client.renderer.chunk.CompiledSectionMesh), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A section's compiled layers: CPU meshes waiting to be uploaded, then the GPU slices they went to. Quads are drawn
 * with the shared quad index buffer, six indices per four vertices.
 */
public class CompiledSectionMesh implements SectionMesh {
    private final TranslucencyPointOfView pointOfView;
    private final long compileStart;
    private final EnumMap<ChunkSectionLayer, MeshData> pendingUploads = new EnumMap<>(ChunkSectionLayer.class);
    private final EnumMap<ChunkSectionLayer, Uploaded> uploaded = new EnumMap<>(ChunkSectionLayer.class);

    private record Uploaded(GpuBufferSlice vertices, int baseVertex, int indexCount) {}

    public CompiledSectionMesh(TranslucencyPointOfView pointOfView, SectionCompiler.Results results, long compileStart) {
        this.pointOfView = pointOfView.copy();
        this.compileStart = compileStart;
        this.pendingUploads.putAll(results.renderedLayers);
    }

    @Override public boolean isEmpty(ChunkSectionLayer layer) {
        return !pendingUploads.containsKey(layer) && !uploaded.containsKey(layer);
    }

    /** Layers compiled but not uploaded yet. */
    public Map<ChunkSectionLayer, MeshData> pendingUploads() { return pendingUploads; }

    /** Records where a layer's vertices now live on the GPU ({@code vertices} at vertex {@code baseVertex} of its buffer). */
    public void uploaded(ChunkSectionLayer layer, GpuBufferSlice vertices, int baseVertex) {
        MeshData mesh = pendingUploads.remove(layer);
        int vertexCount = mesh != null ? mesh.drawState().vertexCount() : 0;
        uploaded.put(layer, new Uploaded(vertices, baseVertex, vertexCount / 4 * 6));
    }

    public boolean isVertexBufferUploaded(ChunkSectionLayer layer) { return uploaded.containsKey(layer); }

    public @Nullable GpuBufferSlice getVertexBuffer(ChunkSectionLayer layer) {
        Uploaded u = uploaded.get(layer);
        return u != null ? u.vertices() : null;
    }

    public int getBaseVertex(ChunkSectionLayer layer) {
        Uploaded u = uploaded.get(layer);
        return u != null ? u.baseVertex() : 0;
    }

    public int getIndexCount(ChunkSectionLayer layer) {
        Uploaded u = uploaded.get(layer);
        return u != null ? u.indexCount() : 0;
    }

    public TranslucencyPointOfView pointOfView() { return pointOfView; }

    /** Frees the buffers the layers were uploaded to (each uploaded layer owns its buffer). */
    public void close() {
        uploaded.values().forEach(u -> u.vertices().buffer().close());
        uploaded.clear();
        pendingUploads.clear();
    }

    /** System.nanoTime() when compiling this mesh began. */
    public long compileStart() { return compileStart; }
}
