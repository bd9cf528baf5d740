// Stand-in for Sodium's option list (net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.Page;
import net.caffeinemc.mods.sodium.client.gui.ColorTheme;
import net.caffeinemc.mods.sodium.client.gui.options.control.AbstractOptionList;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Every mod's pages, one after another: a header row per mod, page and named group, then one row per option. */
public class OptionListWidget extends AbstractOptionList {
    private static final int SCROLLBAR_WIDTH = 6;

    private final List<ModOptions> modOptions;
    private final ConfigState state;
    private final List<SectionInfo> sections = new ArrayList<>();
    private int entryHeight = 18;

    public OptionListWidget(Screen screen, Dim2i dim, List<ModOptions> modOptions, ConfigState state) {
        super(dim);
        this.modOptions = modOptions;
        this.state = state;
        rebuild(screen);
    }

    /** Lays the rows out again, keeping the scroll position where it can. */
    public void rebuild(Screen screen) {
        int scroll = getScrollAmount();
        clearChildren();
        sections.clear();
        contentHeight = renderAllPages(screen, getX(), getY(), getWidth() - SCROLLBAR_WIDTH);
        addRenderableChild(new ScrollbarWidget(new Dim2i(getX() + getWidth() - SCROLLBAR_WIDTH, getY(), SCROLLBAR_WIDTH, getHeight()), this));
        setScrollAmount(scroll);
    }

    /** Adds the rows of every page at (x, y + running height) and returns the total height. */
    private int renderAllPages(Screen screen, int x, int y, int width) {
        int height = 0;
        for (ModOptions option : this.modOptions) {
            ColorTheme theme = option.theme();
            Component modName = Component.literal(option.name() + " " + option.version());
            this.addRenderableChild(new HeaderWidget(new Dim2i(x, y + height, width, entryHeight), modName, theme.themeLighter));
            height += entryHeight;
            List<Page> pages = option.pages();
            for (int p = 0; p < pages.size(); p++) {
                Page page = pages.get(p);
                int pageTop = height;
                this.addRenderableChild(new HeaderWidget(new Dim2i(x, y + height, width, entryHeight), page.name(), 0xFFFFFF));
                height += entryHeight;
                for (OptionGroup group : page.groups()) {
                    if (group.name() != null) {
                        this.addRenderableChild(new HeaderWidget(new Dim2i(x, y + height, width, entryHeight), group.name(), 0xA0A0A0));
                        height += entryHeight;
                    }
                    for (Option<?> entry : group.options()) {
                        this.addRenderableChild(new OptionWidget(new Dim2i(x, y + height, width, entryHeight), entry, theme.theme));
                        height += entryHeight;
                    }
                }
                this.sections.add(new SectionInfo(page, pageTop, height));
            }
        }
        return height;
    }

    public List<SectionInfo> getSections() { return sections; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    /** Where a page's rows sit in the content (before scrolling). */
    public record SectionInfo(Page page, int top, int bottom) {}

    /** A mod's, page's or group's name. */
    public final class HeaderWidget extends AbstractWidget {
        private final Component text;
        private final int color;

        HeaderWidget(Dim2i dim, Component text, int rgb) {
            super(dim);
            this.text = text;
            this.color = 0xFF000000 | rgb;
        }

        public Component text() { return text; }

        @Override public int getY() { return super.getY() - getScrollAmount(); }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            graphics.text(font, text, getX() + 4, getY() + (getHeight() - font.lineHeight) / 2, color);
        }
    }

    /** One option: its name on the left, its value on the right; clicking changes the value. */
    public final class OptionWidget extends AbstractWidget {
        private final Option<?> option;
        private final int accent;

        OptionWidget(Dim2i dim, Option<?> option, int rgb) {
            super(dim);
            this.option = option;
            this.accent = 0xFF000000 | rgb;
        }

        @Override public int getY() { return super.getY() - getScrollAmount(); }

        private int controlX() { return getX() + getWidth() / 2; }

        /** The slider track's last pixel, which sets the maximum. */
        private int trackEnd() { return getX() + getWidth() - 1; }

        public Option<?> option() { return option; }

        public boolean enabled() { return option.isEnabled(state); }

        /** Where a click on this slider's row sets value (before snapping). */
        public double xFor(Option.IntegerOption slider, int value) {
            return controlX() + (trackEnd() - controlX()) * (value - slider.min()) / (double) (slider.max() - slider.min());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            boolean enabled = option.isEnabled(state);
            boolean hovered = enabled && OptionListWidget.this.isMouseOver(mouseX, mouseY) && isMouseOver(mouseX, mouseY);
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), hovered || isFocused() ? 0xE0000000 : 0x90000000);
            int textY = getY() + (getHeight() - font.lineHeight) / 2;
            int textColor = enabled ? 0xFFFFFFFF : 0xFF808080;
            graphics.text(font, option.name(), getX() + 6, textY, textColor);
            Component value = option.formatValue();
            graphics.text(font, value, getX() + getWidth() - 6 - font.width(value), textY, enabled ? accent : textColor);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only mouse button 1 gets through here, which is the right button in Minecraft's
            // numbering. Sodium's own option controls act on the left button, 0.
            if (event.button() != 1 || !option.isEnabled(state) || !OptionListWidget.this.isMouseOver(event.x(), event.y())
                    || !isMouseOver(event.x(), event.y()))
                return false;
            // The AbstractWidget stub's playClickSound has an empty body, so no sound plays here.
            // Sodium's version plays the game's UI button click.
            playClickSound();
            if (option instanceof Option.IntegerOption slider) {
                double fraction = Math.clamp((event.x() - controlX()) / (double) (trackEnd() - controlX()), 0.0, 1.0);
                slider.setValue(slider.min() + (int) Math.round(fraction * (slider.max() - slider.min())));
            } else {
                step(1);
            }
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (!isFocused() || !event.isSelection() || !option.isEnabled(state)) return false;
            step(1);
            return true;
        }

        /** Toggles a switch, moves a choice on by one (wrapping), or a slider by steps. */
        private void step(int steps) {
            switch (option) {
                case Option.BooleanOption toggle -> toggle.setValue(!toggle.getValue());
                case Option.IntegerOption slider -> {
                    int next = slider.getValue() + steps * slider.step();
                    slider.setValue(next > slider.max() ? slider.min() : next);
                }
                case Option.EnumOption<?> choice -> cycle(choice, steps);
                default -> throw new IllegalStateException("unknown option kind " + option);
            }
        }

        private <E extends Enum<E>> void cycle(Option.EnumOption<E> choice, int steps) {
            E[] values = choice.values();
            choice.setValue(values[Math.floorMod(choice.getValue().ordinal() + steps, values.length)]);
        }
    }
}
