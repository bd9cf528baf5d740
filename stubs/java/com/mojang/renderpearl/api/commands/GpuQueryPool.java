// Stand-in for Minecraft's timestamp query pool (com.mojang.renderpearl.api.commands.GpuQueryPool), for building and running Pure Metal here.
package com.mojang.renderpearl.api.commands;

public interface GpuQueryPool extends AutoCloseable {
    @Override
    void close();
}
