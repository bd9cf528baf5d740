// Stand-in for Minecraft's game renderer (net.minecraft.client.renderer.GameRenderer), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the main render target, the camera and the level and hand projections, and draws each frame into the main
 * target: cleared to the sky colour, the level's terrain pass, then the GUI drawn into its own layer and blitted over.
 */
public class GameRenderer implements AutoCloseable {
    /** The sky colour the main target is cleared to each frame. */
    private static final Vector4f CLEAR_COLOR = new Vector4f(0.47F, 0.65F, 1.0F, 1.0F);
    private static final Vector4f TRANSPARENT = new Vector4f();
    /** Dims the level behind an open screen. */
    private static final int SCREEN_BACKGROUND = 0xA0101018;

    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final RenderTarget guiTarget;
    private final GpuSampler guiSampler;
    private final Camera mainCamera = new Camera();
    private final Projection levelProjection = new Projection();
    private final Projection handProjection = new Projection();
    private final CameraRenderState cameraState = new CameraRenderState();
    private float fov = 70.0F, renderDistanceBlocks = 256.0F;

    public GameRenderer(Minecraft minecraft, RenderTarget mainRenderTarget) {
        this.minecraft = minecraft;
        this.mainRenderTarget = mainRenderTarget;
        this.guiTarget = new TextureTarget("GUI", mainRenderTarget.width, mainRenderTarget.height, GpuFormat.RGBA8_UNORM, null);
        this.guiSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        resize(mainRenderTarget.width, mainRenderTarget.height);
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public Camera getMainCamera() { return mainCamera; }

    public void setFov(float fov) { this.fov = fov; }

    public void setRenderDistanceBlocks(float blocks) { this.renderDistanceBlocks = blocks; }

    /** New window size: the main and GUI targets and both projections follow it. */
    public void resize(int width, int height) {
        if (mainRenderTarget.width != width || mainRenderTarget.height != height) mainRenderTarget.resize(width, height);
        if (guiTarget.width != width || guiTarget.height != height) guiTarget.resize(width, height);
        levelProjection.setupPerspective(0.05F, renderDistanceBlocks, fov, width, height, false);
        handProjection.setupPerspective(0.05F, 100.0F, 70.0F, width, height, false);
    }

    /** Places the camera for this frame and returns the level's projection matrix. */
    public Matrix4f levelProjectionMatrix(Vec3 cameraPos, float yRot, float xRot) {
        cameraState.set(cameraPos, yRot, xRot);
        return levelProjection.getMatrix(new Matrix4f());
    }

    public CameraRenderState cameraState() { return cameraState; }

    public Projection handProjection() { return handProjection; }

    /** One frame into the main target: the clear (depth to 0, far with reversed depth), the level if one is loaded, the GUI. */
    public void render(DeltaTracker deltaTracker) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorAndDepthTextures(mainRenderTarget.getColorTexture(), CLEAR_COLOR, mainRenderTarget.getDepthTexture(), 0.0);
        if (minecraft.level != null && minecraft.levelExtractor != null) {
            int chunks = minecraft.options.getEffectiveRenderDistance();
            if (renderDistanceBlocks != chunks * 16 + 32) {
                setRenderDistanceBlocks(chunks * 16 + 32);
                resize(mainRenderTarget.width, mainRenderTarget.height);
            }
            Matrix4f projection = levelProjectionMatrix(mainCamera.position(), mainCamera.yRot(), mainCamera.xRot());
            minecraft.levelExtractor.setRenderDistance(chunks);
            minecraft.levelExtractor.extract(deltaTracker, mainCamera, 1.0F);
            minecraft.levelRenderer.renderLevel(encoder, mainRenderTarget, projection, cameraState.viewRotationMatrix, cameraState.pos);
        }
        renderGui(encoder);
    }

    /**
     * The GUI in GUI pixels: an open screen over a dimmed background, or the crosshair while the HUD shows; its rectangles
     * (text has no font here) are drawn into the cleared GUI layer, which is then blitted over the main target.
     */
    private void renderGui(CommandEncoder encoder) {
        int scale = minecraft.gui.guiScale();
        int width = minecraft.getWindow().getScreenWidth() / scale, height = minecraft.getWindow().getScreenHeight() / scale;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (minecraft.gui.screen() != null) {
            graphics.fill(0, 0, width, height, SCREEN_BACKGROUND);
        } else if (minecraft.level != null && !minecraft.gui.hud.isHidden()) {
            graphics.fill(width / 2 - 4, height / 2, width / 2 + 5, height / 2 + 1, 0xFFFFFFFF);
            graphics.fill(width / 2, height / 2 - 4, width / 2 + 1, height / 2 + 5, 0xFFFFFFFF);
        }
        minecraft.gui.extractRenderState(graphics, -1, -1, 1.0F);
        List<GuiGraphicsExtractor.Element> rects = graphics.elements().stream().filter(e -> e.text() == null).toList();
        TransientMemory memory = encoder.transientMemory();
        int stride = RenderPipelines.GUI_FORMAT.getVertexSize();
        ByteBuffer vertices = MemoryUtil.memAlloc(Math.max(1, rects.size()) * 6 * stride);
        for (GuiGraphicsExtractor.Element rect : rects) {
            int[][] corners = {{rect.x1(), rect.y1()}, {rect.x1(), rect.y2()}, {rect.x2(), rect.y2()},
                               {rect.x2(), rect.y2()}, {rect.x2(), rect.y1()}, {rect.x1(), rect.y1()}};
            int argb = rect.argb();
            for (int[] corner : corners) {
                vertices.putFloat(corner[0]).putFloat(corner[1])
                        .put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        GpuBufferSlice vertexSlice = rects.isEmpty() ? null : memory.uploadGpu(List.of(vertices.flip()), 16, GpuBuffer.USAGE_VERTEX, vertices.remaining(), 1);
        MemoryUtil.memFree(vertices);
        GpuBufferSlice screenSize;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer size = stack.calloc(16).putFloat(0, width).putFloat(4, height);
            screenSize = memory.uploadGpu(List.of(size), RenderSystem.getDevice().getDeviceInfo().limits().uniformOffsetAlignment(),
                    GpuBuffer.USAGE_UNIFORM, 16, 16);
        }
        try (RenderPass pass = encoder.createRenderPass(() -> "GUI", guiTarget.getColorTextureView(), Optional.of(TRANSPARENT),
                null, OptionalDouble.empty())) {
            if (vertexSlice != null) {
                pass.setPipeline(RenderPipelines.GUI);
                pass.setUniform("GuiProjection", screenSize);
                pass.setVertexBuffer(0, vertexSlice);
                pass.draw(rects.size() * 6, 1, 0, 0);
            }
        }
        try (RenderPass pass = encoder.createRenderPass(() -> "GUI blit", mainRenderTarget.getColorTextureView(), Optional.empty(),
                null, OptionalDouble.empty())) {
            pass.setPipeline(RenderPipelines.BLIT);
            pass.bindTexture("InSampler", guiTarget.getColorTextureView(), guiSampler);
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override
    public void close() {
        guiSampler.close();
        guiTarget.destroyBuffers();
        mainRenderTarget.destroyBuffers();
    }
}
