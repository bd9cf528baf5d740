// Stand-in for Minecraft's singleplayer server (net.minecraft.client.server.IntegratedServer), for building and running Pure Metal here.
package net.minecraft.client.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * The local world: each tick it generates a few of the missing chunks around the player, nearest first, out to one
 * chunk past the given radius (so the chunks at the radius have all their neighbours), and sends each finished chunk's
 * sections (packed) to the client.
 */
public class IntegratedServer {
    public static final int CHUNKS_PER_TICK = 4;

    private final Level level;
    private final NoiseBasedChunkGenerator generator;

    public IntegratedServer(int minSectionY, int sectionCount, NoiseBasedChunkGenerator generator) {
        this.level = new Level(minSectionY, sectionCount);
        this.generator = generator;
    }

    /** Generates and sends up to {@link #CHUNKS_PER_TICK} chunks within {@code radius} + 1 chunks of (x, z), ring by ring. */
    public void tick(int x, int z, int radius, ClientPacketListener connection) {
        int sent = 0;
        for (int ring = 0; ring <= radius + 1 && sent < CHUNKS_PER_TICK; ring++) {
            for (int dx = -ring; dx <= ring && sent < CHUNKS_PER_TICK; dx++) {
                for (int dz = -ring; dz <= ring && sent < CHUNKS_PER_TICK; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring && !level.hasChunk(x + dx, z + dz)) {
                        send(generate(x + dx, z + dz), connection);
                        sent++;
                    }
                }
            }
        }
    }

    private LevelChunk generate(int x, int z) {
        LevelChunk chunk = level.getOrCreateChunk(x, z);
        generator.buildTerrain(chunk);
        generator.applyBiomeDecoration(chunk);
        return chunk;
    }

    private static void send(LevelChunk chunk, ClientPacketListener connection) {
        List<PalettedContainerRO.PackedData<BlockState>> sections = new ArrayList<>();
        for (LevelChunkSection section : chunk.getSections()) sections.add(section.getStates().pack(LevelChunkSection.BLOCK_STATES));
        connection.handleLevelChunk(chunk.getPos().x(), chunk.getPos().z(), sections);
    }
}
