// Stand-in for Minecraft's options list widget (net.minecraft.client.gui.components.OptionsList), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** Rows stacked from the top of the list: headers, and rows of one or two option widgets. */
public class OptionsList implements Renderable {
    private static final int ROW_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;
    private static final int GAP = ROW_WIDTH - 2 * SMALL_WIDTH;
    private static final int ITEM_HEIGHT = 25;

    private final Options options;
    private final int width;
    private final int top;
    private final List<AbstractEntry> entries = new ArrayList<>();
    private final List<Integer> heights = new ArrayList<>();

    public OptionsList(Options options, int width, int top) {
        this.options = options;
        this.width = width;
        this.top = top;
    }

    public int getRowWidth() {
        return ROW_WIDTH;
    }

    public int getRowLeft() {
        return (width - ROW_WIDTH) / 2;
    }

    /**
     * This stub's list is only Renderable and passes no input to these entries, unlike Minecraft's
     * list, which is itself an event listener that forwards clicks and keys to its entries'
     * children.
     */
    public List<AbstractEntry> children() {
        return Collections.unmodifiableList(entries);
    }

    public int addEntry(AbstractEntry entry, int height) {
        entries.add(entry);
        heights.add(height);
        return entries.size() - 1;
    }

    public void addHeader(Component title) {
        addEntry(new HeaderEntry(title), ITEM_HEIGHT);
    }

    /** Two options per row; a null second option leaves the right half empty. */
    public void addSmall(OptionInstance<?>... row) {
        for (int i = 0; i < row.length; i += 2) {
            List<AbstractWidget> widgets = new ArrayList<>(2);
            widgets.add(row[i].createButton(options, 0, 0, SMALL_WIDTH));
            if (i + 1 < row.length && row[i + 1] != null) {
                widgets.add(row[i + 1].createButton(options, 0, 0, SMALL_WIDTH));
            }
            addEntry(new WidgetsEntry(widgets), ITEM_HEIGHT);
        }
    }

    public void addSmall(List<AbstractWidget> widgets) {
        for (int i = 0; i < widgets.size(); i += 2) {
            addEntry(new WidgetsEntry(widgets.subList(i, Math.min(i + 2, widgets.size()))), ITEM_HEIGHT);
        }
    }

    /**
     * Rows sit at fixed offsets from top with no scrolling or clipping here, unlike Minecraft's
     * list, which scrolls its entries within its bounds.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = top;
        for (int i = 0; i < entries.size(); i++) {
            AbstractEntry entry = entries.get(i);
            int h = heights.get(i);
            entry.setBounds(getRowLeft(), y, ROW_WIDTH, h);
            boolean hovered = mouseX >= getRowLeft() && mouseX < getRowLeft() + ROW_WIDTH && mouseY >= y && mouseY < y + h;
            entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
            y += h;
        }
    }

    /** One row; the list gives it its bounds each frame before it is drawn. */
    public abstract static class AbstractEntry {
        private int x;
        private int y;
        private int width;
        private int height;

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int rowHeight() {
            return ITEM_HEIGHT;
        }

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentWidth() {
            return width;
        }

        public int getContentHeight() {
            return height;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        public abstract List<? extends NarratableEntry> narratables();

        public abstract List<? extends GuiEventListener> children();
    }

    public static final class HeaderEntry extends AbstractEntry {
        public final Component title;

        HeaderEntry(Component title) {
            this.title = title;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            graphics.text(font, title, getContentX() + (getContentWidth() - font.width(title)) / 2,
                    getContentY() + (getContentHeight() - font.lineHeight) / 2, 0xFFFFFFFF);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }
    }

    private static final class WidgetsEntry extends AbstractEntry {
        private final List<AbstractWidget> widgets;

        WidgetsEntry(List<AbstractWidget> widgets) {
            this.widgets = List.copyOf(widgets);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getContentX();
            for (AbstractWidget widget : widgets) {
                widget.setPosition(x, getContentY() + (getContentHeight() - widget.getHeight()) / 2);
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                x += widget.getWidth() + GAP;
            }
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }
    }
}
