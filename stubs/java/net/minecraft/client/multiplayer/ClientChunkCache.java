// Stand-in for Minecraft's client chunk store (net.minecraft.client.multiplayer.ClientChunkCache), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/** The chunk columns the client holds, in its level. */
public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    /** Unpacks a chunk's sections as sent (bottom first) and loads it into the level. */
    public LevelChunk replaceWithPacketData(int x, int z, List<PalettedContainerRO.PackedData<BlockState>> sections) {
        LevelChunkSection[] unpacked = new LevelChunkSection[sections.size()];
        for (int i = 0; i < unpacked.length; i++) {
            unpacked[i] = new LevelChunkSection(PalettedContainer.unpack(LevelChunkSection.BLOCK_STATES, sections.get(i)).getOrThrow());
        }
        LevelChunk chunk = new LevelChunk(new ChunkPos(x, z), level.getMinSectionY(), unpacked);
        level.loadChunk(chunk);
        level.onChunkLoaded(chunk);
        return chunk;
    }
}
