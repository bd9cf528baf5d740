// Stand-in for Minecraft's GPU device (com.mojang.renderpearl.api.device.GpuDevice), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** The device the game renders with. */
public interface GpuDevice extends AutoCloseable {
    CommandEncoder createCommandEncoder();

    GpuSurface createSurface(long windowHandle, BooleanSupplier isIconified);

    GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                             int maxAnisotropy, OptionalDouble maxLod);

    GpuTexture createTexture(@Nullable String label, @GpuTexture.Usage int usage, GpuFormat format, int width, int height,
                             int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

    GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, long size);

    GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, ByteBuffer data);

    /** Compiles once per pipeline (cached); the result is invalid if compilation failed. */
    CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource shaderSource);

    /** Closes every compiled pipeline, e.g. when shaders are reloaded. */
    void clearPipelineCache();

    GpuQueryPool createTimestampQueryPool(int size);

    long getTimestampCalibrationOffset();

    DeviceInfo getDeviceInfo();

    List<String> getLastDebugMessages();

    boolean isDebuggingEnabled();

    @Override
    void close();
}
