// Stand-in for Minecraft's packed integer array (net.minecraft.util.BitStorage), for building and running Pure Metal here.
package net.minecraft.util;

/** {@code size} values of {@code bits} bits each, packed into longs; a value never spans two longs. */
public final class BitStorage {
    private final long[] data;
    private final int bits, size, perLong;
    private final long mask;

    public BitStorage(int bits, int size) { this(bits, size, null); }

    public BitStorage(int bits, int size, long[] raw) {
        this.bits = bits;
        this.size = size;
        this.perLong = bits == 0 ? 0 : 64 / bits;
        this.mask = (1L << bits) - 1L;
        int length = bits == 0 ? 0 : (size + perLong - 1) / perLong;
        if (raw != null && raw.length != length) {
            throw new IllegalArgumentException("Expected " + length + " longs for " + size + " values of " + bits + " bits, got " + raw.length);
        }
        this.data = raw != null ? raw : new long[length];
    }

    public int get(int index) {
        if (bits == 0) return 0;
        return (int) (data[index / perLong] >>> (index % perLong) * bits & mask);
    }

    public void set(int index, int value) {
        if (bits == 0) {
            if (value != 0) throw new IllegalArgumentException("Zero-bit storage holds only 0");
            return;
        }
        int shift = (index % perLong) * bits;
        int cell = index / perLong;
        // A value wider than bits is silently cut to its low bits, and an index past size but
        // inside the last long is accepted (bits 4, size 10: index 12); Minecraft's
        // SimpleBitStorage rejects both.
        data[cell] = data[cell] & ~(mask << shift) | (value & mask) << shift;
    }

    public int getAndSet(int index, int value) {
        int old = get(index);
        set(index, value);
        return old;
    }

    public int getSize() { return size; }

    public long[] getRaw() { return data; }

    public void unpack(int[] out) {
        for (int i = 0; i < size; i++) out[i] = get(i);
    }
}
