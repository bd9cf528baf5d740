// Stand-in for Minecraft's window (com.mojang.blaze3d.platform.Window), for building and running Pure Metal here.
package com.mojang.blaze3d.platform;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_DisplayMode;

/** The game window: its SDL handle and its size in pixels (width/height) and in screen units. */
public final class Window {
    private final long handle;
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        setSize(width, height, width, height);
    }

    public long handle() {
        return handle;
    }

    public void setSize(int width, int height, int screenWidth, int screenHeight) {
        this.width = width;
        this.height = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The display the window is on, as SDL reports it; null when SDL knows none. A driver without a
     * display clock (offscreen) reports 0 Hz; the stand-in Mac's display then runs at
     * -Dstandin.refreshRate (default 60).
     */
    public @Nullable Monitor findBestMonitor() {
        if (handle == 0L) {
            return null;
        }
        int display = SDLVideo.SDL_GetDisplayForWindow(handle);
        if (display == 0) {
            return null;
        }
        SDL_DisplayMode mode = SDLVideo.SDL_GetCurrentDisplayMode(display);
        if (mode == null) {
            return new Monitor(display, null);
        }
        float hz = mode.refresh_rate() > 0 ? mode.refresh_rate() : Float.parseFloat(System.getProperty("standin.refreshRate", "60"));
        return new Monitor(display, new VideoMode(mode.w(), mode.h(), hz));
    }
}
