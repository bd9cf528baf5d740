package io.github.velridex.puremetal.scale;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.backend.MetalUpscaler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the MetalFX temporal upscaler for the world frame: produces the per-frame sub-pixel
 * jitter folded into the level and hand projections, passes the camera motion needed for
 * reprojection, and resets the history on level changes and camera jumps.
 *
 * <p>Temporal upscaling is refused while an Iris shader pack is in use, or once its render hooks
 * were found not to have all run in a frame ({@link #hooksIntact}).
 */
public final class TemporalUpscaler {
    /** Camera jump (in blocks) beyond which the history is discarded; also the base jitter phase
     * count at full scale. */
    private static final double CUT_DISTANCE = 8.0;
    /** Upper bound on the number of jitter phases. */
    private static final int MAX_PHASES = 32;
    /** Optional sign flips of the jitter handed to the scaler, set by
     * {@code puremetal.jitterFlipX}/{@code puremetal.jitterFlipY}. */
    private static final float FLIP_X = Boolean.getBoolean("puremetal.jitterFlipX") ? -1f : 1f,
        FLIP_Y = Boolean.getBoolean("puremetal.jitterFlipY") ? -1f : 1f;
    /** View-projection of this and the previous frame, and a scratch for the jittered level
     * projection. */
    private static final Matrix4f currentVp = new Matrix4f(), previousVp = new Matrix4f(),
        levelScratch = new Matrix4f();
    /** Reused wrapper that jitters the hand projection. */
    private static final JitteredProjection handJittered = new JitteredProjection();
    /**
     * These scratch matrices and params are static and reused every frame, so callers must not run
     * these methods concurrently.
     */
    private static final Matrix4f inverseScratch = new Matrix4f();
    private static final Matrix4d inverseDouble = new Matrix4d();
    /** Parameters for the prepare step: inverse current view-projection, previous
     * view-projection, camera delta, output scale and the diagnostics flag. */
    private static final float[] params = new float[38];

    /**
     * active spans beginFrame to upscale or cancel. prepared is set only by a successful prepare
     * and consumed by upscale.
     */
    private static boolean active, prepared, reset;
    private static int frame, inputWidth, inputHeight;
    private static float jitterX, jitterY;
    private static @Nullable Vec3 currentCamera;
    private static @Nullable Vec3 previousCamera;
    private static boolean havePrevious;
    /** Level the previous history was rendered in. Weak, so it does not keep the level alive. */
    private static @Nullable WeakReference<Object> previousLevel;

    /** Per-frame hook tracking and Iris lookup state. */
    private static boolean sawCurrent, hookLevel, hookPrepare, hookHand,
        hooksBroken, irisLookedUp, irisLoaded;

    /** Iris's {@code isShaderPackInUse} method and API instance, looked up reflectively. */
    private static @Nullable Method irisInUse;
    private static @Nullable Object irisApi;
    /** How long a shader-pack query result is reused. */
    private static final long SHADER_PACK_CACHE_NANOS = 500_000_000L;
    private static long shaderPackCheckedAt;
    private static boolean shaderPackCached;

    /** Per-second scaler statistics logging ({@code -Dpuremetal.profile=true}). */
    private static final boolean DIAG = Boolean.getBoolean("puremetal.profile");
    private static final Logger LOGGER = LoggerFactory.getLogger("Pure Metal");
    /** Start of the current one-second report window. */
    private static long diagSince;
    /** Frames upscaled in the current report window. */
    private static int diagFrames;
    /**
     * Hook ids passed to hookRan. Any value other than HOOK_LEVEL or HOOK_PREPARE is counted as
     * HOOK_HAND.
     */
    public static final int HOOK_LEVEL = 0, HOOK_PREPARE = 1, HOOK_HAND = 2;

    private TemporalUpscaler() {}

    /** Counts an upscaled frame and logs the scaler's counters once a second. */
    private static void diagFrame() {
        diagFrames++;
        long now = System.nanoTime();
        // The first call only opens the window, so the first report covers at least one full
        // second.
        if (diagSince == 0) diagSince = now;
        else if (now - diagSince >= 1_000_000_000L) {
            // frames is clamped to 1 so the per-frame averages never divide by zero. Stat 5 is the
            // number of GPU span samples that the ms() averages divide by.
            long frames = Math.max(1, diagFrames), spans = MetalUpscaler.takeTemporalStat(5);
            String liveConfig = MetalUpscaler.takeTemporalInfo();
            if (liveConfig != null) LOGGER.info("Temporal scaler: {}", Redact.home(liveConfig));
            LOGGER.info("Temporal/s: frames={} scalerCreations={} scalerResets={} encoders/frame={} cbSplits/frame={} directFrames={} spanGpu={} ms (avg of {})"
                    + " | stages ms: world={} motion={} handPass={} handPatch={} scaler={} chain={}",
                diagFrames, MetalUpscaler.takeTemporalStat(0), MetalUpscaler.takeTemporalStat(1),
                String.format("%.1f", (double) MetalUpscaler.takeTemporalStat(2) / frames),
                String.format("%.1f", (double) MetalUpscaler.takeTemporalStat(3) / frames),
                MetalUpscaler.takeTemporalStat(6), ms(MetalUpscaler.takeTemporalStat(4), spans), spans,
                ms(MetalUpscaler.takeTemporalStat(8), spans), ms(MetalUpscaler.takeTemporalStat(9), spans),
                ms(MetalUpscaler.takeTemporalStat(10), spans), ms(MetalUpscaler.takeTemporalStat(11), spans),
                ms(MetalUpscaler.takeTemporalStat(12), spans), ms(MetalUpscaler.takeTemporalStat(7), spans));
            // The counters are reset only after a report, so frames counted while DIAG is off are
            // never reported.
            diagFrames = 0;
            diagSince = now;
        }
    }

    private static String ms(long ns, long samples) {
        // If there are no samples, 0.00 is printed instead of dividing by zero.
        return String.format("%.2f", samples == 0 ? 0d : ns / 1e6 / samples);
    }

    /**
     * Translation key for why MetalFX Temporal cannot engage, or {@code null} when it can.
     */
    public static @Nullable String unavailableReason() {
        // Refusal reasons are checked in priority order, and a shader pack outranks broken hooks.
        if (shaderPackActive()) return "puremetal.options.upscaler.temporal.shaderPack";
        if (hooksBroken) return "puremetal.options.upscaler.temporal.hooks";
        // When the Metal upscaler is not active there is nothing to refuse, so null is returned.
        if (!MetalUpscaler.active()) return null;   // null = not refused
        return MetalUpscaler.temporalSupported()
            ? null : "puremetal.options.upscaler.temporal.unsupported";
    }

    /**
     * Whether an Iris shader pack is in use, queried through Iris's API by reflection and cached
     * for {@link #SHADER_PACK_CACHE_NANOS}. If Iris is loaded but the query cannot be made, a
     * shader pack is assumed to be in use.
     */
    public static boolean shaderPackActive() {
        // The Iris lookup happens once per run. A failed lookup is not retried.
        if (!irisLookedUp) {
            irisLookedUp = true;
            irisLoaded = FabricLoader.getInstance().isModLoaded("iris");
            if (irisLoaded) try {
                var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                irisInUse = null;
            }
        }
        if (!irisLoaded) return false;
        long now = System.nanoTime();
        // The zero check forces a real query on the first call, even when nanoTime is small.
        // Example: with a 500 ms cache, a call 200 ms after the last query reuses the cached
        // result.
        if (now - shaderPackCheckedAt < SHADER_PACK_CACHE_NANOS
            && shaderPackCheckedAt != 0L) return shaderPackCached;
        shaderPackCheckedAt = now;
        if (irisInUse == null) shaderPackCached = true;        // API unavailable: assume a pack
        else try {
            shaderPackCached = (Boolean) irisInUse.invoke(irisApi);
        } catch (ReflectiveOperationException ignored) {
            // Any failure is treated as "pack in use", so temporal stays off rather than running
            // under shaders.
            shaderPackCached = true;
        }
        return shaderPackCached;
    }

    /** Starts a frame at the given input size and advances the jitter phase. */
    public static void beginFrame(int inputW, int inputH) {
        if (inputWidth != inputW || inputHeight != inputH) {
            inputWidth = inputW;
            inputHeight = inputH;
            // Reprojection geometry changed with the input size, so the next prepare will reset
            // the history.
            havePrevious = false;   // reprojection geometry changed
        }
        // More phases at lower scales, growing with the inverse square of the scale.
        int phases = Math.clamp((int) Math.ceil(CUT_DISTANCE / (Math.pow(ScaleConfig.scale() / 100d, 2))), 8, MAX_PHASES);
        // If the phase count shrinks, the modulo still keeps frame in range, starting from the new
        // count.
        frame = (frame + 1) % phases;
        // Halton is indexed from frame + 1 because halton(0) is 0. Each offset is in (-0.5, 0.5)
        // pixels; for example, index 1 gives 0.5 - 0.5 = 0 in x and 1/3 - 0.5 in y.
        jitterX = halton(frame + 1, 2) - 0.5f;   // centered on the pixel
        jitterY = halton(frame + 1, 3) - 0.5f;
        active = true;
        // Hook flags are cleared here, so hooksIntact reflects only hooks that ran after this
        // call.
        prepared = sawCurrent = hookHand = hookPrepare = hookLevel = false;
    }

    /**
     * Turns temporal upscaling off for the current frame and drops the history.
     * {@code previousCamera} is kept; the {@link #CUT_DISTANCE} check resets history after a jump.
     */
    public static void cancel() {
        // Clearing previousLevel forces the next prepare to reset the history, even within the
        // same level.
        active = prepared = havePrevious = false;
        previousLevel = null;
    }

    /** Records that one of the {@code HOOK_*} hooks ran this frame. */
    public static void hookRan(int hook) {
        // Hooks that fire outside an active frame are ignored, so they cannot mark a frame intact.
        if (!active) return;
        switch (hook) {
            case HOOK_LEVEL -> hookLevel = true;
            case HOOK_PREPARE -> hookPrepare = true;
            default -> hookHand = true;
        }
    }

    /** Whether all three hooks ran this frame. Otherwise temporal upscaling is marked unavailable
     * and a warning is logged once. */
    public static boolean hooksIntact() {
        if (hookLevel && hookPrepare && hookHand) return true;
        if (!hooksBroken) {
            // hooksBroken is never cleared here. Once set, temporal stays unavailable for the rest
            // of the run.
            hooksBroken = true;
            LOGGER.warn("Pure Metal: MetalFX Temporal turned off, its hooks did not all run (level jitter {}, motion {}, "
                    + "hand jitter {}); another mod changed rendering", hookLevel, hookPrepare, hookHand);
        }
        return false;
    }

    /** Records this frame's unjittered view-projection and camera position, and returns the
     * jittered level projection. */
    public static Matrix4f levelProjection(Matrix4f projection, CameraRenderState camera) {
        // The unjittered matrix is recorded first, so reprojection works on stable geometry while
        // rendering uses the jittered copy.
        currentVp.set(projection).mul(camera.viewRotationMatrix);
        currentCamera = camera.pos;
        sawCurrent = true;
        return jitter(projection, levelScratch);
    }

    /** Projection that forwards to a source projection and jitters its matrix. */
    private static final class JitteredProjection extends Projection {
        private Projection source = new Projection();
        private long version;

        void set(Projection projection) {
            source = projection;
            // The version is bumped on every set, so anything caching by matrix version sees a new
            // jitter each frame.
            version++;
        }

        @Override public Matrix4f getMatrix(Matrix4f dest) { return jitter(source.getMatrix(dest), dest); }
        public long getMatrixVersion() { return version; }
        @Override public float zNear() { return source.zNear(); }
        @Override public float zFar() { return source.zFar(); }
        @Override public float width() { return source.width(); }
        @Override public float height() { return source.height(); }
        @Override public float fov() { return source.fov(); }
        @Override public boolean invertY() { return source.invertY(); }
    }

    public static Projection handProjection(Projection projection) {
        handJittered.set(projection);
        return handJittered;
    }

    /** Offsets the projection by this frame's jitter, converted from pixels to NDC. */
    private static Matrix4f jitter(Matrix4f projection, Matrix4f into) {
        // This converts pixels to NDC, where the full width spans 2 units. Example: a jitter of
        // 0.5 at an input width of 1280 becomes 2 × 0.5 / 1280 = 0.00078125.
        return into.set(projection).translateLocal(
            2f * jitterX / inputWidth, 2f * jitterY / inputHeight, 0f);
    }

    /** Fills the reprojection parameters and prepares the scaler. History is reset on a level
     * change or when the camera moved more than {@link #CUT_DISTANCE}. */
    public static boolean prepare(GpuTextureView depth, GpuTextureView source, GpuTextureView destination) {
        Vec3 camera = currentCamera;
        // prepare needs levelProjection to have run this frame; without it there is no current
        // camera or view-projection to reproject from.
        if (!active || !sawCurrent || camera == null) return false;

        Object level = Minecraft.getInstance().level;
        // The distance is compared squared against 8² = 64, which avoids a square root.
        reset = !havePrevious || previousLevel == null || previousLevel.get() != level
            || previousCamera == null || camera.distanceToSqr(previousCamera) > CUT_DISTANCE * CUT_DISTANCE;
        if (reset) {
            // Reprojection must not bridge discontinuous frames.
            previousVp.set(currentVp);
            // After a reset the previous camera is the current one, so the camera delta below is
            // zero. This also guarantees previousCamera is non-null below.
            previousCamera = camera;
        }
        // The inversion is done in double precision and stored as float. Layout: 0-15 inverse
        // current VP, 16-31 previous VP, 32-34 camera delta, 35 zero, 36 output scale, 37
        // diagnostics flag.
        inverseScratch.set(inverseDouble.set(currentVp).invert()).get(params, 0);
        previousVp.get(params, 16);
        params[32] = (float) (camera.x - previousCamera.x);
        params[33] = (float) (camera.y - previousCamera.y);
        params[34] = (float) (camera.z - previousCamera.z);
        params[35] = 0f;
        params[36] = ScaleConfig.temporalOutputScale();
        params[37] = DIAG ? 1f : 0f;
        // The level is held weakly and replaced only when it changes, so an unloaded level can be
        // collected.
        if (previousLevel == null || previousLevel.get() != level) previousLevel = new WeakReference<>(level);

        prepared = MetalUpscaler.temporalPrepare(depth, source, destination, params);
        return prepared;
    }

    /** Runs the temporal scaler; on success this frame becomes the history baseline. */
    public static boolean upscale(GpuTextureView source, @Nullable GpuTextureView handDepth,
                                  GpuTextureView destination) {
        // The jitter is passed with x negated, with the optional flips applied. The level
        // projection above uses the unflipped values.
        boolean ok = prepared && MetalUpscaler.temporalUpscale(source, handDepth, destination,
            -jitterX * FLIP_X, jitterY * FLIP_Y, reset);
        prepared = active = false;
        // havePrevious is true only when the scaler actually ran. After a failed frame, the next
        // prepare resets the history.
        havePrevious = ok;   // a scaler that never ran holds no history to reproject from
        if (DIAG && ok) diagFrame();
        if (ok) {
            // The baseline advances only on success, so a failed frame does not become the
            // reprojection reference.
            previousVp.set(currentVp);
            previousCamera = currentCamera;
        }
        return ok;
    }

    /** Radical inverse (van der Corput) = the Halton low-discrepancy sequence: the standard
     * sub-pixel jitter source for TAA/temporal resolve. */
    private static float halton(int index, int base) {
        float fraction = 1f, result = 0f;
        // Each digit of index in the given base is mirrored behind the point. Example: halton(3,
        // 2) with 3 = 11 in binary gives 0.5 + 0.25 = 0.75.
        for (int i = index; i > 0; i /= base) {
            fraction /= base;
            result += fraction * (i % base);
        }
        return result;
    }
}
