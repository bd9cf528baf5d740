package io.github.velridex.puremetal.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** Swaps this render target with another; implemented on {@code RenderTarget} by a mixin. */
public interface TargetSwap {
    /**
     * The name carries the puremetal$ prefix so it cannot clash with members that RenderTarget
     * already has.
     */
    void puremetal$swapWith(RenderTarget other);
}
