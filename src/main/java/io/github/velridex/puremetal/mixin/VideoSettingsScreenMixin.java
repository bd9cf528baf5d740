/*
 * Adds a "Pure Metal" header and one button at the end of the video settings option list. Pressing
 * the button opens PureMetalOptionsScreen, passing the video settings screen and the game options.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.Lang;
import io.github.velridex.puremetal.scale.PureMetalOptionsScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin {
	@Inject(method = "addOptions", at = @At("TAIL"))
	private void puremetal$addSection(CallbackInfo ci) {
		// The list comes through OptionsSubScreenAccessor, reached by casting this, because the
		// mixin is merged into the screen at runtime.
		OptionsList list = ((OptionsSubScreenAccessor) this).puremetal$list();
		// The cast goes through Object because the compiler treats the mixin class as unrelated to
		// VideoSettingsScreen.
		VideoSettingsScreen screen = (VideoSettingsScreen) (Object) this;
		list.addHeader(Component.literal("Pure Metal"));
		Button open = Button.builder(Lang.text("puremetal.options.button"), button -> {
			Minecraft minecraft = Minecraft.getInstance();
			minecraft.gui.setScreen(new PureMetalOptionsScreen(screen, minecraft.options));
		}).width(list.getRowWidth()).build();
		list.addSmall(List.of(open));
	}
}
