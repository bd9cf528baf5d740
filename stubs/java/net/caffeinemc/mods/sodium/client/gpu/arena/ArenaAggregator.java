// Stand-in for Sodium's GPU buffer aggregator (net.caffeinemc.mods.sodium.client.gpu.arena.ArenaAggregator), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gpu.arena;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

/**
 * Keeps GPU buffers that arenas gave back, for reuse. The free list is a fixed array of slots
 * (null = empty, anywhere); a buffer left unused for too many frames is closed.
 */
public class ArenaAggregator {
    private static final int MAX_IDLE_FRAMES = 600;

    private final GpuBuffer[] freeBuffers;
    private final long[] releasedFrame;
    private int freeBufferCount;
    private long frame;

    public ArenaAggregator(int slots) {
        this.freeBuffers = new GpuBuffer[slots];
        this.releasedFrame = new long[slots];
    }

    /** Keeps the buffer in a free slot, or closes it when every slot is taken. */
    public void releaseBufferForReuse(GpuBuffer buffer) {
        for (int i = 0; i < freeBuffers.length; i++) {
            if (freeBuffers[i] == null) {
                freeBuffers[i] = buffer;
                releasedFrame[i] = frame;
                freeBufferCount++;
                return;
            }
        }
        buffer.close();
    }

    /** The smallest free buffer holding at least size bytes, taken out of the free list; null when none fits. */
    public GpuBuffer takeBuffer(long size) {
        int best = -1;
        for (int i = 0; i < freeBuffers.length; i++)
            if (freeBuffers[i] != null && freeBuffers[i].size() >= size && (best < 0 || freeBuffers[i].size() < freeBuffers[best].size()))
                best = i;
        if (best < 0) return null;
        GpuBuffer buffer = freeBuffers[best];
        freeBuffers[best] = null;
        freeBufferCount--;
        return buffer;
    }

    /** Once a frame: closes buffers that stayed free too long. */
    public void update() {
        frame++;
        for (int i = 0; i < freeBuffers.length; i++) {
            if (freeBuffers[i] != null && frame - releasedFrame[i] > MAX_IDLE_FRAMES) {
                freeBuffers[i].close();
                freeBuffers[i] = null;
                freeBufferCount--;
            }
        }
    }

    /** The free list as the F3 screen shows it: buffer count and MiB held. */
    public String describe() {
        long bytes = 0;
        for (GpuBuffer buffer : freeBuffers) if (buffer != null) bytes += buffer.size();
        return freeBufferCount + " free buffers, " + (bytes >> 20) + " MiB";
    }

    /** Closes every free buffer. */
    public void delete() {
        for (int i = 0; i < freeBuffers.length; i++) {
            if (freeBuffers[i] != null) freeBuffers[i].close();
            freeBuffers[i] = null;
        }
        freeBufferCount = 0;
    }
}
