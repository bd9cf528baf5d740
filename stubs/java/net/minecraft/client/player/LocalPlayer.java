// Stand-in for Minecraft's client player (net.minecraft.client.player.LocalPlayer), for building and running Pure Metal here.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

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

    /** The player's feet. */
    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /**
     * Moves along the heading (yaw in degrees, 0 toward +Z) while the forward key is held: 4 blocks a
     * second walking, half again sprinting, two and a half times that flying. Height stays as it is.
     */
    public void travel(Options options, float yRot, double seconds) {
        if (!options.keyUp.isDown()) {
            return;
        }
        double distance = 4.0 * (options.keySprint.isDown() ? 1.5 : 1.0) * (abilities.flying ? 2.5 : 1.0) * seconds;
        double yaw = Math.toRadians(yRot);
        x -= Math.sin(yaw) * distance;
        z += Math.cos(yaw) * distance;
    }

    /** The chunk column under the player: block coordinates divided by 16, rounded down. */
    public ChunkPos chunkPosition() {
        return new ChunkPos(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    }
}
