/*
 * Runs benchmark and profiling hooks at the start of every client tick. Each of the three
 * profilers has its own static switch, so with all of them off the hook does nothing. The frame
 * profiler gets the current time and an in-game flag. Terrain draw timings are then flushed. The
 * benchmark receives the client while its duration is positive.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.bench.FrameProfile;
import io.github.velridex.puremetal.bench.SubmissionProfile;
import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.bench.TerrainFrameProfile;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// require = 0: a missing injection target just means no measurement.
@Mixin(Minecraft.class)
public class MinecraftBenchMixin {
    @Inject(method = "runTick", at = @At("HEAD"), require = 0)
    private void puremetal$benchFrame(boolean advanceGameTime, CallbackInfo ci) {
        if (SubmissionProfile.ENABLED) {
            Minecraft minecraft = (Minecraft) (Object) this;
            // A frame counts as in-game only when a level exists and no screen is shown.
            FrameProfile.frame(System.nanoTime(), minecraft.level != null && minecraft.gui.screen() == null);
        }
        if (TerrainDrawProfile.ENABLED) {
            TerrainFrameProfile.flush();
        }
        if (Bench.SECONDS > 0) {
            Bench.frame((Minecraft) (Object) this);
        }
    }
}
