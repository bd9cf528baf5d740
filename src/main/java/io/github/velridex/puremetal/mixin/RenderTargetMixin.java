/*
 * Lets two RenderTarget instances trade their width, height, color and depth textures and texture
 * views in place, through the TargetSwap interface the mixin adds to RenderTarget.
 */
package io.github.velridex.puremetal.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import io.github.velridex.puremetal.scale.TargetSwap;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(RenderTarget.class)
public abstract class RenderTargetMixin implements TargetSwap {

    @Shadow public int width;
    @Shadow public int height;

    @Shadow @Nullable protected GpuTexture colorTexture;
    @Shadow @Nullable protected GpuTextureView colorTextureView;
    @Shadow @Nullable protected GpuTexture depthTexture;
    @Shadow @Nullable protected GpuTextureView depthTextureView;

    @Override
    public void puremetal$swapWith(RenderTarget other) {
        // The cast goes through Object because the compiler treats RenderTarget and the mixin
        // class as unrelated, while at runtime the mixin is merged into RenderTarget.
        RenderTargetMixin o = (RenderTargetMixin) (Object) other;

        int w = width; width = o.width; o.width = w;
        int h = height; height = o.height; o.height = h;

        // Only references change hands, so no texture contents are copied, and fields not listed
        // here stay with their own target.
        GpuTexture ct = colorTexture; colorTexture = o.colorTexture; o.colorTexture = ct;
        GpuTextureView cv = colorTextureView; colorTextureView = o.colorTextureView; o.colorTextureView = cv;
        GpuTexture dt = depthTexture; depthTexture = o.depthTexture; o.depthTexture = dt;
        GpuTextureView dv = depthTextureView; depthTextureView = o.depthTextureView; o.depthTextureView = dv;
    }
}
