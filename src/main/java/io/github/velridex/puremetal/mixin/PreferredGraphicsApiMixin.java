/*
 * Rewrites the backend list returned by getBackendsToTry. StartupGuard is asked first and can
 * replace the result with the Default setting's list. Otherwise, a non-Default setting leaves the
 * list unchanged and logs once. An unsupported backend also leaves it unchanged and logs the
 * reason with home paths redacted. In the remaining case, a new PureMetalBackend goes ahead of the
 * original backends.
 */
package io.github.velridex.puremetal.mixin;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.device.GpuBackend;

import io.github.velridex.puremetal.Redact;
import io.github.velridex.puremetal.backend.PureMetalBackend;
import io.github.velridex.puremetal.backend.StartupGuard;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.PreferredGraphicsApi;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Puts {@link PureMetalBackend} first in the backend list when the Graphics API setting is Default and
 * the backend is supported. {@link StartupGuard} may instead force the Default backend list.
 */
@Mixin(PreferredGraphicsApi.class)
public class PreferredGraphicsApiMixin {
    @Unique
    private static final Logger PUREMETAL_LOGGER = LogUtils.getLogger();
    @Unique
    private static final AtomicBoolean PUREMETAL_NOT_DEFAULT_LOGGED = new AtomicBoolean();

    @Inject(method = "getBackendsToTry", at = @At("RETURN"), cancellable = true)
    private void puremetal$preferMetal(CallbackInfoReturnable<GpuBackend[]> cir) {
        if (StartupGuard.begin((PreferredGraphicsApi) (Object) this)) {
            // The startup guard asks for Minecraft's default backend list.
            cir.setReturnValue(PreferredGraphicsApi.DEFAULT.getBackendsToTry());
            return;
        }
        if ((Object) this != PreferredGraphicsApi.DEFAULT) {
            // compareAndSet lets exactly one caller log, even if several threads arrive together.
            if (PUREMETAL_NOT_DEFAULT_LOGGED.compareAndSet(false, true)) {
                PUREMETAL_LOGGER.info("Pure Metal is not used because Graphics API is set to {} in Video Settings (Minecraft also sets this itself after an unclean previous startup); set it to Default to use Metal", this);
            }
            return;
        }
        String reason = PureMetalBackend.unsupportedReason();
        // Unlike the non-Default message, this one is logged on every call that reaches it.
        if (reason != null) {
            PUREMETAL_LOGGER.info("Pure Metal is off because {}; using Minecraft's own renderer", Redact.home(reason));
            return;
        }
        GpuBackend[] vanilla = cir.getReturnValue();
        // Example: a returned list [A, B] becomes [PureMetalBackend, A, B]; a new backend instance
        // is created on each call.
        GpuBackend[] backends = new GpuBackend[vanilla.length + 1];
        backends[0] = new PureMetalBackend();
        System.arraycopy(vanilla, 0, backends, 1, vanilla.length);
        cir.setReturnValue(backends);
    }
}
