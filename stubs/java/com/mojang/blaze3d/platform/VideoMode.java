// Stand-in for Minecraft's display mode (com.mojang.blaze3d.platform.VideoMode), for building and running Pure Metal here.
package com.mojang.blaze3d.platform;

public final class VideoMode {
    private final int width;
    private final int height;
    private final float refreshRate;

    public VideoMode(int width, int height, float refreshRate) {
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Hz; 0 when unknown. */
    public float getRefreshRate() {
        return refreshRate;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + refreshRate;
    }
}
