// Stand-in for Minecraft's F3 screen entry registry (net.minecraft.client.gui.components.debug.DebugScreenEntries), for building and running Pure Metal here.
package net.minecraft.client.gui.components.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Every F3 screen entry by id, in registration order; the F3 screen shows them all. */
public final class DebugScreenEntries {
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new LinkedHashMap<>();

    private DebugScreenEntries() {
    }

    public static Identifier register(Identifier id, DebugScreenEntry entry) {
        if (ENTRIES.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException("Duplicate F3 screen entry " + id);
        }
        return id;
    }

    public static Map<Identifier, DebugScreenEntry> allEntries() {
        return Collections.unmodifiableMap(ENTRIES);
    }
}
