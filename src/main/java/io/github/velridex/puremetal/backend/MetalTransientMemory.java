/*
 * Hands out short-lived memory from two rotating pools of one-megabyte blocks: plain native memory
 * for CPU requests and Metal buffers for GPU requests. Each request goes to its pool's allocator
 * and comes back as a ByteBuffer at block address plus offset, a buffer slice, or a slice paired
 * with a view over the buffer's contents pointer. Staging requests take the same path as GPU ones.
 * endSubmit must end each submission so both pools rotate, and destroy closes both pools.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.backend.util.TransientBlockAllocator;
import com.mojang.renderpearl.backend.util.TransientBlockAllocator.Allocator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.lwjgl.system.MemoryUtil;

/**
 * {@link TransientMemory} over {@link MetalBuffer}s: sub-allocations carved from larger, fixed-size blocks.
 * Written through the {@link MetalBuffer#contents()} pointer; closing a mapped view does nothing, so no flush is needed.
 * GPU blocks may still be read by submitted work, so they are reused only once that submission is done.
 */
final class MetalTransientMemory implements TransientMemory {
    private static final long BLOCK_SIZE = 1024 * 1024L;
    private static final long MAX_CPU_ALIGNMENT = 16;
    /**
     * This is 2^62, the largest positive power of two a long holds, so GPU requests get no
     * practical alignment cap, unlike the 16-byte CPU cap.
     */
    private static final long MAX_GPU_ALIGNMENT = Long.highestOneBit(Long.MAX_VALUE);
    /**
     * 1023 sets the ten low bits, so every block is made with all usage flags those bits cover;
     * this is why the usage arguments below are not passed to the allocator.
     */
    private static final @GpuBuffer.Usage int ALL_USAGE = 1023;

    private final MetalCommandEncoder encoder;
    private final TransientBlockAllocator<Allocator.CpuBlock> cpu;
    private final TransientBlockAllocator<Block> gpu;

    MetalTransientMemory(MetalDevice device, MetalCommandEncoder encoder) {
        this.encoder = encoder;
        this.cpu = new TransientBlockAllocator<>(BLOCK_SIZE, MAX_CPU_ALIGNMENT, Allocator.CpuBlock.memalloc());
        // Each new GPU block is one MetalBuffer of the requested byte count, and freeing a block
        // closes that buffer.
        this.gpu = new TransientBlockAllocator<>(BLOCK_SIZE, MAX_GPU_ALIGNMENT, Allocator.create(
                bytes -> new Block(new MetalBuffer(device, ALL_USAGE, bytes, "Pure Metal transient")),
                block -> block.buffer().close()));
    }

    /**
     * Rotates the current blocks out: CPU blocks are released at once, GPU blocks once the submission using them is done.
     */
    void endSubmit() {
        // rotate hands back the release step as a Runnable; the CPU one runs here at once, while
        // the GPU one is queued on the encoder.
        this.cpu.rotate().run();
        this.encoder.runWhenSubmitDone(this.gpu.rotate());
    }

    /**
     * Frees every block when the device closes.
     */
    void destroy() {
        this.cpu.close();
        this.gpu.close();
    }

    /**
     * Used only by allocateGpu, which needs no CPU view of the memory.
     */
    private GpuBufferSlice slice(TransientBlockAllocator.Allocation<Block> allocation) {
        return allocation.block().buffer().slice(allocation.offset(), allocation.size());
    }

    @Override
    public ByteBuffer allocateCpu(long size, long alignment, long minimumAllocation, long elementSize) {
        TransientBlockAllocator.Allocation<Allocator.CpuBlock> allocation = this.cpu.allocate(
                size, alignment, minimumAllocation, elementSize);
        // The buffer points into the pooled block rather than holding a copy, so it must not be
        // used once endSubmit has released the block.
        return MemoryUtil.memByteBuffer(allocation.block().address() + allocation.offset(), (int) allocation.size());
    }

    @Override
    public GpuBufferSlice.MappedView allocateStaging(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize) {
        // Every block's contents pointer is CPU-writable, so staging needs no memory of its own.
        return this.allocateGpuMapped(size, alignment, usage, minimumAllocation, elementSize);
    }

    @Override
    public GpuBufferSlice allocateGpu(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize) {
        return this.slice(this.gpu.allocate(size, alignment, minimumAllocation, elementSize));
    }

    @Override
    public GpuBufferSlice.MappedView allocateGpuMapped(long size, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize) {
        TransientBlockAllocator.Allocation<Block> allocation = this.gpu.allocate(size, alignment, minimumAllocation, elementSize);
        MetalBuffer buffer = allocation.block().buffer();
        ByteBuffer data = MemoryUtil.memByteBuffer(buffer.contents() + allocation.offset(), (int) allocation.size());
        // Slice and data cover the same offset and size, so bytes written through data are what
        // the GPU reads from the slice.
        return new GpuBufferSlice.MappedView(buffer.slice(allocation.offset(), allocation.size()), data, () -> {});
    }

    @Override
    public GpuBufferSlice uploadStaging(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize) {
        return this.uploadGpu(sources, alignment, usage, minimumAllocation, elementSize);
    }

    @Override
    public GpuBufferSlice uploadGpu(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage, long minimumAllocation, long elementSize) {
        // Total size rounds after each source, so every source starts on an alignment boundary;
        // sources of 3 and 5 bytes at alignment 4 give 4 + 8 = 12.
        long size = 0;
        for (ByteBuffer source : sources) {
            size = Mth.roundToward(size + source.remaining(), alignment);
        }
        // With no sources the size stays 0 and the copy loop does nothing.
        try (GpuBufferSlice.MappedView mapped = this.allocateGpuMapped(size, alignment, usage, minimumAllocation, elementSize)) {
            long destination = MemoryUtil.memAddress(mapped.data());
            long length = mapped.slice().length();
            long position = 0;
            for (ByteBuffer source : sources) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(source), destination + position,
                        Math.min(length - position, source.remaining()));
                position = Mth.roundToward(position + source.remaining(), alignment);
                // After the second source position is 12, equal to length, so the loop stops
                // before any zero- or negative-length copy.
                if (position >= length) {
                    break;
                }
            }
            // The slice is still valid after the try closes the view, because closing it does
            // nothing.
            return mapped.slice();
        }
    }

    @Override
    public List<GpuBufferSlice> multiUploadStaging(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage) {
        return this.multiUploadGpu(sources, alignment, usage);
    }

    @Override
    public List<GpuBufferSlice> multiUploadGpu(List<ByteBuffer> sources, long alignment, @GpuBuffer.Usage int usage) {
        List<GpuBufferSlice> slices = new ArrayList<>(sources.size());
        for (ByteBuffer source : sources) {
            // Each source gets its own allocation, so the returned slices are separate and in
            // source order.
            try (GpuBufferSlice.MappedView mapped = this.allocateGpuMapped(source.remaining(), alignment, usage)) {
                // This copies source.remaining() bytes and moves neither buffer's position.
                MemoryUtil.memCopy(source, mapped.data());
                slices.add(mapped.slice());
            }
        }
        return slices;
    }

    /**
     * A transient block: one {@link MetalBuffer}, never suboptimal.
     */
    record Block(MetalBuffer buffer) implements Allocator.Block {
        @Override
        public boolean suboptimal() {
            return false;
        }
    }
}
