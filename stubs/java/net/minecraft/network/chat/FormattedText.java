// Stand-in for Minecraft's styled text interface (net.minecraft.network.chat.FormattedText), for building and running Pure Metal here.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** Whether the text is drawn bold (the stand-in font widens bold glyphs by one pixel). */
    default boolean isBold() {
        return false;
    }
}
