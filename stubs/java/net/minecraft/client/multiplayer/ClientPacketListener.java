// Stand-in for Minecraft's client connection handler (net.minecraft.client.multiplayer.ClientPacketListener), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.slf4j.Logger;

/** The client's end of the connection to the local server: chunks arrive here; a sent command is only logged. */
public class ClientPacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) {
        this.level = level;
    }

    public void handleLevelChunk(int x, int z, List<PalettedContainerRO.PackedData<BlockState>> sections) {
        level.getChunkSource().replaceWithPacketData(x, z, sections);
    }

    public void sendCommand(String command) {
        LOGGER.info("Command sent: /{}", command);
    }
}
