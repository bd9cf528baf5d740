// Stand-in for Minecraft's block model part (net.minecraft.client.renderer.block.dispatch.BlockStateModelPart), for building and running Pure Metal here.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    /** Quads culled when the neighbour on {@code side} hides them; for null, the quads never culled. */
    List<BakedQuad> getQuads(@Nullable Direction side);

    boolean useAmbientOcclusion();
}
