// Stand-in for Minecraft's OpenGL graphics backend (com.mojang.blaze3d.opengl), for building and running Pure Metal here.
package com.mojang.blaze3d.opengl;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.GpuDevice;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLVideo;

/** The game's own backend. The stand-in has no OpenGL renderer, so it refuses to start. */
public final class GlBackend implements GpuBackend {
    private static final String NO_RENDERER = "the stand-in client has no OpenGL renderer";

    @Override
    public String getName() {
        return "OpenGL";
    }

    @Override
    public void loadLibrary() throws BackendCreationException {
        throw new BackendCreationException(NO_RENDERER, BackendCreationException.Reason.PLATFORM_ERROR);
    }

    @Override
    public void unloadLibrary() {
    }

    @Override
    public long createWindow(@Nullable String title, int width, int height, long flags) {
        return SDLVideo.SDL_CreateWindow(title, width, height, SDLVideo.SDL_WINDOW_OPENGL | flags);
    }

    @Override
    public GpuDevice createDevice(GpuDebugOptions debugOptions) throws BackendCreationException {
        throw new BackendCreationException(NO_RENDERER, BackendCreationException.Reason.PLATFORM_ERROR);
    }
}
