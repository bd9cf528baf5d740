// Stand-in for Minecraft's key event (net.minecraft.client.input.KeyEvent), for building and running Pure Metal here.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLKeycode;

/** A key press, by SDL keycode. */
public record KeyEvent(int key) {
    /** Enter, keypad Enter and Space activate the focused widget. */
    public boolean isSelection() {
        return key == SDLKeycode.SDLK_RETURN || key == SDLKeycode.SDLK_KP_ENTER || key == SDLKeycode.SDLK_SPACE;
    }
}
