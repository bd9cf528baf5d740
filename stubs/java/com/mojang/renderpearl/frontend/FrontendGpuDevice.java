// Stand-in for Minecraft's GPU device front end (com.mojang.renderpearl.frontend.FrontendGpuDevice), for building and running Pure Metal here.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** The game's GpuDevice over a backend: resources come straight from the backend, pipelines via PipelineBuilder. */
public class FrontendGpuDevice implements GpuDevice {
    private final GpuDeviceBackend backend;
    private final PipelineBuilder pipelineBuilder;
    private @Nullable FrontendCommandEncoder encoder;

    public FrontendGpuDevice(GpuDeviceBackend backend) {
        this.backend = backend;
        this.pipelineBuilder = new PipelineBuilder(backend);
    }

    public GpuDeviceBackend getBackend() {
        return backend;
    }

    /** The compiled form of pipeline, or null if it was never compiled. */
    public @Nullable CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return pipelineBuilder.find(pipeline);
    }

    @Override
    public synchronized CommandEncoder createCommandEncoder() {
        CommandEncoderBackend backendEncoder = backend.createCommandEncoder();
        if (encoder == null || encoder.backend() != backendEncoder) {
            encoder = new FrontendCommandEncoder(this, backendEncoder);
        }
        return encoder;
    }

    @Override
    public GpuSurface createSurface(long windowHandle, BooleanSupplier isIconified) {
        return new FrontendSurface(backend.createSurface(windowHandle, isIconified), backend);
    }

    @Override
    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                                    int maxAnisotropy, OptionalDouble maxLod) {
        return backend.createSampler(addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    @Override
    public GpuTexture createTexture(@Nullable String label, @GpuTexture.Usage int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return backend.createTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return backend.createTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return backend.createTextureView(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, long size) {
        return backend.createBuffer(label, usage, size);
    }

    @Override
    public GpuBuffer createBuffer(@Nullable Supplier<String> label, @GpuBuffer.Usage int usage, ByteBuffer data) {
        return backend.createBuffer(label, usage, data);
    }

    @Override
    public CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource shaderSource) {
        return pipelineBuilder.compilePipeline(pipeline, shaderSource);
    }

    @Override
    public void clearPipelineCache() {
        pipelineBuilder.close();
    }

    @Override
    public GpuQueryPool createTimestampQueryPool(int size) {
        return backend.createTimestampQueryPool(size);
    }

    @Override
    public long getTimestampCalibrationOffset() {
        return backend.getTimestampCalibrationOffset();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return backend.getDeviceInfo();
    }

    @Override
    public List<String> getLastDebugMessages() {
        return backend.getLastDebugMessages();
    }

    @Override
    public boolean isDebuggingEnabled() {
        return backend.isDebuggingEnabled();
    }

    @Override
    public void close() {
        pipelineBuilder.close();
        backend.close();
    }
}
