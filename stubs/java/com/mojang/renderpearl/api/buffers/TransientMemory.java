// Stand-in for Minecraft's per-submit scratch memory (com.mojang.renderpearl.api.buffers.TransientMemory), for building and running Pure Metal here.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Memory valid until the next submit. minimumAllocation/elementSize allow a shorter allocation (at least
 * minimumAllocation bytes, a multiple of elementSize) from the tail of a block; the result's size says how much.
 */
public interface TransientMemory {
    ByteBuffer allocateCpu(long size, long alignment, long minimumAllocation, long elementSize);

    GpuBufferSlice.MappedView allocateStaging(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize);

    GpuBufferSlice allocateGpu(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize);

    GpuBufferSlice.MappedView allocateGpuMapped(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize);

    GpuBufferSlice uploadStaging(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize);

    GpuBufferSlice uploadGpu(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize);

    List<GpuBufferSlice> multiUploadStaging(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage);

    List<GpuBufferSlice> multiUploadGpu(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage);

    /** At least size bytes, never shortened. */
    default GpuBufferSlice.MappedView allocateGpuMapped(long size, long alignment, @GpuBuffer.Usage int usage) {
        return allocateGpuMapped(size, alignment, usage, size, 1);
    }

    /** Copies all of source's remaining bytes to an aligned slice. */
    default GpuBufferSlice uploadStaging(ByteBuffer source, long alignment, @GpuBuffer.Usage int usage) {
        return uploadStaging(List.of(source), alignment, usage, source.remaining(), 1);
    }
}
