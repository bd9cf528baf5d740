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
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the main render target, the camera and the level and hand projections, and draws each frame into the main
 * target: cleared to the sky colour, the level's terrain pass and the hand, then the GUI drawn into its own layer and
 * blitted over.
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
    /** The 3D HUD (the hand) is drawn here, apart from the level, while a post effect runs over the level. */
    private final RenderTarget hud3dTarget;
    /** The post effect run over the level; this stand-in has none, so the hand is drawn straight into the main target. */
    private @Nullable Identifier postEffectId;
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
        this.hud3dTarget = new TextureTarget("3D HUD", mainRenderTarget.width, mainRenderTarget.height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        this.guiSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        resize(mainRenderTarget.width, mainRenderTarget.height);
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public Camera getMainCamera() { return mainCamera; }

    public void setFov(float fov) { this.fov = fov; }

    public void setRenderDistanceBlocks(float blocks) { this.renderDistanceBlocks = blocks; }

    /** New window size: the main, GUI and 3D HUD targets, the level renderer's and the hand's projection follow it. */
    public void resize(int width, int height) {
        if (mainRenderTarget.width != width || mainRenderTarget.height != height) mainRenderTarget.resize(width, height);
        if (guiTarget.width != width || guiTarget.height != height) guiTarget.resize(width, height);
        if (hud3dTarget.width != width || hud3dTarget.height != height) hud3dTarget.resize(width, height);
        minecraft.levelRenderer.resize(width, height);
        handProjection.setupPerspective(0.05F, 100.0F, 70.0F, width, height, false);
    }

    /** Places the camera for this frame and returns the level's projection matrix (the window's aspect, out to the render distance). */
    public Matrix4f levelProjectionMatrix(Vec3 cameraPos, float yRot, float xRot) {
        cameraState.set(cameraPos, yRot, xRot);
        levelProjection.setupPerspective(0.05F, renderDistanceBlocks, fov, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), false);
        return levelProjection.getMatrix(new Matrix4f());
    }

    public CameraRenderState cameraState() { return cameraState; }

    public Projection handProjection() { return handProjection; }

    /** One frame into the main target: the level if one is loaded (else just the clear), then the GUI. */
    public void render(DeltaTracker deltaTracker) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        if (minecraft.level != null && minecraft.levelExtractor != null) {
            renderLevel(encoder, deltaTracker);
        } else {
            encoder.clearColorAndDepthTextures(mainRenderTarget.getColorTexture(), CLEAR_COLOR, mainRenderTarget.getDepthTexture(), 0.0);
        }
        renderGui(encoder);
    }

    /**
     * The level into the main target: the clear to the sky colour (depth to 0, far with reversed depth), the terrain
     * through the level's projection, then the hand through its own (into the 3D HUD target while a post effect runs).
     */
    public void renderLevel(CommandEncoder encoder, DeltaTracker deltaTracker) {
        int chunks = minecraft.options.getEffectiveRenderDistance();
        setRenderDistanceBlocks(chunks * 16 + 32);
        encoder.clearColorAndDepthTextures(mainRenderTarget.getColorTexture(), CLEAR_COLOR, mainRenderTarget.getDepthTexture(), 0.0);
        Matrix4f projection = levelProjectionMatrix(mainCamera.position(), mainCamera.yRot(), mainCamera.xRot());
        minecraft.levelExtractor.setRenderDistance(chunks);
        minecraft.levelExtractor.extract(deltaTracker, mainCamera, 1.0F);
        minecraft.levelRenderer.renderLevel(encoder, mainRenderTarget, projection, cameraState.viewRotationMatrix, cameraState.pos);
        renderItemInHand(encoder, postEffectId != null ? hud3dTarget : mainRenderTarget, handProjection);
    }

    /**
     * The player's empty hand: an arm-like box low on the right in view space; the faces turned to the eye are drawn
     * flat-shaded with the GUI pipeline at the corners the projection puts in {@code target}'s pixels.
     */
    private void renderItemInHand(CommandEncoder encoder, RenderTarget target, Projection projection) {
        Matrix4f matrix = projection.getMatrix(new Matrix4f());
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            Vector4f p = matrix.transform(new Vector4f((i & 1) == 0 ? 0.3F : 0.5F, (i & 2) == 0 ? -0.65F : -0.45F, (i & 4) == 0 ? -1.3F : -0.5F, 1.0F));
            corners[i] = new float[] {(p.x / p.w + 1.0F) * 0.5F * target.width, (1.0F - p.y / p.w) * 0.5F * target.height};
        }
        int[][] faces = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}}; // -x +x -y +y -z +z, outside counter-clockwise
        int[] colors = {0xFF9E7458, 0xFF9E7458, 0xFF7D5C46, 0xFFC8946E, 0xFFB08262, 0xFFB08262};
        ByteBuffer vertices = MemoryUtil.memAlloc(6 * 6 * RenderPipelines.GUI_FORMAT.getVertexSize());
        for (int f = 0; f < 6; f++) {
            float area = 0.0F;
            for (int k = 0; k < 4; k++) {
                float[] a = corners[faces[f][k]], b = corners[faces[f][(k + 1) % 4]];
                area += a[0] * b[1] - b[0] * a[1];
            }
            if (area >= 0.0F) continue; // faces away: a face toward the eye turns counter-clockwise, a negative area with y down
            for (int k : new int[] {0, 1, 2, 2, 3, 0}) {
                float[] c = corners[faces[f][k]];
                vertices.putFloat(c[0]).putFloat(c[1]).put((byte) (colors[f] >> 16)).put((byte) (colors[f] >> 8)).put((byte) colors[f]).put((byte) 0xFF);
            }
        }
        drawTriangles(encoder, "Hand", target, Optional.empty(), target.width, target.height, vertices.flip());
        MemoryUtil.memFree(vertices);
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
        drawTriangles(encoder, "GUI", guiTarget, Optional.of(TRANSPARENT), width, height, vertices.flip());
        MemoryUtil.memFree(vertices);
        try (RenderPass pass = encoder.createRenderPass(() -> "GUI blit", mainRenderTarget.getColorTextureView(), Optional.empty(),
                null, OptionalDouble.empty())) {
            pass.setPipeline(RenderPipelines.BLIT);
            pass.bindTexture("InSampler", guiTarget.getColorTextureView(), guiSampler);
            pass.draw(3, 1, 0, 0);
        }
    }

    /** GUI_FORMAT triangles, placed in a width x height space over the target, drawn into it (after the clear, if any). */
    private static void drawTriangles(CommandEncoder encoder, String label, RenderTarget target, Optional<Vector4fc> clear, float width,
                                      float height, ByteBuffer vertices) {
        TransientMemory memory = encoder.transientMemory();
        int count = vertices.remaining() / RenderPipelines.GUI_FORMAT.getVertexSize();
        GpuBufferSlice vertexSlice = count == 0 ? null : memory.uploadGpu(List.of(vertices), 16, GpuBuffer.USAGE_VERTEX, vertices.remaining(), 1);
        GpuBufferSlice screenSize;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer size = stack.calloc(16).putFloat(0, width).putFloat(4, height);
            screenSize = memory.uploadGpu(List.of(size), RenderSystem.getDevice().getDeviceInfo().limits().uniformOffsetAlignment(),
                    GpuBuffer.USAGE_UNIFORM, 16, 16);
        }
        try (RenderPass pass = encoder.createRenderPass(() -> label, target.getColorTextureView(), clear, null, OptionalDouble.empty())) {
            if (vertexSlice != null) {
                pass.setPipeline(RenderPipelines.GUI);
                pass.setUniform("GuiProjection", screenSize);
                pass.setVertexBuffer(0, vertexSlice);
                pass.draw(count, 1, 0, 0);
            }
        }
    }

    @Override
    public void close() {
        guiSampler.close();
        guiTarget.destroyBuffers();
        hud3dTarget.destroyBuffers();
        mainRenderTarget.destroyBuffers();
    }
}
