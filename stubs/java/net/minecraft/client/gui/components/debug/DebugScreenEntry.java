// Stand-in for Minecraft's F3 screen entry (net.minecraft.client.gui.components.debug.DebugScreenEntry), for building and running Pure Metal here.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, @Nullable Level level, @Nullable LevelChunk clientChunk,
            @Nullable LevelChunk serverChunk);
}
