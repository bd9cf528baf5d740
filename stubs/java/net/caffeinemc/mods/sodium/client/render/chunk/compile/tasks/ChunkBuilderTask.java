// Stand-in for Sodium's chunk builder task (net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

/** Work for one section, run on a build worker; cancelled when the section changes again or goes away. */
public abstract class ChunkBuilderTask<OUTPUT> implements CancellationToken {
    protected final RenderSection render;
    protected final int submitTime;
    private volatile boolean cancelled;

    protected ChunkBuilderTask(RenderSection render, int submitTime) {
        this.render = render;
        this.submitTime = submitTime;
    }

    /** Returns null when cancelled part way. */
    public abstract OUTPUT execute(ChunkBuildContext context, CancellationToken cancellationToken);

    public void cancel() { cancelled = true; }

    @Override public boolean isCancelled() { return cancelled; }
}
