/*
 * Builds the mod's single settings page on the vanilla options sub-screen, filling its option list
 * in display order.
 */
package io.github.velridex.puremetal.scale;

import io.github.velridex.puremetal.Lang;
import io.github.velridex.puremetal.lod.LodOptions;
import io.github.velridex.puremetal.perf.FramePacingOptions;
import io.github.velridex.puremetal.perf.GenerationCapOptions;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.FocusableTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * One options page for the mod, grouped into resolution, terrain and other sections below a note.
 */
public final class PureMetalOptionsScreen extends OptionsSubScreen {
	public PureMetalOptionsScreen(Screen lastScreen, Options options) {
		super(lastScreen, options, Component.literal("Pure Metal"));
	}

	@Override
	protected void addOptions() {
		// The note wraps at the list's row width and draws without border or background, so it
		// reads as plain centered text above the first header.
		FocusableTextWidget note = FocusableTextWidget.builder(
						Lang.text("puremetal.options.note"), getFont(), 4)
				.maxWidth(list.getRowWidth())
				.alwaysShowBorder(false)
				.backgroundFill(FocusableTextWidget.BackgroundFill.NEVER)
				.build();
		note.setCentered(true);
		NoteEntry entry = new NoteEntry(note);
		// Added with the entry's own row height rather than the list's standard height.
		list.addEntry(entry, entry.rowHeight());

		list.addHeader(Lang.text("puremetal.options.section.resolution"));
		list.addSmall(ScaleOptions.vanillaResolution());

		list.addHeader(Lang.text("puremetal.options.section.terrain"));
		list.addSmall(LodOptions.vanilla());

		list.addHeader(Lang.text("puremetal.options.section.other"));
		list.addSmall(new OptionInstance<?>[] { GenerationCapOptions.vanilla(), ScaleOptions.vanillaMetal4() });
		// addSmall lays options out two per row; the null leaves the second half of this row
		// empty, so frame pacing sits alone.
		list.addSmall(new OptionInstance<?>[] { FramePacingOptions.vanilla(), null });
	}
}
