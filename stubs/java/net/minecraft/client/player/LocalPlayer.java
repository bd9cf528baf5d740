// Stand-in for Minecraft's client player (net.minecraft.client.player.LocalPlayer), for building and running Pure Metal here.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ChunkPos;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final Abilities abilities = new Abilities();
    private double x;
    private double y;
    private double z;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The chunk column under the player: block coordinates divided by 16, rounded down. */
    public ChunkPos chunkPosition() {
        return new ChunkPos(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    }
}
