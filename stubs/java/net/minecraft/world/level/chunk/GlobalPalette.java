// Stand-in for Minecraft's registry-wide palette (net.minecraft.world.level.chunk.GlobalPalette), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.IdMapper;

public record GlobalPalette<T>(IdMapper<T> registry) implements Palette<T> {
    /**
     * An unregistered value throws here, while Minecraft's global palette returns id 0 for it.
     */
    @Override public int idFor(T value, PaletteResize<T> resize) {
        int id = registry.getId(value);
        if (id < 0) throw new IllegalArgumentException("Unregistered value " + value);
        return id;
    }

    @Override public T valueFor(int id) {
        T value = registry.byId(id);
        if (value == null) throw new IllegalArgumentException("Missing registry entry for id " + id);
        return value;
    }

    @Override public int getSize() { return registry.size(); }

    @Override public List<T> entries() { return List.of(); }
}
