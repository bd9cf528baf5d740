// Stand-in for Sodium's per-region section draw data (net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.lwjgl.system.MemoryUtil;

/**
 * Off-heap draw data of one pass for the 256 sections of a region, 64 bytes each: the first
 * vertex in the region's vertex data, the vertex count of each facing, then the section's own
 * (sorted) index range, first index and count. Draw code reads it by address.
 */
public class SectionRenderDataStorage {
    public static final int STRIDE = 64;
    public static final int INDEX_START = 4 + ModelQuadFacing.COUNT * 4;

    private ByteBuffer data = ByteBuffer.allocateDirect(256 * STRIDE).order(ByteOrder.nativeOrder());

    public void setVertexData(int localSectionIndex, long vertexStart, int[] vertexCounts) {
        int base = localSectionIndex * STRIDE;
        data.putInt(base, (int) vertexStart);
        for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) data.putInt(base + 4 + facing * 4, vertexCounts[facing]);
    }

    public void setIndexData(int localSectionIndex, long firstIndex, long indexCount) {
        data.putInt(localSectionIndex * STRIDE + INDEX_START, (int) firstIndex).putInt(localSectionIndex * STRIDE + INDEX_START + 4, (int) indexCount);
    }

    public void removeVertexData(int localSectionIndex) {
        removeData(localSectionIndex, true, false);
    }

    public void removeData(int localSectionIndex) {
        removeData(localSectionIndex, true, true);
    }

    public void removeData(int localSectionIndex, boolean vertices, boolean indices) {
        int base = localSectionIndex * STRIDE;
        if (vertices) for (int i = 0; i < INDEX_START; i += 4) data.putInt(base + i, 0);
        if (indices) data.putInt(base + INDEX_START, 0).putInt(base + INDEX_START + 4, 0);
    }

    public long getDataPointer(int localSectionIndex) {
        return MemoryUtil.memAddress(data) + (long) localSectionIndex * STRIDE;
    }

    public void delete() {
        data = ByteBuffer.allocateDirect(256 * STRIDE).order(ByteOrder.nativeOrder());
    }
}
