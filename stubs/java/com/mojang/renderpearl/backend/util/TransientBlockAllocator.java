// Stand-in for Minecraft's block sub-allocator (com.mojang.renderpearl.backend.util.TransientBlockAllocator), for building and running Pure Metal here.
package com.mojang.renderpearl.backend.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import org.lwjgl.system.MemoryUtil;

/**
 * Carves allocations out of blocks of blockSize bytes (bigger requests get a block of their own). rotate()
 * retires the blocks used so far; running its Runnable (once their users are done) makes them reusable.
 */
public final class TransientBlockAllocator<B extends TransientBlockAllocator.Allocator.Block> {
    private record Held<B>(B block, long size) {}

    private final long blockSize;
    private final long maxAlignment;
    private final Allocator<B> allocator;
    private final ArrayDeque<Held<B>> free = new ArrayDeque<>();
    private List<Held<B>> used = new ArrayList<>();
    private Held<B> current;
    private long offset;
    private boolean closed;

    public TransientBlockAllocator(long blockSize, long maxAlignment, Allocator<B> allocator) {
        this.blockSize = blockSize;
        this.maxAlignment = maxAlignment;
        this.allocator = allocator;
    }

    /**
     * size bytes at an offset aligned to alignment. If the current block lacks room for size but has at least
     * minimumAllocation bytes, the rest of it is returned, cut to a multiple of elementSize.
     */
    public synchronized Allocation<B> allocate(long size, long alignment, long minimumAllocation, long elementSize) {
        if (closed) {
            throw new IllegalStateException("Allocator closed");
        }
        if (size < 0 || alignment < 1 || Long.bitCount(alignment) != 1 || alignment > maxAlignment || elementSize < 1) {
            throw new IllegalArgumentException("Bad allocation: " + size + " bytes aligned to " + alignment);
        }
        if (current != null) {
            long start = (offset + alignment - 1) & -alignment;
            long room = current.size() - start;
            long take = room >= size ? size : room / elementSize * elementSize;
            if (start <= current.size() && take >= Math.min(size, Math.max(minimumAllocation, 1))) {
                offset = start + take;
                return new Allocation<>(current.block(), start, take);
            }
        }
        current = takeBlock(Math.max(size, blockSize));
        used.add(current);
        offset = size;
        return new Allocation<>(current.block(), 0, size);
    }

    private Held<B> takeBlock(long size) {
        if (size == blockSize) {
            synchronized (free) {
                Held<B> reused = free.pollFirst();
                if (reused != null) {
                    return reused;
                }
            }
        }
        return new Held<>(allocator.createBlock(size), size);
    }

    /** Retires the blocks used since the last rotate; the Runnable releases them for reuse. */
    public synchronized Runnable rotate() {
        List<Held<B>> retired = used;
        used = new ArrayList<>();
        current = null;
        offset = 0;
        return () -> {
            for (Held<B> held : retired) {
                recycle(held);
            }
        };
    }

    private void recycle(Held<B> held) {
        synchronized (free) {
            if (!closed && held.size() == blockSize && !held.block().suboptimal()) {
                free.addLast(held);
                return;
            }
        }
        allocator.freeBlock(held.block());
    }

    public synchronized void close() {
        synchronized (free) {
            closed = true;
            for (Held<B> held : free) {
                allocator.freeBlock(held.block());
            }
            free.clear();
        }
        for (Held<B> held : used) {
            allocator.freeBlock(held.block());
        }
        used.clear();
        current = null;
    }

    public record Allocation<B>(B block, long offset, long size) {}

    /** Makes and frees blocks. */
    public interface Allocator<B> {
        B createBlock(long size);

        void freeBlock(B block);

        static <B> Allocator<B> create(LongFunction<B> createBlock, Consumer<B> freeBlock) {
            return new Allocator<>() {
                @Override
                public B createBlock(long size) {
                    return createBlock.apply(size);
                }

                @Override
                public void freeBlock(B block) {
                    freeBlock.accept(block);
                }
            };
        }

        interface Block {
            /** A suboptimal block is freed instead of reused. */
            boolean suboptimal();
        }

        /** A block of plain native memory. */
        record CpuBlock(long address, long size) implements Block {
            private static final long ALIGNMENT = 64;

            public static Allocator<CpuBlock> memalloc() {
                return Allocator.create(size -> new CpuBlock(MemoryUtil.nmemAlignedAllocChecked(ALIGNMENT, size), size),
                        block -> MemoryUtil.nmemAlignedFree(block.address()));
            }

            @Override
            public boolean suboptimal() {
                return false;
            }
        }
    }
}
