// Stand-in for Minecraft's profiler interface (net.minecraft.util.profiling.ProfilerFiller), for building and running Pure Metal here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();

    void popPush(String name);
}
