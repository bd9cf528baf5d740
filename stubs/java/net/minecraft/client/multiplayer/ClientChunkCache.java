// Stand-in for Minecraft's client chunk store (net.minecraft.client.multiplayer.ClientChunkCache), for building and running Pure Metal here.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Which chunk columns the client holds. */
public class ClientChunkCache {
    private final LongSet loaded = new LongOpenHashSet();

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public void load(int x, int z) {
        loaded.add(key(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return loaded.contains(key(x, z));
    }
}
