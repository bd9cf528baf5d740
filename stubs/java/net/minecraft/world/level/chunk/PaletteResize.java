// Stand-in for Minecraft's palette resize callback (net.minecraft.world.level.chunk.PaletteResize), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

public interface PaletteResize<T> {
    /** Called when a palette of {@code bits - 1} bits is full; returns {@code value}'s id in the new palette. */
    int onResize(int bits, T value);

    static <T> PaletteResize<T> noResizeExpected() {
        return (bits, value) -> {
            throw new IllegalArgumentException("Unexpected palette resize to " + bits + " bits for " + value);
        };
    }
}
