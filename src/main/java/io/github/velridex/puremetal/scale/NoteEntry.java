/*
 * Wraps a text widget as one options-list row, centred horizontally, and draws it whenever the
 * list draws the row; the row offers nothing for narration or input routing.
 */
package io.github.velridex.puremetal.scale;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.FocusableTextWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * Options-screen list entry that hosts the scale note, centred horizontally in the row the list
 * assigns.
 */
public final class NoteEntry extends OptionsList.AbstractEntry {
	private final FocusableTextWidget note;

	public NoteEntry(final FocusableTextWidget note) {
		this.note = note;
	}

	@Override
	public int rowHeight() {
		// Leaves 2 pixels above and below the note, matching the +2 offset applied when drawing;
		// e.g. a 20-pixel note gives a 24-pixel row.
		return this.note.getHeight() + 4;
	}

	@Override
	public void extractContent(final GuiGraphicsExtractor graphics,
			final int mouseX,
			final int mouseY,
			final boolean hovered,
			final float partialTick) {
		// Repositioned on every draw so the note follows the row's current place; e.g. content
		// width 300 and note width 200 give an x offset of 50.
		this.note.setPosition(this.getContentX() + (this.getContentWidth() - this.note.getWidth()) / 2, this.getContentY() + 2);
		this.note.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public List<? extends NarratableEntry> narratables() {
		return List.of();
	}

	@Override
	public List<? extends GuiEventListener> children() {
		// Returning no children means the list routes no input or focus to the note.
		return List.of();
	}
}
