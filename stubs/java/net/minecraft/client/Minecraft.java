// Stand-in for Minecraft's client class (net.minecraft.client.Minecraft), for building and running Pure Metal here.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuSurface;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

/**
 * The client. The constructor reads the options, runs the crash guard, starts the first graphics
 * backend that works and finishes loading, where it records a clean start; runTick is one frame;
 * stop shuts down.
 */
public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TITLE = "Minecraft";
    private static final long WORLD_SEED = 20250L;
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable LevelExtractor levelExtractor;
    public @Nullable GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final GpuBackend backend;
    private final Window window;
    private final GpuDevice device;
    private final GpuSurface surface;
    private GpuSurface.@Nullable PresentMode presentMode;
    private final BlockColors blockColors = BlockColors.createDefault();
    private final ModelManager modelManager = new ModelManager(blockColors);
    private final TextureAtlas blockAtlas;
    private final ShaderManager shaderManager;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private @Nullable IntegratedServer singleplayerServer;
    private boolean running = true;
    private long frames;
    private long lastTickNanos;
    private long frameEndNanos;
    private int loggedFramerateLimit;

    public Minecraft(GameConfig config) {
        long start = System.nanoTime();
        instance = this;
        this.gameDirectory = config.location.gameDirectory;
        this.options = new Options(gameDirectory);
        // Crash guard: the flag is false from here until the game has loaded, so a start that dies
        // before then leaves it false, and the next start falls back to OpenGL.
        boolean cleanStart = this.options.startedCleanly;
        this.options.startedCleanly = false;
        if (!cleanStart && options.preferredGraphicsBackend().get() != PreferredGraphicsApi.OPENGL) {
            LOGGER.warn("The previous start did not finish, so Graphics API is switched to OpenGL");
            options.preferredGraphicsBackend().set(PreferredGraphicsApi.OPENGL);
        }
        options.save();
        this.font = new Font();

        if (!SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) {
            LOGGER.warn("SDL video did not start: {}", SDLError.SDL_GetError());
        }
        PreferredGraphicsApi api = config.game.forcedGraphicsApi != null ? config.game.forcedGraphicsApi
                : options.preferredGraphicsBackend().get();
        GpuBackend[] backends = api.getBackendsToTry();
        List<String> names = new ArrayList<>();
        for (GpuBackend candidate : backends) {
            names.add(candidate.getName());
        }
        // A mod may change the setting while the list is asked for, so it is read again for the log.
        LOGGER.info("Trying graphics backends {} (Graphics API {})", names, config.game.forcedGraphicsApi != null
                ? config.game.forcedGraphicsApi + " from the command line" : options.preferredGraphicsBackend().get());

        GpuBackend chosen = null;
        long handle = 0L;
        GpuDevice created = null;
        for (GpuBackend candidate : backends) {
            handle = 0L;
            try {
                candidate.loadLibrary();
                handle = candidate.createWindow(TITLE, config.display.width, config.display.height, SDLVideo.SDL_WINDOW_RESIZABLE);
                if (handle == 0L) {
                    throw new BackendCreationException("no window: " + SDLError.SDL_GetError(),
                            BackendCreationException.Reason.PLATFORM_ERROR);
                }
                created = candidate.createDevice(new GpuDebugOptions(false));
                chosen = candidate;
                break;
            } catch (BackendCreationException | RuntimeException e) {
                LOGGER.warn("Graphics backend {} could not start: {}", candidate.getName(),
                        e instanceof BackendCreationException ? e.getMessage() : e.toString());
                if (handle != 0L) {
                    SDLVideo.SDL_DestroyWindow(handle);
                }
                candidate.unloadLibrary();
            }
        }
        if (chosen == null) {
            SDLInit.SDL_Quit();
            instance = null;
            throw new StartupException("no graphics backend is left to try (tried " + String.join(", ", names) + ")");
        }
        this.backend = chosen;
        this.device = created;
        this.window = new Window(handle, config.display.width, config.display.height);
        readWindowSize();
        this.gui = new Gui(this, window.getScreenWidth(), window.getScreenHeight());
        RenderSystem.initRenderer(created);
        LOGGER.info("Using graphics backend {} on {}", chosen.getName(), created.getDeviceInfo().name());
        long windowHandle = handle;
        this.surface = created.createSurface(handle, () -> (SDLVideo.SDL_GetWindowFlags(windowHandle) & SDLVideo.SDL_WINDOW_MINIMIZED) != 0);
        configureSurface();
        this.gameRenderer = new GameRenderer(this, new TextureTarget("Main", window.getWidth(), window.getHeight(),
                GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT));
        this.blockAtlas = new TextureAtlas(created, modelManager.sprites(), modelManager.atlasWidth(), modelManager.atlasHeight());
        this.shaderManager = new ShaderManager(gameDirectory.toPath());
        shaderManager.compilePipelines(created, RenderPipelines.ALL);
        onGameLoadFinished(new GameLoadCookie(start));
        // The real Minecraft client shows its title screen once loading ends and creates no world
        // by itself; this stub instead starts a singleplayer world here from the fixed WORLD_SEED,
        // so every run renders the same generated terrain.
        startSingleplayerWorld(WORLD_SEED);
    }

    /** The stand-in's one world: the local server generates it around the player, who looks toward its pond. */
    private void startSingleplayerWorld(long seed) {
        int minSectionY = 0, sections = 3; // blocks 0 to 47; the ground is at 15
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(seed, 15);
        singleplayerServer = new IntegratedServer(minSectionY, sections, generator);
        SectionUpdateTracker tracker = new SectionUpdateTracker();
        ClientLevel clientLevel = new ClientLevel(levelRenderer, minSectionY, sections);
        levelRenderer.setLevel(clientLevel, new SectionCompiler(options.ambientOcclusion().get(), modelManager.getBlockStateModelSet(),
                modelManager.getFluidStateModelSet(), blockColors), blockAtlas);
        levelExtractor = new LevelExtractor(levelRenderer);
        levelExtractor.setSectionUpdateTracker(tracker);
        player = new LocalPlayer(new ClientPacketListener(clientLevel));
        player.setPos(0.5, generator.groundY() + 1, 0.5);
        gameRenderer.getMainCamera().setPosition(new Vec3(0.5, generator.groundY() + 1 + 1.62, 0.5));
        gameRenderer.getMainCamera().setRotation(0.0F, 25.0F);
        level = clientLevel;
        LOGGER.info("Singleplayer world started (seed {})", seed);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public Window getWindow() {
        return window;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    /** The frame rate the game loop keeps to: Max Framerate (260 = unlimited). */
    public int getFramerateLimit() {
        return options.framerateLimit().get();
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isWindowActive() {
        return (SDLVideo.SDL_GetWindowFlags(window.handle()) & SDLVideo.SDL_WINDOW_INPUT_FOCUS) != 0;
    }

    public boolean isRunning() {
        return running;
    }

    public void onGameLoadFinished(GameLoadCookie cookie) {
        LOGGER.info("Game loaded in {} ms", (System.nanoTime() - cookie.startNanos()) / 1_000_000);
        options.startedCleanly = true;
        options.save();
    }

    /** Runs up to the given number of frames, fewer if the client stops itself, then stops. */
    public void run(int frameLimit) {
        for (int i = 0; i < frameLimit && running; i++) {
            runTick(true);
        }
        Console.run(this); // then the console's commands, if input is waiting (see Console)
        stop();
    }

    /** The window's size in pixels and in screen units, as SDL reports it. */
    private void readWindowSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), sw = stack.mallocInt(1), sh = stack.mallocInt(1);
            if (SDLVideo.SDL_GetWindowSizeInPixels(window.handle(), w, h) && SDLVideo.SDL_GetWindowSize(window.handle(), sw, sh)) {
                window.setSize(w.get(0), h.get(0), sw.get(0), sh.get(0));
            }
        }
    }

    /** The window was resized: the game renderer's targets and the surface take its new size. */
    public void resizeDisplay() {
        readWindowSize();
        gameRenderer.resize(window.getWidth(), window.getHeight());
        configureSurface();
    }

    /** The surface takes the window's pixel size, with vsync as the VSync option says (FIFO) or off (IMMEDIATE). */
    private void configureSurface() {
        presentMode = options.enableVsync().get() || !surface.supportedPresentModes().contains(GpuSurface.PresentMode.IMMEDIATE)
                ? GpuSurface.PresentMode.FIFO : GpuSurface.PresentMode.IMMEDIATE;
        surface.configure(new GpuSurface.Configuration(window.getWidth(), window.getHeight(), presentMode));
    }

    /** One frame: window events, then the frame drawn into the main target, blitted to the window and presented. */
    public void runTick(boolean advanceGameTime) {
        if (!running) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_Event event = SDL_Event.malloc(stack);
            while (SDLEvents.SDL_PollEvent(event)) {
                if (event.type() == SDLEvents.SDL_EVENT_QUIT || event.type() == SDLEvents.SDL_EVENT_WINDOW_CLOSE_REQUESTED) {
                    stop();
                    return;
                } else if (event.type() == SDLEvents.SDL_EVENT_WINDOW_PIXEL_SIZE_CHANGED) {
                    resizeDisplay();
                }
            }
        }
        if ((presentMode == GpuSurface.PresentMode.FIFO) != options.enableVsync().get()) {
            configureSurface();
        }
        long now = System.nanoTime();
        if (player != null) { // the player moves as the keys say, and the camera goes with it
            player.travel(options, gameRenderer.getMainCamera().yRot(), lastTickNanos == 0 ? 0 : Math.min(0.1, (now - lastTickNanos) / 1e9));
            Vec3 feet = player.position();
            gameRenderer.getMainCamera().setPosition(new Vec3(feet.x, feet.y + 1.62, feet.z));
        }
        lastTickNanos = now;
        if (singleplayerServer != null && player != null) {
            singleplayerServer.tick(player.chunkPosition().x(), player.chunkPosition().z(), options.getEffectiveRenderDistance(),
                    player.connection);
        }
        gameRenderer.render(deltaTracker);
        surface.acquireNextTexture();
        surface.blitFromTexture(gameRenderer.mainRenderTarget().getColorTextureView());
        device.createCommandEncoder().submit();
        surface.present();
        frames++;
        waitForFramerateLimit();
    }

    /** Waits out the rest of this frame's share of a second at the frame-rate limit, logging each new limit. */
    private void waitForFramerateLimit() {
        int limit = getFramerateLimit();
        if (limit != loggedFramerateLimit) {
            LOGGER.info("Frame rate limit {} from frame {} (Max Framerate {})", limit >= 260 ? "unlimited" : limit + " fps", frames,
                    options.framerateLimit().get());
            loggedFramerateLimit = limit;
        }
        long deadline = frameEndNanos + 1_000_000_000L / limit;
        while (limit < 260 && System.nanoTime() < deadline) LockSupport.parkNanos(deadline - System.nanoTime());
        frameEndNanos = System.nanoTime();
    }

    /** Closes the device and the window, and saves the options. */
    public void stop() {
        // The real Minecraft.stop only clears the running flag and leaves shutdown to its game
        // loop; this stub releases the renderers, surface, device, window and SDL here and saves
        // the options. A repeated call returns at once because running is already false.
        if (!running) {
            return;
        }
        running = false;
        LOGGER.info("Stopping after {} frames; the last drew {} terrain draws, {} vertices", frames,
                levelRenderer.getLastDrawCount(), levelRenderer.getLastVertexCount());
        gui.setScreen(null);
        levelRenderer.close();
        blockAtlas.close();
        shaderManager.close();
        gameRenderer.close();
        surface.close();
        RenderSystem.initRenderer(null);
        device.close();
        SDLVideo.SDL_DestroyWindow(window.handle());
        backend.unloadLibrary();
        SDLInit.SDL_Quit();
        options.save();
    }

    /** Thrown by the constructor when the client cannot start. */
    public static final class StartupException extends RuntimeException {
        public StartupException(String message) {
            super(message);
        }
    }
}
