/*
 * When the active render device reports a Metal backend, Distant Horizons' render wrapper is made
 * to return a non-GL rendering API object instead of its own result; on any other backend the
 * original method runs unchanged.
 */
package io.github.velridex.puremetal.mixin.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.velridex.puremetal.backend.DistantHorizonsExperiment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper", remap = false)
abstract class DistantHorizonsApiMixin {
    @Inject(method = "getMcRenderingApi", at = @At("HEAD"), cancellable = true, remap = false)
    private void puremetal$dhMetalApi(CallbackInfoReturnable<Object> result) {
        if (!"Metal".equals(RenderSystem.getDevice().getDeviceInfo().backendName()))
            return;

        // Setting a return value in this cancellable HEAD injection also cancels the original
        // method body.
        result.setReturnValue(DistantHorizonsExperiment.nonGlApi());
    }
}
