/*
 * Replaces the shader source passed to pipeline compilation with one wrapped by LodTextureRepeat
 * when the device backend is Metal. Sources for other backends pass through unchanged.
 */
package io.github.velridex.puremetal.mixin.lod;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import io.github.velridex.puremetal.backend.PureMetalBackend;
import io.github.velridex.puremetal.lod.LodTextureRepeat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Wraps pipeline shader sources with the LOD texture repeat on Metal devices. */
@Mixin(FrontendGpuDevice.class)
public abstract class LodTextureShaderMixin {
    @Shadow @Final private GpuDeviceBackend backend;

    /**
     * require = 1 makes mixin application fail if this argument cannot be modified.
     */
    @ModifyVariable(method = "compilePipeline", at = @At("HEAD"), argsOnly = true, require = 1)
    private ShaderSource puremetal$repeatSource(ShaderSource source) {
        return PureMetalBackend.isMetalDevice(backend) ? LodTextureRepeat.wrap(source) : source;
    }
}
