// Stand-in for Minecraft's GPU buffer (com.mojang.renderpearl.api.buffers.GpuBuffer), for building and running Pure Metal here.
package com.mojang.renderpearl.api.buffers;

public interface GpuBuffer extends AutoCloseable {
    int USAGE_MAP_READ = 1;
    int USAGE_MAP_WRITE = 2;
    int USAGE_HINT_CLIENT_STORAGE = 4;
    int USAGE_COPY_DST = 8;
    int USAGE_COPY_SRC = 16;
    int USAGE_VERTEX = 32;
    int USAGE_INDEX = 64;
    int USAGE_UNIFORM = 128;
    int USAGE_UNIFORM_TEXEL_BUFFER = 256;
    int USAGE_INDIRECT = 512;

    /** Marks an int holding USAGE_* bits. */
    @interface Usage {}

    @Usage int usage();

    long size();

    boolean isClosed();

    GpuBufferSlice slice(long offset, long length);

    default GpuBufferSlice slice() {
        return slice(0, size());
    }

    GpuBufferSlice.MappedView map(long offset, long length, boolean read, boolean write);

    @Override
    void close();
}
