/*
 * Holds one process-wide flag saying whether the water-top face is supported; it reads false until
 * setSupported is called.
 */
package io.github.velridex.puremetal.lod.sodium;

/**
 * Shared flag telling whether the water-top face is supported.
 */
public final class WaterTopHook {
    /**
     * Volatile, so a value set on one thread is seen by reads on any other thread.
     */
    private static volatile boolean supported;

    private WaterTopHook() {
    }

    public static boolean supported() {
        return supported;
    }

    public static void setSupported(boolean value) {
        supported = value;
    }
}
