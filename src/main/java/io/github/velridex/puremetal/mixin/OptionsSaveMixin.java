/*
 * Skips every save of the options while the benchmark holds saving (from its graphics preset
 * switch on), so a bench run never rewrites options.txt.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.bench.Bench;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public class OptionsSaveMixin {
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void puremetal$holdSave(CallbackInfo ci) {
        if (Bench.optionsSaveHeld()) {
            ci.cancel();
        }
    }
}
