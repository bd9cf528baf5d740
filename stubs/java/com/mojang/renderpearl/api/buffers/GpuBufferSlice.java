// Stand-in for Minecraft's buffer slice (com.mojang.renderpearl.api.buffers.GpuBufferSlice), for building and running Pure Metal here.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset > this.length || length > this.length - offset) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside " + this.length + " bytes");
        }
        return new GpuBufferSlice(buffer, this.offset + offset, length);
    }

    /** CPU view of a slice; closing it runs onClose (unmap). */
    public record MappedView(GpuBufferSlice slice, ByteBuffer data, Runnable onClose) implements AutoCloseable {
        @Override
        public void close() {
            onClose.run();
        }
    }
}
