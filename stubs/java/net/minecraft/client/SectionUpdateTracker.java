// Stand-in for Minecraft's dirty chunk section tracker (net.minecraft.client.SectionUpdateTracker), for building and running Pure Metal here.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sections marked for a rebuild, each with whether the player's own change caused it. */
public class SectionUpdateTracker {
    public record Dirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
    }

    private final Map<List<Integer>, Boolean> dirty = new LinkedHashMap<>();

    public synchronized void setDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
        dirty.merge(List.of(sectionX, sectionY, sectionZ), playerChanged, Boolean::logicalOr);
    }

    /** The sections marked since the last call, in marking order, each once. */
    public synchronized List<Dirty> takeDirty() {
        List<Dirty> taken = new ArrayList<>(dirty.size());
        dirty.forEach((pos, player) -> taken.add(new Dirty(pos.get(0), pos.get(1), pos.get(2), player)));
        dirty.clear();
        return taken;
    }
}
