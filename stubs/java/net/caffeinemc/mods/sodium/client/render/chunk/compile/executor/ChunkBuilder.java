// Stand-in for Sodium's chunk builder (net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

/** Runs build tasks on worker threads, each with its own build context; with 0 threads, on the caller's thread. */
public class ChunkBuilder {
    private final ExecutorService executor;
    private final ThreadLocal<ChunkBuildContext> contexts;

    public ChunkBuilder(int threads, Supplier<ChunkBuildContext> contextFactory) {
        this.contexts = ThreadLocal.withInitial(contextFactory);
        this.executor = threads > 0 ? Executors.newFixedThreadPool(threads, Thread.ofPlatform().daemon().name("Chunk Render Task Executor #", 0).factory()) : null;
    }

    public <T> CompletableFuture<T> schedule(ChunkBuilderTask<T> task) {
        if (executor != null)
            return CompletableFuture.supplyAsync(() -> task.execute(contexts.get(), task), executor);
        try {
            return CompletableFuture.completedFuture(task.execute(contexts.get(), task));
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    public void shutdown() {
        if (executor != null) executor.shutdownNow();
    }
}
