// Stand-in for Minecraft's client connection handler (net.minecraft.client.multiplayer.ClientPacketListener), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** The stand-in's world is local and runs no commands: a sent command is logged. */
public class ClientPacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    public void sendCommand(String command) {
        LOGGER.info("Command sent: /{}", command);
    }
}
