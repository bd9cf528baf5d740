/*
 * Adds one line to the F3 debug screen telling whether the Metal backend is rendering and, when it
 * is, which GPU, upscaler label and render scale are in use, plus any DH note. display delegates
 * to line(). line() polls MetalInfo, ScaleConfig, RenderScale and DistantHorizonsExperiment on
 * every call, but rebuilds the string only when one of the five cached values differs. All frames
 * share that cache through the single INSTANCE.
 */
package io.github.velridex.puremetal;

import io.github.velridex.puremetal.backend.DistantHorizonsExperiment;
import io.github.velridex.puremetal.backend.MetalInfo;
import io.github.velridex.puremetal.scale.RenderScale;
import io.github.velridex.puremetal.scale.ScaleConfig;

import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Pure Metal's line in the Minecraft F3 debug screen. It tells a player what is
 * actually rendering, the Metal backend or OpenGL, and the internal render scale.
 */
public final class DebugLine implements DebugScreenEntry {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("puremetal", "pure_metal");
    /**
     * The constructor is private, so this instance is the only holder of the cache fields below.
     */
    public static final DebugLine INSTANCE = new DebugLine();

    /** The line shown when the Metal backend is not active. */
    private static final String INACTIVE = "Pure Metal: inactive (OpenGL)";

    /**
     * The last backend name seen, so the line is rebuilt only when the backend,
     * GPU, scale, auto-scale state, or the upscaler actually used changes, not
     * every frame. {@code null} means it has not been built yet.
     */
    private @Nullable String backend;

    /** The GPU name shown on the line. */
    private String gpu = "";

    /** The internal render scale the line was built for. */
    private int scale = -1;

    /** Whether auto-scale was engaged for that scale, told apart from a manual scale. */
    private boolean auto;

    /** The upscaler that produced the last surface, or null if not yet known. */
    private ScaleConfig.@Nullable Upscaler upscaler;

    /** The cached line text, rebuilt only when something it shows changes. */
    private String text = INACTIVE;

    private DebugLine() { }

    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level level,
                        @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        // Any failure while building the line falls back to a fixed text.
        try {
            displayer.addLine(line());
        } catch (Throwable ignored) {
            displayer.addLine("Pure Metal: unavailable");
        }
    }

    /** Returns the line, rebuilding it only when something it shows has changed. */
    private String line() {
        @Nullable String backendName = MetalInfo.backend();
        if (backendName == null) {
            // A null backend name means Metal is not active. The cache is cleared so that the next
            // active call always rebuilds, even if every other value matches what was cached.
            backend = null;
            // Distant Horizons may be holding the renderer back, so say so here.
            String dh = DistantHorizonsExperiment.debugNote();
            // Only a note starting with "DH: off" is appended, so an on-state note or a null note
            // leaves the plain inactive text. This branch builds its text fresh on each call and
            // never touches the cache.
            return dh != null && dh.startsWith("DH: off") ? INACTIVE + " | " + dh : INACTIVE;
        }
        String name = MetalInfo.gpuName();
        int percent = ScaleConfig.scale();
        boolean autoScale = ScaleConfig.autoActive();
        ScaleConfig.Upscaler kind = RenderScale.lastUsedUpscaler();
        // All five values must match the cache for the text to be reused. The first active call
        // always rebuilds, because backend starts as null and scale starts at -1.
        if (!backendName.equals(backend) || !name.equals(gpu) || percent != scale
                || autoScale != auto || kind != upscaler) {
            backend = backendName;
            gpu = name;
            scale = percent;
            auto = autoScale;
            upscaler = kind;
            // The line labels the upscaler that was last actually used, not the configured one.
            String scaler = percent >= 100 || kind == null ? "Native" : switch (kind) {
                case METALFX -> "Spatial";
                case TEMPORAL -> "Temporal";
                case BILINEAR -> "Bilinear";
            };
            // The DH note is read only when the text is rebuilt. It is fixed once the preflight
            // has run, because enabled() caches the status, so storing it inside the cached text
            // does not go stale.
            String dh = DistantHorizonsExperiment.debugNote();
            // For backend B, GPU G, scale 75, auto on and TEMPORAL last used, this builds "Pure
            // Metal: B | G | Temporal Auto 75%". At 100 or above the label is "Native" whatever
            // the upscaler, and an empty GPU name drops its segment.
            text = "Pure Metal: " + backendName + (name.isEmpty() ? "" : " | " + name) + " | "
                    + scaler + (autoScale ? " Auto " : " ") + percent + "%"
                    + (dh == null ? "" : " | " + dh);
        }
        return text;
    }
}
