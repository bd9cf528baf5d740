// Stand-in for Minecraft's palette interface (net.minecraft.world.level.chunk.Palette), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import java.util.List;

/** Maps values to the small ids stored in a container's bit storage. */
public interface Palette<T> {
    /** The id of {@code value}, adding it if there is room, else asking {@code resize} for a bigger palette. */
    int idFor(T value, PaletteResize<T> resize);

    T valueFor(int id);

    int getSize();

    /** The values by id, or an empty list for the global palette. */
    List<T> entries();
}
