// Stand-in for Minecraft's palette strategy (net.minecraft.world.level.chunk.Strategy), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.IdMapper;

/** How a container of {@code 1 << 3*sizeBits} entries chooses its bits per entry and its palette. */
public final class Strategy<T> {
    private final IdMapper<T> registry;
    private final int sizeBits, minBits, maxLocalBits;

    public Strategy(IdMapper<T> registry, int sizeBits, int minBits, int maxLocalBits) {
        this.registry = registry;
        this.sizeBits = sizeBits;
        this.minBits = minBits;
        this.maxLocalBits = maxLocalBits;
    }

    public static <T> Strategy<T> createForBlockStates(IdMapper<T> registry) { return new Strategy<>(registry, 4, 4, 8); }

    public int entryCount() { return 1 << sizeBits * 3; }

    public int getIndex(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }

    /** Bits per entry for {@code size} values: 0 for one value, else at least minBits; the global palette's past maxLocalBits. */
    public int bitsFor(int size) {
        if (size <= 1) return 0;
        return size > 1 << maxLocalBits ? globalBits() : Math.max(minBits, 32 - Integer.numberOfLeadingZeros(size - 1));
    }

    public int globalBits() { return 32 - Integer.numberOfLeadingZeros(Math.max(registry.size() - 1, 1)); }

    /** A palette with room for {@code size} values, starting with {@code values}. */
    public Palette<T> paletteFor(int size, List<T> values) {
        return size > 1 << maxLocalBits ? globalPalette() : new HashMapPalette<>(bitsFor(size), values);
    }

    public Palette<T> globalPalette() { return new GlobalPalette<>(registry); }
}
