/*
 * Registers Pure Metal's F3 line with the F3 screen's entry registry once the registry's own
 * entries are in place.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.DebugLine;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DebugScreenEntries.class)
public abstract class DebugScreenEntriesMixin {
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void puremetal$register(CallbackInfo ci) {
		DebugScreenEntries.register(DebugLine.ID, DebugLine.INSTANCE);
	}
}
