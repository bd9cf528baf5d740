// Stand-in for Minecraft's text renderer metrics (net.minecraft.client.gui.Font), for building and running Pure Metal here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-pitch font: every glyph advances 6 pixels, one more when bold; lines are 9 pixels apart. */
public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return advance(text, false);
    }

    public int width(FormattedText text) {
        return advance(text.getString(), text.isBold());
    }

    public int width(FormattedCharSequence text) {
        return advance(text.text(), text.bold());
    }

    private static int advance(String text, boolean bold) {
        return text.codePointCount(0, text.length()) * (bold ? ADVANCE + 1 : ADVANCE);
    }

    /** Wraps at spaces (and breaks words longer than a line) so no line is wider than maxWidth; "\n" always breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        boolean bold = text.isBold();
        int perLine = Math.max(1, maxWidth / (bold ? ADVANCE + 1 : ADVANCE));
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int needed = line.isEmpty() ? word.length() : line.length() + 1 + word.length();
                if (needed > perLine && !line.isEmpty()) {
                    lines.add(new FormattedCharSequence(line.toString(), bold));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
                while (line.length() > perLine) {
                    lines.add(new FormattedCharSequence(line.substring(0, perLine), bold));
                    line.delete(0, perLine);
                }
            }
            lines.add(new FormattedCharSequence(line.toString(), bold));
        }
        return lines;
    }
}
