// Stand-in for Minecraft's buffer base class (com.mojang.renderpearl.backend.common.BaseGpuBuffer), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.common;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Keeps usage and size and makes bounds-checked slices; backends add storage, map and close. */
public abstract class BaseGpuBuffer implements GpuBuffer {
    private final @GpuBuffer.Usage int usage;
    private final long size;

    protected BaseGpuBuffer(@GpuBuffer.Usage int usage, long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative buffer size " + size);
        }
        this.usage = usage;
        this.size = size;
    }

    @Override
    public @GpuBuffer.Usage int usage() {
        return usage;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset > size || length > size - offset) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside a " + size + " byte buffer");
        }
        return new GpuBufferSlice(this, offset, length);
    }
}
