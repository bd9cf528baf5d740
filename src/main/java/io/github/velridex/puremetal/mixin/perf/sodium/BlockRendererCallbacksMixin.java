/*
 * A mixin on Sodium's BlockRenderer that declares no members of its own.
 */
package io.github.velridex.puremetal.mixin.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = BlockRenderer.class, remap = false)
public abstract class BlockRendererCallbacksMixin {
}
