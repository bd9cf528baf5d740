// Stand-in for Distant Horizons' render wrapper (com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper), for building and running Pure Metal here.
package com.seibel.distanthorizons.common.wrappers.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;

public class MinecraftRenderWrapper {
    public static final MinecraftRenderWrapper INSTANCE = new MinecraftRenderWrapper();

    /** The graphics API the game renders with, read from the active device's backend name. */
    public EDhApiRenderingApi getMcRenderingApi() {
        String backend = RenderSystem.getDevice().getDeviceInfo().backendName();
        return "Vulkan".equalsIgnoreCase(backend) ? EDhApiRenderingApi.VULKAN : EDhApiRenderingApi.OPENGL;
    }
}
