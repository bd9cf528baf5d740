package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.commands.GpuQueryPool;

/**
 * Timestamp queries are not supported: the encoder and the pass write none, so the pool only
 * records the size it was asked for.
 */
final class MetalQueryPool implements GpuQueryPool {
    private final int size;

    MetalQueryPool(int size) {
        this.size = size;
    }

    @Override
    public void close() {
    }
}
