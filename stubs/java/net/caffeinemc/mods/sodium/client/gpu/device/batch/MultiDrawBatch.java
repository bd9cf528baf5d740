// Stand-in for Sodium's multi-draw batch (net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

/** Indexed draw commands gathered for one region and pass; size is the number of commands. */
public final class MultiDrawBatch {
    public int size;
    private int[] firstIndex = new int[64], indexCount = new int[64], baseVertex = new int[64];

    public void add(int first, int count, int base) {
        if (size == firstIndex.length) {
            firstIndex = Arrays.copyOf(firstIndex, size * 2);
            indexCount = Arrays.copyOf(indexCount, size * 2);
            baseVertex = Arrays.copyOf(baseVertex, size * 2);
        }
        firstIndex[size] = first;
        indexCount[size] = count;
        baseVertex[size] = base;
        size++;
    }

    public void clear() { size = 0; }

    public boolean isEmpty() { return size == 0; }

    /** One indexed draw per command, in order. */
    public void draw(DrawContext context) {
        for (int i = 0; i < size; i++) context.drawIndexed(firstIndex[i], indexCount[i], baseVertex[i]);
    }
}
