// Stand-in for Minecraft's local palette (net.minecraft.world.level.chunk.HashMapPalette), for building and running Pure Metal here.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Up to {@code 1 << bits} values, numbered in insertion order. */
public final class HashMapPalette<T> implements Palette<T> {
    private final int bits;
    private final List<T> values;
    /**
     * Values are matched with equals here, while Minecraft's palette map compares them by
     * identity.
     */
    private final HashMap<T, Integer> ids = new HashMap<>();

    public HashMapPalette(int bits, List<T> initial) {
        this.bits = bits;
        this.values = new ArrayList<>(initial.size());
        for (T value : initial) {
            if (values.size() >= 1 << bits) throw new IllegalArgumentException("Palette of " + bits + " bits cannot hold " + initial.size() + " values");
            ids.putIfAbsent(value, values.size());
            values.add(value);
        }
    }

    @Override public int idFor(T value, PaletteResize<T> resize) {
        Integer id = ids.get(value);
        if (id != null) return id;
        if (values.size() >= 1 << bits) return resize.onResize(bits + 1, value);
        ids.put(value, values.size());
        values.add(value);
        return values.size() - 1;
    }

    @Override public T valueFor(int id) {
        // A bad id throws IllegalArgumentException here, while Minecraft throws its own missing
        // palette entry exception.
        if (id < 0 || id >= values.size()) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return values.get(id);
    }

    @Override public int getSize() { return values.size(); }

    @Override public List<T> entries() { return List.copyOf(values); }
}
