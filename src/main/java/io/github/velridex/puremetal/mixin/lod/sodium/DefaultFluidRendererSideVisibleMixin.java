package io.github.velridex.puremetal.mixin.lod.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.velridex.puremetal.lod.CoarseMesher;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * DefaultFluidRendererMixin for Sodium versions that test every face with
 * isFullBlockFluidSideVisible. Only its first call, which the plugin checked is the Direction.UP
 * one, is touched; the side faces keep theirs.
 */
@Mixin(value = DefaultFluidRenderer.class, remap = false)
public abstract class DefaultFluidRendererSideVisibleMixin {
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/DefaultFluidRenderer;isFullBlockFluidSideVisible(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/material/FluidState;)Z", ordinal = 0))
    private boolean puremetal$hideMergedTop(boolean visible, @Local(argsOnly = true, ordinal = 0) BlockPos pos) {
        CoarseMesher m = CoarseMesher.current();
        return visible && (m == null || !m.hidesWaterTop(pos));
    }
}
