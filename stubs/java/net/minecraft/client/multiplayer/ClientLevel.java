// Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks the client has received; each one loaded is handed to the level renderer. */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final LevelRenderer levelRenderer;

    public ClientLevel(LevelRenderer levelRenderer, int minSectionY, int sectionCount) {
        super(minSectionY, sectionCount);
        this.levelRenderer = levelRenderer;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    void onChunkLoaded(LevelChunk chunk) {
        levelRenderer.onChunkLoaded(chunk);
    }
}
