// Stand-in for Minecraft's text formatting codes (net.minecraft.ChatFormatting), for building and running Pure Metal here.
package net.minecraft;

public enum ChatFormatting {
    BOLD
}
