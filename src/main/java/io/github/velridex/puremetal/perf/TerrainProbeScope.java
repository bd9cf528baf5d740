/*
 * Holds, per thread, the terrain draw ranges for the draw commands about to be issued, so deeper
 * code can pick out the ranges each command covers. The constructor pushes the scope onto a
 * thread-local and close restores the previous one, so scopes must close in reverse order, as
 * try-with-resources does. consume walks forward through the commands, so calls must follow draw
 * order.
 */
package io.github.velridex.puremetal.perf;

import io.github.velridex.puremetal.bench.TerrainDrawProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TerrainProbeScope implements AutoCloseable {
    /**
     * Read once, when the class loads, from a system property.
     */
    public static final boolean ENABLED = Boolean.getBoolean("puremetal.terrainOcclusionProbe");
    private static final ThreadLocal<TerrainProbeScope> ACTIVE = new ThreadLocal<>();

    public final boolean sodium;
    public final int regionX;
    public final int regionY;
    public final int regionZ;
    private final List<TerrainDrawProfile.Range> ranges;
    private final TerrainProbeScope previous;
    private int command;

    private TerrainProbeScope(List<TerrainDrawProfile.Range> ranges, boolean sodium, int regionX, int regionY, int regionZ) {
        this.ranges = ranges;
        this.sodium = sodium;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionZ = regionZ;
        previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    /**
     * Null when no scope is open on this thread.
     */
    public static TerrainProbeScope current() {
        return ACTIVE.get();
    }

    public static TerrainProbeScope batch(Object batch, int first, int count, boolean sodium, int regionX, int regionY, int regionZ) {
        ArrayList<TerrainDrawProfile.Range> selected = new ArrayList<>();
        for (TerrainDrawProfile.Range range : TerrainDrawProfile.metadata(batch)) {
            int start = Math.max(first, range.first());
            // Clips each range to the window [first, first + count) and rebases it to the window;
            // a range at 8 of length 4, with first 10 and count 5, becomes start 0, length 2.
            int end = Math.min(first + count, range.first() + range.count());
            if (end > start) {
                selected.add(new TerrainDrawProfile.Range(range.x(), range.y(), range.z(), start - first, end - start, range.bounds()));
            }
        }
        return new TerrainProbeScope(List.copyOf(selected), sodium, regionX, regionY, regionZ);
    }

    public static TerrainProbeScope direct(Collection<?> passes) {
        ArrayList<TerrainDrawProfile.Range> selected = new ArrayList<>();
        int commandIndex = 0;
        // Each pass counts as one command, and only its first range is used; passes without ranges
        // still take an index.
        for (Object pass : passes) {
            List<TerrainDrawProfile.Range> metadata = TerrainDrawProfile.metadata(pass);
            if (!metadata.isEmpty()) {
                TerrainDrawProfile.Range range = metadata.getFirst();
                selected.add(new TerrainDrawProfile.Range(range.x(), range.y(), range.z(), commandIndex, 1, range.bounds()));
            }
            commandIndex++;
        }
        return new TerrainProbeScope(List.copyOf(selected), false, 0, 0, 0);
    }

    /** Advances past the next commands and returns the bounded ranges that overlap them. */
    public List<TerrainDrawProfile.Range> consume(int consumedCount) {
        int first = command;
        command += consumedCount;
        // Keeps ranges that have bounds and overlap commands [first, command); the long cast keeps
        // first + count from overflowing.
        return ranges.stream()
            .filter(range -> range.bounds() != null && range.first() + (long)range.count() > first && range.first() < command)
            .toList();
    }

    @Override
    public void close() {
        ACTIVE.set(previous);
    }
}
