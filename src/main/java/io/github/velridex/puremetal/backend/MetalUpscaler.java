package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static bridge from the game to the native upscaler of the current Metal device.
 */
public final class MetalUpscaler {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pure Metal");
    // The device temporal support was answered for.
    private static MetalDevice temporalDevice;
    private static boolean temporalSupported;
    /**
     * Shared across all temporal calls, so only the first failure is logged for the life of the
     * process.
     */
    private static boolean temporalFailureLogged;

    private MetalUpscaler() {}

    /**
     * Whether a Pure Metal device is open.
     */
    public static boolean active() {
        return MetalDevice.current != null;
    }

    /**
     * Drops the native upscaler's persistent GPU resources.
     */
    public static void releaseResources() {
        MetalDevice device = MetalDevice.current;
        if (device != null) MetalNative.upscaleReset(device.handle());
    }

    /**
     * Trims the device's buffer pool, if a device is open.
     */
    public static void trimPoolIfActive() {
        MetalDevice device = MetalDevice.current;
        if (device != null) device.trimBufferPool();
    }

    /**
     * Takes one of the native temporal counters; {@code which} is relative to the first temporal stat.
     */
    public static long takeTemporalStat(int which) {
        MetalDevice device = MetalDevice.current;
        // Native temporal stats start at index 12; which = 0 reads index 12.
        return device == null ? 0 : MetalNative.takeStat(device.handle(), 12 + which);
    }

    /**
     * The native temporal upscaler's info text, or null when there is none.
     */
    public static String takeTemporalInfo() {
        MetalDevice device = MetalDevice.current;
        if (device == null) return null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Zero-filled, so the text read back is null-terminated even if the native side writes
            // nothing; at most 768 bytes are offered.
            ByteBuffer message = stack.calloc(768);
            return MetalNative.temporalInfo(device.handle(), MemoryUtil.memAddress(message), message.capacity()) == 1
                    ? MemoryUtil.memUTF8(MemoryUtil.memAddress(message)) : null;
        }
    }

    /**
     * Whether the device supports temporal upscaling; cached per device until a temporal call reports 0.
     */
    public static boolean temporalSupported() {
        MetalDevice device = MetalDevice.current;
        if (device == null) return false;
        if (temporalDevice != device) {
            temporalDevice = device;
            // Identity comparison: a new device object always triggers a fresh query, even if the
            // previous one was closed.
            temporalSupported = MetalNative.temporalSupported(device.handle());
        }
        return temporalSupported;
    }

    /**
     * Hands the depth, source and destination textures and the float parameters to the native temporal upscaler;
     * returns whether the native side reported success.
     */
    public static boolean temporalPrepare(GpuTextureView depth, GpuTextureView source, GpuTextureView destination, float[] floats) {
        MetalDevice device = MetalDevice.current;
        if (device == null) return false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The parameters live on the thread's stack only for this call; the native side
            // receives a raw pointer, not a copy the caller owns.
            FloatBuffer params = stack.mallocFloat(floats.length);
            params.put(floats).flip();
            int result = MetalNative.temporalPrepare(device.handle(), ((MetalTextureView) depth).handle(),
                    ((MetalTextureView) source).handle(), ((MetalTextureView) destination).handle(), MemoryUtil.memAddress(params));
            return temporalResult(result, "prepare the temporal upscale");
        }
    }

    /**
     * Temporally upscales {@code source} into {@code destination}; {@code reset} starts the accumulation over.
     */
    public static boolean temporalUpscale(GpuTextureView source, GpuTextureView handDepth, GpuTextureView destination,
                                          float jitterX, float jitterY, boolean reset) {
        MetalDevice device = MetalDevice.current;
        if (device == null) return false;
        ((MetalTextureView) destination).metalTexture().beforeWrite(true);
        int result = MetalNative.temporalUpscale(device.handle(), ((MetalTextureView) source).handle(),
                handDepth == null ? 0 : ((MetalTextureView) handDepth).handle(), ((MetalTextureView) destination).handle(),
                jitterX, jitterY, reset ? 1 : 0);
        return temporalResult(result, "temporally upscale the world");
    }

    private static boolean temporalResult(int result, String action) {
        // Negative means failure: false is returned so the caller can fall back for that frame,
        // and only the first failure is logged.
        if (result < 0) {
            if (!temporalFailureLogged) {
                temporalFailureLogged = true;
                LOGGER.warn("Pure Metal could not {} (see the native log); "
                        + "using Bilinear for the frames it fails", action);
            }
            return false;
        }
        // 0: forget the cached support answer so it is asked again.
        if (result == 0) temporalDevice = null;
        // Only 1 counts as success; 0 also returns false.
        return result == 1;
    }

    /**
     * Scales {@code source} onto {@code destination}; returns whether the native upscaler reported 1.
     * A failed scale is thrown with the native error.
     */
    public static boolean upscale(GpuTextureView source, GpuTextureView destination, boolean metalFx, float sharpness) {
        MetalDevice device = MetalDevice.current;
        if (device == null) return false;
        // The native pass writes the destination directly; prepare it for that write first.
        ((MetalTextureView) destination).metalTexture().beforeWrite(true);
        int result = MetalNative.upscale(device.handle(), ((MetalTextureView) source).handle(), ((MetalTextureView) destination).handle(),
                metalFx ? 1 : 0, sharpness);
        if (result < 0) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Zero-filled, so the error text ends in a null even if the native side writes
                // nothing.
                ByteBuffer message = stack.calloc(512);
                MetalNative.deviceLastError(device.handle(), MemoryUtil.memAddress(message), message.capacity());
                throw new IllegalStateException("Pure Metal could not upscale the world: " + MemoryUtil.memUTF8(MemoryUtil.memAddress(message)));
            }
        }
        return result == 1;
    }
}
