package io.github.velridex.puremetal.mixin.lod.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.velridex.puremetal.lod.CoarseMesher;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hides the up face of water under a merged 2×2 sheet. The plugin applies this only when the
 * first isFullBlockFluidVisible call in render is the Direction.UP one.
 */
@Mixin(value = DefaultFluidRenderer.class, remap = false)
public abstract class DefaultFluidRendererMixin {
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/DefaultFluidRenderer;isFullBlockFluidVisible(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)Z", ordinal = 0))
    private boolean puremetal$hideMergedTop(boolean visible, @Local(argsOnly = true, ordinal = 0) BlockPos pos) {
        CoarseMesher m = CoarseMesher.current();
        return visible && (m == null || !m.hidesWaterTop(pos));
    }
}
