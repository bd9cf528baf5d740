// Stand-in for Minecraft's laid-out text line (net.minecraft.util.FormattedCharSequence), for building and running Pure Metal here.
package net.minecraft.util;

/** One line of text as the font laid it out, with the one style the stand-in font draws differently. */
public record FormattedCharSequence(String text, boolean bold) {
}
