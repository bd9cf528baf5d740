// Stand-in for Minecraft's id mapper (net.minecraft.core.IdMapper), for building and running Pure Metal here.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/** Dense ids for a fixed set of values, in the order they were added. */
public final class IdMapper<T> {
    private final IdentityHashMap<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public void add(T value) {
        if (ids.putIfAbsent(value, values.size()) == null) values.add(value);
    }

    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) { return id >= 0 && id < values.size() ? values.get(id) : null; }

    public int size() { return values.size(); }

    public List<T> values() { return List.copyOf(values); }
}
