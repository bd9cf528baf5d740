/*
 * Wraps one native Metal device handle as the render backend. The constructor reads the GPU name
 * and buffer limit, applies native options from system properties and A/B switches, then publishes
 * the device through `current`. Shader functions, sampler states and depth states are shared
 * through acquire/release caches keyed by their content. Released buffers go into a size-keyed
 * pool, each tagged with a submission number, and are reused only after the GPU reports that
 * submission complete. Pipeline compiles are counted under compilationLock, so close() can wait
 * for them before it tears down the encoder and then the native objects, with the device destroyed
 * last.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.DeviceFeatures;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.DeviceLimits;
import com.mojang.renderpearl.api.device.DeviceType;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.HintsAndWorkarounds;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.bench.SubmissionProfile;
import io.github.velridex.puremetal.perf.TerrainProbeScope;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

final class MetalDevice implements GpuDeviceBackend {
    // Safe-math flag passed to the native shader library compiler;
    // -Dpuremetal.safeMath=false turns it off. It is part of the shader cache key.
    private static final boolean SAFE_MATH = !"false".equals(System.getProperty("puremetal.safeMath"));
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Native device pointer that every MetalNative call here receives; it is destroyed only at the
     * end of releaseNative.
     */
    private final long handle;
    private final boolean debugLabels;
    private final DeviceInfo deviceInfo;
    private final MetalCommandEncoder commandEncoder;
    /**
     * Guards activeCompilations and shuttingDown: compilePipeline raises and lowers the count
     * under it, and close() waits on it until the count is zero.
     */
    private final Object compilationLock = new Object();
    private int activeCompilations;
    private boolean shuttingDown;
    // Immutable native state is shared by content.
    private final MetalResourceCache<SamplerKey> samplers = new MetalResourceCache<>();
    private final MetalResourceCache<ShaderKey> functions = new MetalResourceCache<>();
    private final MetalResourceCache<DepthKey> depthStates = new MetalResourceCache<>();

    /**
     * Two translations with identical MSL text, entry point, safe-math flag and function constant
     * share one native function; constantId -1 marks an unspecialized function.
     */
    private record ShaderKey(String sourceHash, String entryPoint, boolean safeMath, int constantId, int constantValue) {}

    /**
     * Holds the three depthStateCreate arguments exactly as passed, so equal arguments always map
     * to the same cached state.
     */
    private record DepthKey(int enabled, int compare, int write) {}

    MetalDevice(long handle, GpuDebugOptions debugOptions) {
        this.handle = handle;
        // These callbacks may run later; directPresent and rgssEarlyOut are volatile so the new
        // value is visible to the threads that read it.
        Bench.registerAB("directPresent", v -> directPresent = v);
        Bench.registerAB("rgssEarlyOut", v -> rgssEarlyOut = v);
        Bench.registerAB("depthClearFold", v -> MetalNative.setOption(handle, 0, v ? 1 : 0));
        if (Boolean.getBoolean("puremetal.m4FullBarriers")) {
            MetalNative.setOption(handle, 1, 1);
        }
        if (Boolean.getBoolean("puremetal.m4FrameFence")) {
            MetalNative.setOption(handle, 2, 1);
        }
        // Boolean.parseBoolean treats any value other than "true" (case ignored) as false, so for
        // example "yes" also writes 0 here; an unset property keeps the default.
        if (!Boolean.parseBoolean(System.getProperty("puremetal.m4EventCompletion", "true"))) {
            MetalNative.setOption(handle, 3, 0);
        }
        if (!Boolean.parseBoolean(System.getProperty("puremetal.m4EarlyUploads", "true"))) {
            MetalNative.setOption(handle, 4, 0);
        }
        debugLabels = debugOptions.useLabels();
        String name;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zero-fills the buffer, and memUTF8 reads up to the first zero byte, so a name
            // shorter than 256 bytes decodes cleanly.
            ByteBuffer buffer = stack.calloc(256);
            MetalNative.deviceName(handle, MemoryUtil.memAddress(buffer), buffer.capacity());
            name = MemoryUtil.memUTF8(MemoryUtil.memAddress(buffer));
        }
        gpuName = name;
        long maxBufferLength = MetalNative.deviceMaxBufferLength(handle);
        deviceInfo = new DeviceInfo(
                name,
                "Apple",
                "Metal (Pure Metal)",
                true,
                "Metal",
                1.0F,
                new DeviceLimits(16, 256, 16384, maxBufferLength, Integer.MAX_VALUE, 8, Integer.MAX_VALUE),
                new DeviceFeatures(true, true, true, true, true, true, true, true),
                Set.of(),
                new HintsAndWorkarounds(false, false, true, false),
                // Unified memory is integrated.
                DeviceType.INTEGRATED
        );
        commandEncoder = new MetalCommandEncoder(this);
        // The shifts by 20 convert bytes to MiB; for example 17179869184 >> 20 = 16384.
        LOGGER.info(
                "Pure Metal: running on {} (max buffer {} MB, working set {} MB)",
                name,
                maxBufferLength >> 20,
                MetalNative.deviceWorkingSet(handle) >> 20
        );
        // The device is published before configureMetal4 sets metal4Encoding, so for that short
        // span MetalInfo.backend() reports "Metal 3".
        current = this;
        configureMetal4();
        if (SubmissionProfile.ENABLED) {
            LOGGER.info("Pure Metal: GPU stage diagnostics {}",
                    MetalNative.profileEnable(handle) != 0 ? "enabled" : "unsupported");
        }
        if (TerrainProbeScope.ENABLED) {
            // A missing classpath resource is turned into an IOException, so it is logged as a
            // warning like a read failure and device creation carries on.
            try (var source = MetalDevice.class.getResourceAsStream(
                    "/assets/puremetal/shaders/terrain_probe.metal");
                 MemoryStack stack = MemoryStack.stackPush()) {
                if (source == null) {
                    throw new IOException("Missing terrain probe shader");
                }
                String text = new String(source.readAllBytes(), StandardCharsets.UTF_8);
                int enabled = MetalNative.probeEnable(handle, MemoryUtil.memAddress(stack.UTF8(text)));
                LOGGER.info("Pure Metal: no-cull terrain depth probe {}",
                        enabled != 0 ? "enabled" : "unsupported");
            } catch (IOException e) {
                LOGGER.warn("Pure Metal: terrain probe unavailable: {}",
                        Redact.error(e));
            }
        }
    }

    /**
     * Applies the Metal 4 options, requests Metal 4 shader compilation and
     * command encoding as configured, and logs which of them are in effect.
     */
    void configureMetal4() {
        boolean desired = Metal4Config.effective();
        if (Boolean.getBoolean("puremetal.m4PreciseBarriers")) {
            MetalNative.setOption(handle, 5, 1);
        }
        if (Boolean.getBoolean("puremetal.m4TrackedUploads")) {
            MetalNative.setOption(handle, 6, 1);
        }
        // -Dpuremetal.m4Pipelines=false turns the Metal 4 pipeline option off.
        if (!Boolean.parseBoolean(
                System.getProperty("puremetal.m4Pipelines", "true"))) {
            MetalNative.setOption(handle, 7, 0);
        }
        // 0 means the property is unset and the native option is left alone; any non-zero value,
        // negative included, is passed through.
        int tile = Integer.getInteger("puremetal.m4TileSize", 0);
        if (tile != 0) {
            MetalNative.setOption(handle, 8, tile);
        }
        // The skip count is sent only together with a positive logging interval; when unset, the
        // skip count defaults to 600.
        int logEvery = Integer.getInteger("puremetal.m4BarrierLog", 0);
        if (logEvery > 0) {
            MetalNative.setOption(handle, 9, logEvery);
            MetalNative.setOption(handle, 10,
                    Integer.getInteger("puremetal.m4BarrierLogSkip", 600));
        }
        boolean compilerActive;
        String compilerReason;
        boolean encoderActive;
        String encoderReason;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Both native calls write their reason into this one buffer, so compilerReason must be
            // decoded before metal4Encoding overwrites it.
            ByteBuffer reason = stack.calloc(256);
            compilerActive = MetalNative.metal4Enable(handle, desired ? 1 : 0, MemoryUtil.memAddress(reason), reason.capacity()) != 0;
            compilerReason = MemoryUtil.memUTF8(MemoryUtil.memAddress(reason));
            encoderActive = MetalNative.metal4Encoding(handle, MemoryUtil.memAddress(reason), reason.capacity()) != 0;
            encoderReason = MemoryUtil.memUTF8(MemoryUtil.memAddress(reason));
        }
        metal4Encoding = encoderActive;
        String origin = Metal4Config.override() != null ? "-Dpuremetal.metal4" : "Video Settings";
        // Report the encoder that was actually created, not the current desired setting.
        boolean encoderRequested = encoderActive
                || !encoderReason.isEmpty();
        String encoderState = encoderActive
                ? "Metal 4 (set by " + origin + ")"
                : encoderRequested
                        ? "Metal 3 (Metal 4 unavailable: " + encoderReason + ")"
                        : "Metal 3";
        // A mismatch means the setting no longer matches the encoder that exists. Example:
        // desired=false with encoderActive=true logs "Metal 4 (set by Video Settings) until the
        // game is restarted".
        if (desired != encoderRequested) {
            encoderState += " until the game is restarted";
        }
        LOGGER.info(
                "Pure Metal: shader compiler: {}; command encoding: {}",
                compilerActive
                        ? "Metal 4 (set by " + origin + ")"
                        : desired
                                ? "Metal 3 (Metal 4 unavailable: " + compilerReason + ")"
                                : "Metal 3 (Metal 4 is off; turn it on in Video Settings or with -Dpuremetal.metal4=true)",
                encoderState);
        // The properties are read again here, so this line shows their current values, not
        // necessarily those the constructor applied.
        LOGGER.info("Pure Metal: Metal 4 options {}",
                "fullBarriers=" + Boolean.getBoolean("puremetal.m4FullBarriers")
                        + " frameFence=" + Boolean.getBoolean("puremetal.m4FrameFence")
                        + " eventCompletion=" + Boolean.parseBoolean(
                        System.getProperty("puremetal.m4EventCompletion", "true"))
                        + " earlyUploads=" + Boolean.parseBoolean(
                        System.getProperty("puremetal.m4EarlyUploads", "true"))
                        + " preciseBarriers=" + Boolean.getBoolean("puremetal.m4PreciseBarriers")
                        + " trackedUploads=" + Boolean.getBoolean("puremetal.m4TrackedUploads")
                        + " pipelines=" + Boolean.parseBoolean(
                        System.getProperty("puremetal.m4Pipelines", "true"))
                        + " tileSize=" + Integer.getInteger("puremetal.m4TileSize", 0)
                        + " barrierLog=" + Integer.getInteger("puremetal.m4BarrierLog", 0)
                        + " barrierLogSkip=" + Integer.getInteger("puremetal.m4BarrierLogSkip", 600));
    }

    long handle() {
        return handle;
    }

    /**
     * Written once in the constructor; volatile so MetalInfo, which may be called from other
     * threads, sees the value.
     */
    private volatile String gpuName = "";
    // Whether Metal 4 command encoding is actually in effect.
    private volatile boolean metal4Encoding;

    String gpuName() {
        return gpuName;
    }

    boolean metal4Encoding() {
        return metal4Encoding;
    }

    boolean debugLabels() {
        return debugLabels;
    }

    /** Sets a debug label on a native object when debug labels are enabled; long labels are cut to 1000 chars. */
    void label(long object, @Nullable String label) {
        // A zero object handle, a null label or an empty label is skipped silently, as is any call
        // while labels are off.
        if (debugLabels && label != null && !label.isEmpty() && object != 0) {
            String text = label.length() > 1000 ? label.substring(0, 1000) : label;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                MetalNative.setLabel(object, MemoryUtil.memAddress(stack.UTF8Safe(text)));
            }
        }
    }

    long compileFunction(MetalShaderTranslator.Result msl, String label) {
        // Passing constantId -1 selects the plain libraryFunction path in compileFunctionUncached.
        return compileFunction(msl, label, -1, 0);
    }

    /** Returns a shared function for the translated shader; identical sources are compiled once (keyed by SHA-256). */
    long compileFunction(MetalShaderTranslator.Result msl, String label, int constantId, int constantValue) {
        // The dump runs before the cache lookup, so it happens on every call, cache hits included.
        if (Debug.DUMP_SHADERS) {
            Debug.dumpShader(label, msl.source());
        }
        String sourceHash;
        try {
            // The hash covers the full UTF-8 source, giving a 64-character hex key. Every Java
            // platform must provide SHA-256, so the catch below is not expected to run.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(msl.source().getBytes(StandardCharsets.UTF_8));
            sourceHash = HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        ShaderKey key = new ShaderKey(sourceHash, msl.entryPoint(), SAFE_MATH, constantId, constantValue);
        // The supplier compiles only when the cache needs a new handle; callers give the returned
        // handle back through releaseFunction.
        return functions.acquire(key, () -> compileFunctionUncached(msl, label, constantId, constantValue));
    }

    void releaseFunction(long function) {
        functions.release(function);
    }

    long acquireDepthState(int enabled, int compare, int write) {
        return depthStates.acquire(new DepthKey(enabled, compare, write),
                () -> MetalNative.depthStateCreate(handle, enabled, compare, write));
    }

    void releaseDepthState(long state) {
        depthStates.release(state);
    }

    private long compileFunctionUncached(MetalShaderTranslator.Result msl, String label,
                                         int constantId, int constantValue) {
        // memUTF8 allocates an off-heap, zero-terminated copy, which the outer finally frees even
        // when compilation throws.
        ByteBuffer source = MemoryUtil.memUTF8(msl.source());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Zeroed buffer that the native compiler fills with error text, read only when
            // libraryCreate returns 0.
            ByteBuffer error = stack.calloc(2048);
            long library = MetalNative.libraryCreate(handle, MemoryUtil.memAddress(source),
                    MemoryUtil.memAddress(error), error.capacity(), SAFE_MATH ? 1 : 0);
            if (library == 0) {
                throw new IllegalStateException("Metal rejected the translated shader " + label + ": "
                        + MemoryUtil.memUTF8(MemoryUtil.memAddress(error)));
            }
            try {
                long entryPoint = MemoryUtil.memAddress(stack.UTF8(msl.entryPoint()));
                // A non-negative constantId specializes the function with a boolean function constant.
                long function = constantId >= 0
                        ? MetalNative.libraryFunctionBool(library, entryPoint, constantId, constantValue)
                        : MetalNative.libraryFunction(library, entryPoint);
                if (function == 0) {
                    throw new IllegalStateException("Entry point " + msl.entryPoint() + " missing in " + label);
                }
                return function;
            } finally {
                // The library is released whether or not the lookup succeeded; only the function
                // handle leaves this method.
                MetalNative.release(library);
            }
        } finally {
            MemoryUtil.memFree(source);
        }
    }

    // A/B switch, registered with Bench.
    volatile boolean rgssEarlyOut = true;
    // A/B: direct presentation onto the drawable instead of the staging copy.
    // -Dpuremetal.directPresent=false turns it off.
    volatile boolean directPresent = !"false".equals(System.getProperty("puremetal.directPresent"));
    // Set once direct present is turned off for the rest of the session.
    volatile boolean directPresentDisabled;
    /**
     * These two fields are plain, not volatile or guarded by a lock, and are touched only by
     * directPresentFallback.
     */
    private long fallbackWindowStart;
    private int fallbackCount;

    // Five fallbacks within ten seconds disable direct present for the session.
    void directPresentFallback() {
        long now = System.nanoTime();
        if (now - fallbackWindowStart > 10_000_000_000L) {
            fallbackWindowStart = now;
            fallbackCount = 0;
        }
        fallbackCount++;
        Bench.directFallbacks++;
        if (fallbackCount >= 5) {
            disableDirectPresent("repeated write-while-presenting fallbacks");
        }
    }

    void disableDirectPresent(String reason) {
        // Only the first call flips the flag and logs; later calls change nothing.
        if (!directPresentDisabled) {
            directPresentDisabled = true;
            LOGGER.info(
                    "Pure Metal: direct present disabled for this session ({}), using the staging copy", reason);
        }
    }
    volatile long presentSurface;
    /**
     * If this holds a surface at shutdown, releaseNative closes it before the device is destroyed.
     */
    volatile MetalSurface liveSurface;

    /**
     * tag is the submission number current when the buffer was released; the buffer is free once
     * MetalNative.completed reaches it.
     */
    private record PooledBuffer(long handle, long tag) {}
    // Total bytes the buffer pool may retain.
    private static final long POOL_CAP_BYTES = 512L * 1024 * 1024;
    // Larger buffers are released immediately instead of pooled.
    private static final long POOL_MAX_BUFFER_BYTES = 64L * 1024 * 1024;
    // Released buffers keyed by padded size, guarded by synchronized(bufferPool).
    // Each is tagged with the submission it was released in and is reused only once that has completed.
    private final Map<Long, ArrayDeque<PooledBuffer>> bufferPool = new HashMap<>();
    /**
     * Sum of the padded sizes of all pooled entries, kept at or below POOL_CAP_BYTES and kept in
     * step with Debug.pooledBytes.
     */
    private long bufferPoolBytes;
    /**
     * Once set, recycleBuffer frees buffers instead of pooling them, and trimBufferPool does
     * nothing.
     */
    private boolean bufferPoolClosed;
    // The live device, or null when none is open.
    static volatile @Nullable MetalDevice current;

    @Override
    public GpuSurfaceBackend createSurface(long windowHandle, BooleanSupplier isIconified) {
        // isIconified is not used.
        return new MetalSurface(this, windowHandle);
    }

    @Override
    public MetalCommandEncoder createCommandEncoder() {
        // Every call returns the single encoder made in the constructor.
        return commandEncoder;
    }

    @Override
    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        return new MetalSampler(this, addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    private record SamplerKey(
            int addressU,
            int addressV,
            int minFilter,
            int magFilter,
            int mipFilter,
            int anisotropy,
            float maxLod
    ) {}

    long acquireSamplerState(int addressU, int addressV, int minFilter, int magFilter,
                             int mipFilter, int anisotropy, float maxLod) {
        // Clamping before the key is built makes, for example, requests for 0 and 1 share one
        // native sampler, and 32 and 16 share another.
        int safeAnisotropy = Math.clamp(anisotropy, 1, 16);
        SamplerKey key = new SamplerKey(addressU, addressV, minFilter, magFilter, mipFilter, safeAnisotropy, maxLod);
        return samplers.acquire(key, () -> MetalNative.samplerCreate(
                handle, addressU, addressV, minFilter, magFilter, mipFilter, safeAnisotropy, maxLod));
    }

    void releaseSamplerState(long sampler) {
        samplers.release(sampler);
    }

    @Override
    public GpuTexture createTexture(@Nullable String label, @GpuTexture.Usage int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        String debugLabel = label != null ? label : "";
        return new MetalTexture(this, usage, debugLabel, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        // The cast requires a texture created by this backend; any other GpuTexture throws
        // ClassCastException.
        return new MetalTextureView((MetalTexture) texture, baseMipLevel, mipLevels);
    }

    /**
     * Returns a zeroed buffer of exactly {@code paddedSize}: a pooled one whose last use
     * has completed on the GPU, otherwise a newly created one.
     */
    long acquireBuffer(long paddedSize) {
        long recycled = 0;
        synchronized (bufferPool) {
            ArrayDeque<PooledBuffer> entries = bufferPool.get(paddedSize);
            // Sizes must match exactly, so a 4096-byte request never reuses an 8192-byte buffer.
            // Only the head entry is tested; if its submission is not complete, a new buffer is
            // created without scanning further.
            if (entries != null && !entries.isEmpty() && entries.peekFirst().tag() <= MetalNative.completed(handle)) {
                recycled = entries.pollFirst().handle();
                if (entries.isEmpty()) {
                    bufferPool.remove(paddedSize);
                }
                // The map entry is dropped once its deque is empty, so emptied size keys do not
                // build up in the map.
                bufferPoolBytes -= paddedSize;
            }
        }
        if (recycled == 0) {
            Debug.poolMisses.incrementAndGet();
            // Native creation happens outside the lock, so other threads are not blocked while it
            // runs.
            return MetalNative.bufferCreate(handle, paddedSize);
        }
        Debug.poolHits.incrementAndGet();
        Debug.pooledBytes.addAndGet(-paddedSize);
        // A recycled buffer still holds its previous contents; zero the full padded size.
        MemoryUtil.memSet(MetalNative.bufferContents(recycled), 0, paddedSize);
        return recycled;
    }

    /** Returns a released buffer to the pool for reuse, or frees it if the pool is full/closed/oversized. */
    void recycleBuffer(long buffer, long paddedSize) {
        // Read before locking: the buffer may be in use by the submission being recorded now, so
        // it stays unavailable until completed() reaches this tag.
        long tag = MetalBuffer.recordingSubmit;
        synchronized (bufferPool) {
            // Example: with 500 MiB pooled, a 16 MiB buffer would reach 516 MiB, which is over the
            // 512 MiB cap, so it is released; a 100 MiB buffer is always released because it
            // exceeds 64 MiB.
            if (!bufferPoolClosed && paddedSize <= POOL_MAX_BUFFER_BYTES
                    && bufferPoolBytes + paddedSize <= POOL_CAP_BYTES) {
                bufferPool.computeIfAbsent(paddedSize, s -> new ArrayDeque<>())
                        .addLast(new PooledBuffer(buffer, tag));
                bufferPoolBytes += paddedSize;
                Debug.pooledBytes.addAndGet(paddedSize);
                return;
            }
        }
        // Reached when the pool is closed, the buffer is too large, or the cap would be exceeded;
        // the release happens outside the lock.
        MetalNative.release(buffer);
    }

    /**
     * Frees every pooled buffer whatever its tag. The closed flag is set under the same lock, so a
     * later recycleBuffer frees its buffer directly instead of adding it to the cleared map.
     */
    private void closeBufferPool() {
        ArrayDeque<PooledBuffer> drained = new ArrayDeque<>();
        synchronized (bufferPool) {
            bufferPoolClosed = true;
            for (ArrayDeque<PooledBuffer> queue : bufferPool.values()) {
                drained.addAll(queue);
            }
            bufferPool.clear();
            bufferPoolBytes = 0;
            Debug.pooledBytes.set(0);
        }
        for (PooledBuffer entry : drained) {
            MetalNative.release(entry.handle());
        }
    }

    /**
     * Frees every pooled buffer whose submission has completed and keeps only those the GPU may
     * still be using. Native releases are collected under the lock and performed after it is
     * dropped.
     */
    void trimBufferPool() {
        ArrayDeque<PooledBuffer> released = new ArrayDeque<>();
        synchronized (bufferPool) {
            if (bufferPoolClosed) {
                return;
            }
            long completed = MetalNative.completed(handle);
            Iterator<Map.Entry<Long, ArrayDeque<PooledBuffer>>> outer = bufferPool.entrySet().iterator();
            while (outer.hasNext()) {
                Map.Entry<Long, ArrayDeque<PooledBuffer>> entry = outer.next();
                for (Iterator<PooledBuffer> inner = entry.getValue().iterator(); inner.hasNext(); ) {
                    PooledBuffer value = inner.next();
                    if (value.tag() <= completed) {
                        inner.remove();
                        released.add(value);
                        bufferPoolBytes -= entry.getKey();
                        Debug.pooledBytes.addAndGet(-entry.getKey());
                    }
                }
                if (entry.getValue().isEmpty()) {
                    outer.remove();
                }
            }
        }
        for (PooledBuffer entry : released) {
            MetalNative.release(entry.handle());
        }
    }

    @Override
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, long size) {
        // The label supplier is called only when debug labels are on, and may be called a second
        // time below for the bench label.
        MetalBuffer buffer = new MetalBuffer(this, usage, size, debugLabels && label != null ? label.get() : null);
        if (Bench.SECONDS > 0 && label != null) {
            buffer.benchLabel = label.get();
        }
        buffer.enableShadow();
        return buffer;
    }

    @Override
    @SuppressWarnings("resource")
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, ByteBuffer data) {
        // memAddress includes the buffer's position, so exactly the remaining bytes are copied and
        // data's position is left unchanged.
        MetalBuffer buffer = new MetalBuffer(this, usage, data.remaining(), debugLabels && label != null ? label.get() : null);
        if (Bench.SECONDS > 0 && label != null) {
            buffer.benchLabel = label.get();
        }
        buffer.enableShadow();
        // The initial data is copied straight into the buffer's contents and its shadow.
        MemoryUtil.memCopy(MemoryUtil.memAddress(data), buffer.contents(), data.remaining());
        buffer.shadowWrite(0, MemoryUtil.memAddress(data), data.remaining());
        return buffer;
    }

    @Override
    public List<String> getLastDebugMessages() {
        // Always an empty immutable list.
        return List.of();
    }

    @Override
    public boolean isDebuggingEnabled() {
        return debugLabels;
    }

    @Override
    public BackendRenderPipeline.Pending compilePipeline(BackendRenderPipeline.CreateInfo createInfo) {
        // The check and the increment share one lock hold, so close() cannot start waiting between
        // them; a compile requested after close() has begun throws.
        synchronized (compilationLock) {
            if (shuttingDown) {
                throw new IllegalStateException("Metal device is closing");
            }
            activeCompilations++;
        }
        try {
            MetalPipeline pipeline = MetalPipeline.compile(this, createInfo);
            // Compilation runs immediately; the returned Pending only hands back the finished
            // pipeline.
            return () -> pipeline;
        } finally {
            synchronized (compilationLock) {
                activeCompilations--;
                // Wakes close() so it can check whether the count has reached zero; the finally
                // runs even when compilation throws.
                compilationLock.notifyAll();
            }
        }
    }

    @Override
    public GpuQueryPool createTimestampQueryPool(int size) {
        return new MetalQueryPool(size);
    }

    @Override
    public long getTimestampCalibrationOffset() {
        return 0;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void close() {
        // Interrupts during the wait are recorded and restored afterwards, so shutdown still waits
        // for every compile to finish.
        boolean interrupted = false;
        synchronized (compilationLock) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
            while (activeCompilations != 0) {
                try {
                    compilationLock.wait();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Cleared before teardown, so MetalInfo reports no live device from this point.
        current = null;
        try {
            commandEncoder.destroy();
        } catch (MetalCommandEncoder.NotDrainedException error) {
            // Returning here skips releaseNative, so pooled buffers, caches and the device itself
            // stay allocated.
            LOGGER.error("Pure Metal: GPU work did not drain at shutdown; the Metal device is left alive", error);
            return;
        } catch (RuntimeException error) {
            LOGGER.error("Pure Metal: a GPU completion callback failed at shutdown; releasing resources anyway", error);
        } catch (Error error) {
            LOGGER.error("Pure Metal: a GPU completion callback failed at shutdown; releasing resources anyway", error);
            // The native objects are still released before the Error is rethrown.
            releaseNative();
            throw error;
        }
        releaseNative();
    }

    /**
     * The cached objects, pooled buffers and surface are closed first and the device is destroyed
     * last, after everything created from it.
     */
    private void releaseNative() {
        // Each resource group is closed on its own, so one failure does not
        // keep the others or the device from being released.
        closeIsolated("samplers", samplers::close);
        closeIsolated("functions", functions::close);
        closeIsolated("depth states", depthStates::close);
        closeIsolated("buffer pool", this::closeBufferPool);
        MetalSurface surface = liveSurface;
        if (surface != null) {
            closeIsolated("surface", surface::close);
        }
        MetalNative.deviceDestroy(handle);
    }

    /**
     * Only RuntimeException is caught; an Error escapes and skips the remaining release steps.
     */
    private static void closeIsolated(String resource, Runnable closeAction) {
        try {
            closeAction.run();
        } catch (RuntimeException error) {
            LOGGER.warn("Pure Metal: could not close {} at shutdown", resource, error);
        }
    }
}
