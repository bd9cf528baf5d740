// Stand-in for Sodium's platform model emitter (net.caffeinemc.mods.sodium.client.services.PlatformModelEmitter), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** How the platform turns a block model into quads: every part goes to the bufferer with the cull test. */
public final class PlatformModelEmitter {
    private PlatformModelEmitter() {}

    /** Buffers one part: its quads not culled by the test go to the output. */
    @FunctionalInterface
    public interface Bufferer {
        void emit(BlockStateModelPart part, Predicate<Direction> isFaceCulled, Consumer<BakedQuad> output);
    }

    public static void emitModel(BlockStateModel model, RandomSource random, Predicate<Direction> isFaceCulled,
            Bufferer bufferer, Consumer<BakedQuad> output) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        for (BlockStateModelPart part : parts) bufferer.emit(part, isFaceCulled, output);
    }
}
