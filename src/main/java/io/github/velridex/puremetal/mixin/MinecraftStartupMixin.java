/*
 * Reports two startup events to StartupGuard. In the client constructor, just before the options'
 * startedCleanly field is written, it passes startedCleanly, the preferred backend setting and any
 * forced graphics API. When game loading finishes, it signals completion. Both injections use
 * require = 0, so a missing target just skips that hook.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.backend.StartupGuard;

import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MinecraftStartupMixin {
    @Inject(method = "onGameLoadFinished", at = @At("RETURN"), require = 0)
    private void puremetal$startupFinished(GameLoadCookie cookie, CallbackInfo ci) {
        StartupGuard.finished();
    }

    /**
     * A FIELD injection runs before the PUTFIELD, so startedCleanly read here still holds the
     * value it had before the constructor assigns it.
     */
    @Inject(method = "<init>", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;startedCleanly:Z", opcode = Opcodes.PUTFIELD), require = 0)
    private void puremetal$vanillaStart(GameConfig config, CallbackInfo ci) {
        // Any failure is swallowed so the client constructor always continues; the guard is then
        // simply not told.
        try {
            Minecraft minecraft = (Minecraft) (Object) this;
            StartupGuard.vanillaStart(minecraft.options.startedCleanly, minecraft.options.preferredGraphicsBackend().get(), config.game.forcedGraphicsApi);
        } catch (Throwable ignored) {
        }
    }
}
