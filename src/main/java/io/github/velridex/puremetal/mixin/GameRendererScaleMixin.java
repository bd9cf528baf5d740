/*
 * Drives render scale from the game renderer. A frame starts with RenderScale.prepareFrame and,
 * when takeDirty reports a change, the game's own resize, whose end hands the size to
 * RenderScale.resized; a window resize takes the same path. The level's clear becomes
 * RenderScale.begin while the scaled target is ready, and RenderScale.end closes the level. On
 * temporal frames the level and hand projections are jittered where they are made, and the
 * upscaler is prepared after the terrain, where post effects and the 3D HUD are set up. The three
 * temporal hooks use require = 0: if one is missing, TemporalUpscaler.hooksIntact turns temporal off.
 */
package io.github.velridex.puremetal.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;

import io.github.velridex.puremetal.scale.RenderScale;
import io.github.velridex.puremetal.scale.TemporalUpscaler;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererScaleMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow @Final private RenderTarget mainRenderTarget;
    @Shadow @Final private RenderTarget hud3dTarget;
    @Shadow @Final private CameraRenderState cameraState;
    @Shadow private @Nullable Identifier postEffectId;

    @Shadow public abstract void resize(int width, int height);

    @Inject(method = "render", at = @At("HEAD"))
    private void puremetal$prepareFrame(DeltaTracker deltaTracker, CallbackInfo ci) {
        RenderScale.prepareFrame(mainRenderTarget, minecraft.level != null);
        if (RenderScale.takeDirty()) {
            // The game's resize sets the 3D HUD and level targets back to the window's size; its
            // end below scales them again.
            resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        }
    }

    @Inject(method = "resize", at = @At("RETURN"))
    private void puremetal$resized(int width, int height, CallbackInfo ci) {
        RenderScale.resized(mainRenderTarget, hud3dTarget, minecraft.levelRenderer, width, height, minecraft.level != null);
    }

    /** While the scaled target is ready, begin swaps it in and clears it, so the window-sized clear is skipped. */
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;clearColorAndDepthTextures(Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V"))
    private void puremetal$begin(CommandEncoder encoder, GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth,
                                 Operation<Void> original) {
        boolean scaled = RenderScale.ready(mainRenderTarget);
        RenderScale.begin(mainRenderTarget, clearColor);
        if (!scaled) {
            original.call(encoder, color, clearColor, depth, clearDepth);
        }
    }

    @ModifyReturnValue(method = "levelProjectionMatrix", at = @At("RETURN"), require = 0)
    private Matrix4f puremetal$levelProjection(Matrix4f projection) {
        TemporalUpscaler.hookRan(TemporalUpscaler.HOOK_LEVEL);
        return RenderScale.temporalFrame() ? TemporalUpscaler.levelProjection(projection, cameraState) : projection;
    }

    @Inject(method = "renderLevel", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel(Lcom/mojang/renderpearl/api/commands/CommandEncoder;Lcom/mojang/blaze3d/pipeline/RenderTarget;Lorg/joml/Matrix4fc;Lorg/joml/Matrix4fc;Lnet/minecraft/world/phys/Vec3;)V"),
            require = 0)
    private void puremetal$prepareTemporal(CommandEncoder encoder, DeltaTracker deltaTracker, CallbackInfo ci) {
        TemporalUpscaler.hookRan(TemporalUpscaler.HOOK_PREPARE);
        RenderScale.prepareTemporal(mainRenderTarget, hud3dTarget, postEffectId != null);
    }

    @ModifyArg(method = "renderLevel", index = 2, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderItemInHand(Lcom/mojang/renderpearl/api/commands/CommandEncoder;Lcom/mojang/blaze3d/pipeline/RenderTarget;Lnet/minecraft/client/renderer/Projection;)V"))
    private Projection puremetal$handProjection(Projection projection) {
        TemporalUpscaler.hookRan(TemporalUpscaler.HOOK_HAND);
        return RenderScale.temporalFrame() ? TemporalUpscaler.handProjection(projection) : projection;
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void puremetal$end(CommandEncoder encoder, DeltaTracker deltaTracker, CallbackInfo ci) {
        RenderScale.end(mainRenderTarget);
    }
}
