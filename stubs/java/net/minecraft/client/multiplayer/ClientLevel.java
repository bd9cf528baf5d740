// Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
