/*
 * Routes the palette reencoding done while packing or unpacking a PalettedContainer through
 * PaletteScratch. Both pack and unpack are wrapped, so PaletteScratch.enter runs before the
 * original body and exit runs after it. Inside either method, the reencodeContents call is
 * replaced by PaletteScratch.reencode, so that replacement always runs between enter and exit.
 */
package io.github.velridex.puremetal.mixin.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.DataResult;

import io.github.velridex.puremetal.perf.PaletteScratch;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PalettedContainer.class)
public abstract class PalettedContainerMixin<T> {
    @WrapMethod(method = "pack")
    private PalettedContainerRO.PackedData<T> puremetal$pack(Strategy<T> strategy,
                                                             Operation<PalettedContainerRO.PackedData<T>> original) {
        PaletteScratch.enter();
        // The finally block pairs every enter with an exit, including when the original method
        // throws.
        try {
            return original.call(strategy);
        } finally {
            PaletteScratch.exit();
        }
    }

    @WrapMethod(method = "unpack")
    private static <T> DataResult<PalettedContainer<T>> puremetal$unpack(Strategy<T> strategy,
                                                                         PalettedContainerRO.PackedData<T> data,
                                                                         Operation<DataResult<PalettedContainer<T>>> original) {
        PaletteScratch.enter();
        try {
            // Static like the unpack it wraps, so the scratch scope is set up here with no
            // container instance.
            return original.call(strategy, data);
        } finally {
            PaletteScratch.exit();
        }
    }

    // Replaces the vanilla reencoding with the scratch-buffer version.
    @WrapOperation(method = {"pack", "unpack"}, require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/PalettedContainer;reencodeContents(Lnet/minecraft/util/BitStorage;Lnet/minecraft/world/level/chunk/Palette;Lnet/minecraft/world/level/chunk/Palette;)[I"))
    private static <T> int[] puremetal$reencode(BitStorage storage, Palette<T> source, Palette<T> target,
                                                Operation<int[]> original) {
        // The original operation is never called, so the vanilla reencodeContents does not run at
        // all. With require = 0, the mixin still applies if that call site is not found.
        return PaletteScratch.reencode(storage, source, target);
    }
}
