// Stand-in for Minecraft's F3 screen (net.minecraft.client.gui.components.DebugScreenOverlay), for building and running Pure Metal here.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.network.chat.Component;

/**
 * The F3 screen: shown or hidden; when shown, each registered entry adds its lines at the top left.
 * The stand-in's level is not a Level and it has no chunks, so entries are given none.
 */
public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }

    /** Every registered entry's lines, in registration order. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (DebugScreenEntry entry : DebugScreenEntries.allEntries().values()) {
            entry.display(lines::add, null, null, null);
        }
        return lines;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        if (shown) {
            List<String> lines = lines();
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(font, Component.literal(lines.get(i)), 2, 2 + i * font.lineHeight, 0xFFE0E0E0);
            }
        }
    }
}
