/*
 * Wraps one native Metal buffer for the RenderPearl buffer API. The device supplies the handle at
 * a size rounded up to a multiple of 16, and close gives it back through recycleBuffer. CPU access
 * goes through map, which checks usage bits and bounds. It also counts open mappings so that close
 * can refuse while any remain. Small uniform buffers may keep a zeroed CPU shadow copy:
 * shadowWrite keeps it in step, and mapped writes or GPU writes discard it. Submit ordinals
 * stamped by use let callers tell whether the commands being recorded already reference the
 * buffer.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuOutOfMemoryException;
import com.mojang.renderpearl.backend.common.BaseGpuBuffer;

import org.lwjgl.system.MemoryUtil;

final class MetalBuffer extends BaseGpuBuffer {
    private final MetalDevice device;
    private final long handle;
    /**
     * CPU-visible address of the native storage, read once at construction; map builds its byte
     * views from it.
     */
    private final long contents;
    private boolean closed;
    /**
     * Number of mapped views whose release runnable has not yet run; close refuses to proceed
     * while it is nonzero.
     */
    private int mappings;

    boolean gpuWritten;
    String benchLabel;

    /** Ordinal of the submit whose commands are currently being recorded. */
    static volatile long recordingSubmit;
    /** Submit ordinal the buffer was last referenced in; starts at -1 so a fresh buffer reads as unused. */
    private long usedInSubmit = -1;

    /** Mark the buffer as referenced by the commands being recorded. */
    MetalBuffer use() {
        usedInSubmit = recordingSubmit;
        return this;
    }

    /** Whether the commands being recorded don't reference the buffer. */
    boolean unusedThisSubmit() {
        return usedInSubmit != recordingSubmit;
    }

    /** Zeroed CPU-side copy of a small uniform buffer's contents; 0 when disabled. */
    private long shadow;
    private long shadowBytes;

    MetalBuffer(MetalDevice device, @GpuBuffer.Usage int usage, long size, String label) {
        super(usage, size);
        this.device = device;
        // Because + binds tighter than &, this is (size + 15) & ~15, rounding up to a multiple of
        // 16: a 100 byte request acquires 112 bytes, and close recycles the same rounded size.
        this.handle = device.acquireBuffer(size + 15 & ~15);
        if (handle == 0) {
            throw new GpuOutOfMemoryException("Could not allocate a " + size + " byte Metal buffer");
        }
        if (Debug.ENABLED) Debug.bufferBytes.addAndGet(size + 15 & ~15);
        this.contents = MetalNative.bufferContents(handle);
        device.label(handle, label);
    }

    long handle() {
        return handle;
    }

    long contents() {
        return contents;
    }

    /** Allocates the shadow (see {@link #shadow}) for uniform buffers of at most 64 KiB. */
    void enableShadow() {
        // Only usages with the 0x80 bit and a size from 1 to 65536 bytes get a shadow; an empty or
        // larger buffer leaves shadow at 0, so the shadow methods do nothing for it.
        if ((usage() & 0x80) != 0 && size() > 0 && size() <= 65536L) {
            // The shadow uses the same 16-byte rounding as the native allocation, so a 20 byte
            // buffer gets a 32 byte shadow.
            shadowBytes = size() + 15 & ~15;
            shadow = MemoryUtil.nmemCalloc(1, shadowBytes);
        }
    }

    long shadow() {
        return shadow;
    }

    long shadowBytes() {
        return shadowBytes;
    }

    /** Keeps the shadow in step with a direct CPU write. */
    void shadowWrite(long offset, long src, long length) {
        if (shadow != 0) {
            // The caller must keep offset + length within shadowBytes, because no bounds check is
            // made here.
            MemoryUtil.memCopy(src, shadow + offset, length);
        }
    }

    void dropShadow() {
        if (shadow != 0) {
            MemoryUtil.nmemFree(shadow);
            shadow = 0;
        }
    }

    /** Marks the buffer as GPU-written and drops the shadow, which no longer matches it. */
    void markGpuWritten() {
        gpuWritten = true;
        dropShadow();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            // Recycling storage while a view is open would leave that view's ByteBuffer pointing
            // at memory the device may hand to another buffer.
            if (mappings != 0) {
                throw new IllegalStateException("Attempt to close a mapped buffer");
            }
            closed = true;
            dropShadow();
            if (Debug.ENABLED) Debug.bufferBytes.addAndGet(-(size() + 15 & ~15));
            device.recycleBuffer(handle, size() + 15 & ~15);
        }
    }

    public GpuBufferSlice.MappedView map(long offset, long length, boolean read, boolean write) {
        if (closed) {
            throw new IllegalStateException("Buffer already closed");
        }
        if (!read && !write) {
            throw new IllegalArgumentException("At least read or write must be true");
        }
        if (read && (usage() & 1) == 0) {
            throw new IllegalStateException("Buffer is not readable");
        }
        if (write && (usage() & 2) == 0) {
            throw new IllegalStateException("Buffer is not writable");
        }
        // Comparing length against size - offset rather than summing offset + length avoids
        // overflow; for example, offset 10 and length 20 on a 16 byte buffer fail because 20 > 6.
        if (offset < 0 || length < 0 || offset > size() || length > size() - offset) {
            throw new IllegalArgumentException("Cannot map " + length + " bytes at offset " + offset + " of a " + size() + " byte buffer");
        }
        // memByteBuffer takes an int length, so only lengths up to Integer.MAX_VALUE reach the
        // cast below.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Mapping buffer slice larger than 2GB is not supported");
        }
        if (write) {
            // A mapped write bypasses the shadow, which would go stale.
            dropShadow();
        }
        mappings++;
        return new GpuBufferSlice.MappedView(
            slice(offset, length),
            MemoryUtil.memByteBuffer(contents + offset, (int) length),
            new Runnable() {
                private boolean done;

                @Override
                public void run() {
                    // The done flag makes release idempotent, so running it twice decrements
                    // mappings only once and the count cannot drop below zero.
                    if (!done) {
                        done = true;
                        mappings--;
                    }
                }
            }
        );
    }
}
