// Stand-in for Minecraft's game renderer (net.minecraft.client.renderer.GameRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import net.minecraft.client.Minecraft;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Owns the main render target and the level and hand projections, and draws each frame into the main target. */
public class GameRenderer {
    /** The sky colour the main target is cleared to each frame. */
    private static final Vector4f CLEAR_COLOR = new Vector4f(0.47F, 0.65F, 1.0F, 1.0F);

    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final Projection levelProjection = new Projection();
    private final Projection handProjection = new Projection();
    private final CameraRenderState cameraState = new CameraRenderState();
    private float fov = 70.0F, renderDistanceBlocks = 256.0F;

    public GameRenderer(Minecraft minecraft, RenderTarget mainRenderTarget) {
        this.minecraft = minecraft;
        this.mainRenderTarget = mainRenderTarget;
        resize(mainRenderTarget.width, mainRenderTarget.height);
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public void setFov(float fov) { this.fov = fov; }

    public void setRenderDistanceBlocks(float blocks) { this.renderDistanceBlocks = blocks; }

    /** New window size: the main target and both projections follow it. */
    public void resize(int width, int height) {
        if (mainRenderTarget.width != width || mainRenderTarget.height != height) mainRenderTarget.resize(width, height);
        levelProjection.setupPerspective(0.05F, renderDistanceBlocks, fov, width, height, false);
        handProjection.setupPerspective(0.05F, 100.0F, 70.0F, width, height, false);
    }

    /** Places the camera for this frame and returns the level's projection matrix. */
    public Matrix4f levelProjectionMatrix(Vec3 cameraPos, float yRot, float xRot) {
        cameraState.set(cameraPos, yRot, xRot);
        return levelProjection.getMatrix(new Matrix4f());
    }

    public CameraRenderState cameraState() { return cameraState; }

    /** One frame into the main target: cleared to the sky colour, depth to 0 (far, with reversed depth). */
    public void render() {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorAndDepthTextures(mainRenderTarget.getColorTexture(), CLEAR_COLOR, mainRenderTarget.getDepthTexture(), 0.0);
    }

    public void close() {
        mainRenderTarget.destroyBuffers();
    }

    public Projection handProjection() { return handProjection; }
}
