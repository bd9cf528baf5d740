// Stand-in for Minecraft's extracted camera state (net.minecraft.client.renderer.state.level.CameraRenderState), for building and running Pure Metal here.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The camera as the level is drawn this frame: world position and the rotation-only view matrix. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();

    /** Position plus yaw and pitch in degrees (yaw 0 looks toward +Z, pitch positive looks down). */
    public void set(Vec3 pos, float yRot, float xRot) {
        this.pos = pos;
        viewRotationMatrix.rotationX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
    }
}
