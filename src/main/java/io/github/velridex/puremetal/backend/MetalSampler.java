package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.OptionalDouble;

/**
 * A shared native sampler state from the device cache. Codes passed to the native side: address
 * 0 repeat, 1 clamp to edge; filter 0 nearest, 1 linear. The mip filter follows the min filter,
 * and an absent maxLod leaves the level range unclamped.
 */
final class MetalSampler implements GpuSampler {
    private final MetalDevice device;
    private final long handle;
    private boolean closed;

    MetalSampler(MetalDevice device, AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        this.device = device;
        int min = filter(minFilter);
        this.handle = device.acquireSamplerState(address(addressModeU), address(addressModeV), min, filter(magFilter),
                min, maxAnisotropy, maxLod.isPresent() ? (float) maxLod.getAsDouble() : Float.MAX_VALUE);
    }

    private static int address(AddressMode mode) {
        return mode == AddressMode.CLAMP_TO_EDGE ? 1 : 0;
    }

    private static int filter(FilterMode mode) {
        return mode == FilterMode.LINEAR ? 1 : 0;
    }

    long handle() {
        if (closed) {
            throw new IllegalStateException("Sampler already closed");
        }
        return handle;
    }

    @Override
    public void close() {
        // The cache reference is given back once, however often close() is called.
        if (!closed) {
            closed = true;
            device.releaseSamplerState(handle);
        }
    }
}
