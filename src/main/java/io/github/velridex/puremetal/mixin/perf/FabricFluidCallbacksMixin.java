/*
 * A pseudo mixin on Fabric's fluid rendering implementation that declares no members of its own.
 */
package io.github.velridex.puremetal.mixin.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.client.rendering.fluid.FluidRenderingImpl", remap = false)
public abstract class FabricFluidCallbacksMixin {
}
