// Stand-in for Minecraft's GUI draw-list builder (net.minecraft.client.gui.GuiGraphicsExtractor), for building and running Pure Metal here.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** Collects the GUI's rectangles and text for one frame, clipped to the innermost scissor. */
public class GuiGraphicsExtractor {
    /** One rectangle (text null) or one text run (x2/y2 its extent), in GUI pixels, ARGB colour. */
    public record Element(int x1, int y1, int x2, int y2, int argb, @Nullable String text) {
    }

    private final List<Element> elements = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<Element> elements() {
        return elements;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2), right = Math.max(x1, x2), top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        int[] clip = scissors.peek();
        if (clip != null) {
            left = Math.max(left, clip[0]);
            top = Math.max(top, clip[1]);
            right = Math.min(right, clip[2]);
            bottom = Math.min(bottom, clip[3]);
        }
        if (left < right && top < bottom) {
            elements.add(new Element(left, top, right, bottom, argb, null));
        }
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        addText(x, y, font.width(text), font.lineHeight, argb, text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        addText(x, y, font.width(text), font.lineHeight, argb, text.text());
    }

    private void addText(int x, int y, int width, int height, int argb, String text) {
        int[] clip = scissors.peek();
        if (clip == null || x < clip[2] && x + width > clip[0] && y < clip[3] && y + height > clip[1]) {
            elements.add(new Element(x, y, x + width, y + height, argb, text));
        }
    }

    /** Nested scissors intersect with the one around them. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek();
        int[] clip = {x1, y1, x2, y2};
        if (outer != null) {
            clip = new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.push(clip);
    }

    public void disableScissor() {
        if (scissors.poll() == null) {
            throw new IllegalStateException("Scissor stack underflow");
        }
    }
}
