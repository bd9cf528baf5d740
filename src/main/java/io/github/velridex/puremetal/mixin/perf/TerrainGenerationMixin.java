/*
 * Before every terrain build of the noise-based chunk generator, GenerationFpsCap is told that
 * generation happened. With require = 0, a missing target method skips the hook without failing.
 */
package io.github.velridex.puremetal.mixin.perf;

import io.github.velridex.puremetal.perf.GenerationFpsCap;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class TerrainGenerationMixin {
    @Inject(method = "buildTerrain", at = @At("HEAD"), require = 0)
    private void puremetal$markGeneration(CallbackInfoReturnable<?> callback) {
        GenerationFpsCap.markGeneration();
    }
}
