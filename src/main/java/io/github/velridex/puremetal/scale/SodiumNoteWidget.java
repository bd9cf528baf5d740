/*
 * Draws a fixed translated help note as a display-only row inside a Sodium option list. create
 * wraps the text once, to the given width minus the side padding, and sizes the entry to fit the
 * wrapped lines plus the top and bottom padding. The wrapped lines are kept and drawn every frame
 * without being wrapped again. getY subtracts the list's scroll amount, and drawing always goes
 * through getY, so the background and the text scroll together with the option rows.
 */
package io.github.velridex.puremetal.scale;

import io.github.velridex.puremetal.Lang;

import java.util.List;
import java.util.Objects;

import net.caffeinemc.mods.sodium.client.gui.options.control.AbstractOptionList;
import net.caffeinemc.mods.sodium.client.gui.widgets.AbstractWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.util.FormattedCharSequence;

/**
 * The option help note as a Sodium list entry.
 *
 * <p>The note is wrapped to the entry's width with {@code font.split}, and the entry is
 * as tall as the wrapped lines need. It is display only and takes no focus.
 */
public final class SodiumNoteWidget extends AbstractWidget {
    private static final int PADDING_X = 6;
    private static final int PADDING_Y = 3;
    /**
     * ARGB colours: opaque light grey for the text, and semi-transparent black for the background.
     */
    private static final int COLOR = 0xFFE0E0E0;
    private static final int BACKGROUND = 0x90000000;

    private final AbstractOptionList list;
    private final List<FormattedCharSequence> lines;

    private SodiumNoteWidget(AbstractOptionList list, Dim2i dim, List<FormattedCharSequence> lines) {
        super(dim);
        this.list = list;
        this.lines = lines;
    }

    public static SodiumNoteWidget create(AbstractOptionList list, int x, int y, int width) {
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(Lang.text("puremetal.options.note"),
                Math.max(20, width - PADDING_X * 2));
        // The height is the line count times the line height, plus twice the vertical padding. For
        // example, 3 lines at a line height of 9 give 27 + 6 = 33 px.
        return new SodiumNoteWidget(list, new Dim2i(x, y, width, lines.size() * font.lineHeight + PADDING_Y * 2),
                lines);
    }

    /** The pixel height the note occupies, for the page to reserve beneath the rows. */
    public int height() {
        return this.getDimensions().height();
    }

    // Offset by the list's scroll so the note moves with the rows it describes.
    @Override
    public int getY() {
        // The stored position stays fixed; only the reported Y moves with the scroll.
        return super.getY() - this.list.getScrollAmount();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The background fills the whole entry, including the padding, before any text is drawn
        // over it.
        graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), BACKGROUND);
        int y = this.getY() + PADDING_Y;
        for (FormattedCharSequence line : this.lines) {
            graphics.text(font, line, this.getX() + PADDING_X, y, COLOR);
            y += font.lineHeight;
        }
    }

    @Override
    public ComponentPath nextFocusPath(FocusNavigationEvent event) {
        // Returning null gives no focus path, so keyboard navigation passes over the note.
        return null;
    }
}
