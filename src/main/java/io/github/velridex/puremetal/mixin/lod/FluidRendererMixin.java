package io.github.velridex.puremetal.mixin.lod;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.velridex.puremetal.lod.CoarseMesher;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Hides the up face of water under a merged 2×2 sheet, which SectionCompilerMixin draws once. */
@Mixin(FluidRenderer.class)
public abstract class FluidRendererMixin {
    @WrapOperation(method = "tesselate", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/FluidRenderer;isFaceVisible(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/material/FluidState;)Z"))
    private boolean puremetal$hideMergedTop(BlockAndTintGetter level, BlockPos pos, Direction direction,
            FluidState fluid, Operation<Boolean> original) {
        CoarseMesher m = CoarseMesher.current();
        // Only the up face; the sides and bottom of the same water stay as they are.
        return (direction != Direction.UP || m == null || !m.hidesWaterTop(pos))
                && original.call(level, pos, direction, fluid);
    }
}
