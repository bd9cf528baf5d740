/*
 * Re-encodes packed palette storage from an old palette's ids to a current palette's ids, reusing
 * per-thread int arrays chosen by how deeply enter() calls are nested. Callers bracket work with
 * enter() and exit(), so nested re-encodes on one thread get different buffers.
 */
package io.github.velridex.puremetal.perf;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PaletteResize;

/** Per-thread reusable unpack buffers for palette re-encoding. */
public final class PaletteScratch {
    private static final ThreadLocal<PaletteScratch> LOCAL = ThreadLocal.withInitial(PaletteScratch::new);
    private final int[][] buffers = new int[4][];
    private final int[][] smallBuffers = new int[4][];
    private int depth;

    public static void enter() {
        LOCAL.get().depth++;
    }

    public static void exit() {
        LOCAL.get().depth--;
    }

    /** The returned array may be reused by later calls at the same enter() depth on this thread. */
    public static <T> int[] reencode(BitStorage storage, Palette<T> old, Palette<T> current) {
        PaletteScratch scratch = LOCAL.get();
        int size = storage.getSize();
        // Depth 1 uses slot 0; outside enter(), deeper than four levels, or above 4096 entries, a
        // fresh array is allocated instead.
        int slot = scratch.depth - 1;
        int[] unpacked;
        if (slot < 0 || slot >= scratch.buffers.length || size > 4096) {
            unpacked = new int[size];
        } else {
            // Arrays of up to 64 entries keep their own slots, so small and large sizes do not
            // keep replacing each other; a cached array whose length differs is replaced.
            int[][] buffers = size <= 64 ? scratch.smallBuffers : scratch.buffers;
            unpacked = buffers[slot];
            if (unpacked == null || unpacked.length != size) {
                unpacked = buffers[slot] = new int[size];
            }
        }
        storage.unpack(unpacked);
        PaletteResize<T> noResize = PaletteResize.noResizeExpected();
        int lastOldId = -1;
        int lastNewId = -1;
        for (int index = 0; index < unpacked.length; index++) {
            int oldId = unpacked[index];
            // A run of equal old ids reuses the last lookup, so it costs one palette lookup.
            if (oldId != lastOldId) {
                lastOldId = oldId;
                lastNewId = current.idFor(old.valueFor(oldId), noResize);
            }
            unpacked[index] = lastNewId;
        }
        return unpacked;
    }
}
