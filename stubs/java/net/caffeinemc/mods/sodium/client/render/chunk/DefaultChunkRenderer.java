// Stand-in for Sodium's default chunk renderer (net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Iterator;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.system.MemoryUtil;

/**
 * Draws a pass region by region: one multi-draw per region, quads indexed by the shared quad index
 * buffer the caller set on the pass.
 */
public class DefaultChunkRenderer {
    private final MultiDrawBatch batch = new MultiDrawBatch();
    private final boolean useBlockFaceCulling;
    /** Draw commands and vertices drawn since the owner last reset them. */
    public int drawCount, vertexCount;

    public DefaultChunkRenderer(boolean useBlockFaceCulling) {
        this.useBlockFaceCulling = useBlockFaceCulling;
    }

    public void render(DrawContext context, List<ChunkRenderList> renderLists, TerrainRenderPass renderPass, CameraTransform camera) {
        boolean useBlockFaceCulling = this.useBlockFaceCulling && !renderPass.isTranslucent();
        double cameraX = camera.x();
        double cameraY = camera.y();
        double cameraZ = camera.z();
        MultiDrawBatch batch = this.batch;
        // Translucent geometry is drawn far to near, so the lists are walked backwards.
        Iterator<ChunkRenderList> iterator = renderPass.isTranslucent() ? renderLists.reversed().iterator() : renderLists.iterator();
        while (iterator.hasNext()) {
            ChunkRenderList renderList = iterator.next();
            RenderRegion region = renderList.region();
            GpuBuffer vertexData = region.getVertexBuffer(renderPass);
            if (vertexData == null)
                continue;
            fillCommandBuffer(batch, region, region.getStorage(renderPass), renderList, camera, renderPass, useBlockFaceCulling);
            if (batch.isEmpty())
                continue;
            context.bindRegion(vertexData, (float) (region.getOriginX() - cameraX), (float) (region.getOriginY() - cameraY),
                    (float) (region.getOriginZ() - cameraZ));
            batch.draw(context);
            drawCount += batch.size;
            vertexCount += (int) (batch.indexCount() / 6 * 4);
        }
    }

    public void delete() {
        batch.delete();
    }

    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage,
            ChunkRenderList renderList, CameraTransform camera, TerrainRenderPass pass, boolean useBlockFaceCulling) {
        batch.clear();
        int[] sections = renderList.sections();
        int regionX = region.getChunkX();
        int regionY = region.getChunkY();
        int regionZ = region.getChunkZ();
        for (int i = 0; i < sections.length; i++) {
            int sectionIndex = sections[i];
            long pMeshData = storage.getDataPointer(sectionIndex);
            int x = regionX + (sectionIndex >> 5 & 7);
            int y = regionY + (sectionIndex >> 3 & 3);
            int z = regionZ + (sectionIndex & 7);
            int mask = useBlockFaceCulling ? visibleFaces(camera, x, y, z) : ModelQuadFacing.ALL;
            if (pass.isTranslucent() && MemoryUtil.memGetInt(pMeshData + SectionRenderDataStorage.INDEX_START + 4) > 0)
                addLocalIndexedDrawCommands(batch, pMeshData, mask);
            else
                addSharedIndexedDrawCommands(batch, pMeshData, mask);
        }
    }

    /** Facings a camera at this position can see of the section (unassigned quads always). */
    private static int visibleFaces(CameraTransform camera, int x, int y, int z) {
        double minX = x << 4, minY = y << 4, minZ = z << 4;
        int mask = 1 << ModelQuadFacing.UNASSIGNED.ordinal();
        if (camera.x() > minX) mask |= 1 << ModelQuadFacing.POS_X.ordinal();
        if (camera.y() > minY) mask |= 1 << ModelQuadFacing.POS_Y.ordinal();
        if (camera.z() > minZ) mask |= 1 << ModelQuadFacing.POS_Z.ordinal();
        if (camera.x() < minX + 16) mask |= 1 << ModelQuadFacing.NEG_X.ordinal();
        if (camera.y() < minY + 16) mask |= 1 << ModelQuadFacing.NEG_Y.ordinal();
        if (camera.z() < minZ + 16) mask |= 1 << ModelQuadFacing.NEG_Z.ordinal();
        return mask;
    }

    /** One command per visible facing with vertices: quads through the shared quad index buffer. */
    private static void addSharedIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int mask) {
        int vertex = MemoryUtil.memGetInt(pMeshData);
        for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
            int count = MemoryUtil.memGetInt(pMeshData + 4 + facing * 4L);
            if (count > 0 && (mask & 1 << facing) != 0)
                batch.add(0, count / 4 * 6, vertex);
            vertex += count;
        }
    }

    /** One command over the section's own sorted index range. */
    private static void addLocalIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int mask) {
        int indexCount = MemoryUtil.memGetInt(pMeshData + SectionRenderDataStorage.INDEX_START + 4);
        if (indexCount > 0 && mask != 0)
            batch.add(MemoryUtil.memGetInt(pMeshData + SectionRenderDataStorage.INDEX_START), indexCount, MemoryUtil.memGetInt(pMeshData));
    }
}
