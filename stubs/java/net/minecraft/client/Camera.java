// Stand-in for Minecraft's camera (net.minecraft.client.Camera), for building and running Pure Metal here.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the level is seen from: a position, and yaw and pitch in degrees (yaw 0 looks toward +Z, pitch positive looks down). */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot, xRot;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
