// Stand-in for Minecraft's monitor (com.mojang.blaze3d.platform.Monitor), for building and running Pure Metal here.
package com.mojang.blaze3d.platform;

import org.jspecify.annotations.Nullable;

/** An SDL display and its current mode. */
public final class Monitor {
    private final int displayId;
    private final @Nullable VideoMode currentMode;

    public Monitor(int displayId, @Nullable VideoMode currentMode) {
        this.displayId = displayId;
        this.currentMode = currentMode;
    }

    public int getDisplayId() {
        return displayId;
    }

    public @Nullable VideoMode currentMode() {
        return currentMode;
    }
}
