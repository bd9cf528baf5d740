// Stand-in for Minecraft's per-thread profiler access (net.minecraft.util.profiling.Profiler), for building and running Pure Metal here.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Each thread's profiler: a stack of section names, with the nanoseconds spent in each path. */
public final class Profiler implements ProfilerFiller {
    private static final ThreadLocal<Profiler> LOCAL = ThreadLocal.withInitial(Profiler::new);

    private final ArrayDeque<String> paths = new ArrayDeque<>();
    private final ArrayDeque<Long> starts = new ArrayDeque<>();
    private final Map<String, Long> times = new HashMap<>();

    private Profiler() {}

    public static ProfilerFiller get() { return LOCAL.get(); }

    @Override public void push(String name) {
        paths.push(paths.isEmpty() ? name : paths.peek() + "." + name);
        starts.push(System.nanoTime());
    }

    @Override public void pop() {
        if (paths.isEmpty()) throw new IllegalStateException("pop without push");
        times.merge(paths.pop(), System.nanoTime() - starts.pop(), Long::sum);
    }

    @Override public void popPush(String name) {
        pop();
        push(name);
    }

    /** Nanoseconds spent so far in each dotted section path. */
    public Map<String, Long> times() { return Map.copyOf(times); }
}
