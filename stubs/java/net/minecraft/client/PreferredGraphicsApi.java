// Stand-in for Minecraft's graphics API setting (net.minecraft.client.PreferredGraphicsApi), for building and running Pure Metal here.
package net.minecraft.client;

import com.mojang.blaze3d.opengl.GlBackend;
import com.mojang.renderpearl.api.device.GpuBackend;

/** The Graphics API setting; each value names the backends to try, in order. */
public enum PreferredGraphicsApi {
    DEFAULT, OPENGL;

    public GpuBackend[] getBackendsToTry() {
        return switch (this) {
            case DEFAULT, OPENGL -> new GpuBackend[] {new GlBackend()};
        };
    }
}
