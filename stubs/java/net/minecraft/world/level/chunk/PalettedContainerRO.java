// Stand-in for Minecraft's read-only paletted container (net.minecraft.world.level.chunk.PalettedContainerRO), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import java.util.List;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    PackedData<T> pack(Strategy<T> strategy);

    /** Palette values (empty for global ids) and the ids packed at {@code bitsPerEntry} bits. */
    record PackedData<T>(List<T> paletteEntries, long[] storage, int bitsPerEntry) {}
}
