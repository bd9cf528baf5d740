// Stand-in for Sodium's cancellation token (net.caffeinemc.mods.sodium.client.util.task.CancellationToken), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.util.task;

public interface CancellationToken {
    boolean isCancelled();
}
