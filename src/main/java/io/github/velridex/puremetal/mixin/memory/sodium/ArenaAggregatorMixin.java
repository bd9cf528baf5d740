/*
 * Limits how much GPU memory Sodium's arena aggregator keeps in free, reusable buffers while
 * MetalUpscaler reports active. After each buffer release, and at the end of each update, it scans
 * freeBuffers and stamps a time on any slot whose buffer changed. It then closes buffers idle for
 * ten seconds or larger than 64 MiB. If the rest still total more than 64 MiB, it closes the
 * largest one at a time. Two parallel arrays, indexed like freeBuffers, record the buffer last
 * seen in each slot and when it arrived.
 */
package io.github.velridex.puremetal.mixin.memory.sodium;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import io.github.velridex.puremetal.backend.MetalUpscaler;

import net.caffeinemc.mods.sodium.client.gpu.arena.ArenaAggregator;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ArenaAggregator.class, remap = false)
public abstract class ArenaAggregatorMixin {
    /**
     * 64L << 20 is 64 MiB, used both as the total budget and as the size above which a single
     * buffer is never kept.
     */
    @Unique private static final long PUREMETAL_CACHE_BYTES = 64L << 20;
    @Unique private static final long PUREMETAL_IDLE_NS = 10_000_000_000L;

    @Shadow @Final private GpuBuffer[] freeBuffers;
    @Shadow private int freeBufferCount;

    @Unique private GpuBuffer[] puremetal$seenBuffers = new GpuBuffer[0];
    @Unique private long[] puremetal$retiredAt = new long[0];

    @Inject(method = "releaseBufferForReuse", at = @At("RETURN"), require = 1)
    private void puremetal$limitRetiredBuffers(GpuBuffer buffer, CallbackInfo ci) {
        puremetal$trimRetiredBuffers(buffer);
    }

    @Inject(method = "update", at = @At("TAIL"), require = 1)
    private void puremetal$expireRetiredBuffers(CallbackInfo ci) {
        puremetal$trimRetiredBuffers(null);
    }

    // Closes free buffers that idled too long or are oversized, then evicts the largest until the cache fits its budget.
    @Unique
    private void puremetal$trimRetiredBuffers(@Nullable GpuBuffer newlyRetired) {
        if (!MetalUpscaler.active()) return;

        // When the sizes differ, both arrays are rebuilt empty, so every current buffer is treated
        // as new and restamped with the current time.
        if (puremetal$seenBuffers.length != freeBuffers.length) {
            puremetal$seenBuffers = new GpuBuffer[freeBuffers.length];
            puremetal$retiredAt = new long[freeBuffers.length];
        }

        var now = System.nanoTime();
        var cachedBytes = 0L;
        for (var i = 0; i < freeBuffers.length; i++) {
            var buffer = freeBuffers[i];
            if (buffer == null) {
                puremetal$seenBuffers[i] = null;
                puremetal$retiredAt[i] = 0L;
                continue;
            }
            // A slot counts as newly retired if it holds a different buffer than before, or if it
            // holds the buffer just released, which may land back in its old slot.
            if (buffer == newlyRetired || buffer != puremetal$seenBuffers[i]) {
                puremetal$seenBuffers[i] = buffer;
                puremetal$retiredAt[i] = now;
            }
            if (now - puremetal$retiredAt[i] >= PUREMETAL_IDLE_NS || buffer.size() > PUREMETAL_CACHE_BYTES) puremetal$evictRetiredBuffer(i);
            else cachedBytes += buffer.size();
        }

        // Example: kept buffers of 40, 30 and 10 MiB sum to 80 MiB, so the 40 MiB buffer is closed
        // and 40 MiB remains.
        while (cachedBytes > PUREMETAL_CACHE_BYTES) {
            var largest = -1;
            for (var i = 0; i < freeBuffers.length; i++) {
                if (freeBuffers[i] != null && (largest < 0 || freeBuffers[i].size() > freeBuffers[largest].size())) largest = i;
            }
            if (largest < 0) return;
            cachedBytes -= freeBuffers[largest].size();
            puremetal$evictRetiredBuffer(largest);
        }
    }

    @Unique
    private void puremetal$evictRetiredBuffer(int slot) {
        var buffer = freeBuffers[slot];
        freeBuffers[slot] = null;
        // Keeps the aggregator's own free count in step with the slot just emptied.
        freeBufferCount--;
        puremetal$seenBuffers[slot] = null;
        puremetal$retiredAt[slot] = 0L;
        buffer.close();
    }
}
