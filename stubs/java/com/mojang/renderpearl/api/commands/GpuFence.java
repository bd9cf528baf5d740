// Stand-in for Minecraft's GPU fence (com.mojang.renderpearl.api.commands.GpuFence), for building and running Pure Metal here.
package com.mojang.renderpearl.api.commands;

/** Signalled when the work submitted before it has completed. */
public interface GpuFence extends AutoCloseable {
    /** True once complete; waits at most timeoutNs. */
    boolean awaitCompletion(long timeoutNs);

    @Override
    void close();
}
