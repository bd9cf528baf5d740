/*
 * Passes the frame-rate limit the game loop keeps to through GenerationFpsCap, which lowers it
 * while a singleplayer world is still generating the terrain around the player.
 */
package io.github.velridex.puremetal.mixin.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.velridex.puremetal.perf.GenerationFpsCap;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
public abstract class GenerationFpsCapMixin {
    @ModifyReturnValue(method = "getFramerateLimit", at = @At("RETURN"))
    private int puremetal$capWhileGenerating(int limit) {
        return GenerationFpsCap.apply(limit);
    }
}
