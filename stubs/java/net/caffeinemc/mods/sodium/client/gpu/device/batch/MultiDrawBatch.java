// Stand-in for Sodium's multi-draw batch (net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

import java.nio.IntBuffer;

import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;

/**
 * Indexed draw commands gathered for one region and pass, kept off-heap as the render pass's
 * multi-draw takes them: index byte offsets (32-bit indices), index counts, base vertices. size is
 * the number of commands.
 */
public final class MultiDrawBatch {
    public int size;
    private PointerBuffer elementPointers = MemoryUtil.memAllocPointer(64);
    private IntBuffer elementCounts = MemoryUtil.memAllocInt(64), baseVertices = MemoryUtil.memAllocInt(64);

    public void add(int firstIndex, int count, int baseVertex) {
        if (size == elementCounts.capacity()) {
            elementPointers = MemoryUtil.memRealloc(elementPointers, size * 2);
            elementCounts = MemoryUtil.memRealloc(elementCounts, size * 2);
            baseVertices = MemoryUtil.memRealloc(baseVertices, size * 2);
        }
        elementPointers.put(size, firstIndex * 4L);
        elementCounts.put(size, count);
        baseVertices.put(size, baseVertex);
        size++;
    }

    public void clear() { size = 0; }

    public boolean isEmpty() { return size == 0; }

    public long indexCount() {
        long count = 0;
        for (int i = 0; i < size; i++) count += elementCounts.get(i);
        return count;
    }

    /** All commands in one multi-draw of the context's pass. */
    public void draw(DrawContext context) {
        context.pass().multiDrawIndexed(elementPointers, elementCounts, baseVertices, size);
    }

    public void delete() {
        MemoryUtil.memFree(elementPointers);
        MemoryUtil.memFree(elementCounts);
        MemoryUtil.memFree(baseVertices);
    }
}
