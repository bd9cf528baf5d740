// Stand-in for Sodium's native buffer (net.caffeinemc.mods.sodium.client.util.NativeBuffer), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Off-heap bytes in native order. */
public final class NativeBuffer {
    private final ByteBuffer buffer;

    public NativeBuffer(int size) {
        this.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public ByteBuffer getDirectBuffer() { return buffer; }

    public int getLength() { return buffer.capacity(); }
}
