// Stand-in for Minecraft's baked model part (block model geometry), for building and running Pure Metal here.
package net.minecraft.client.renderer.block.dispatch;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/** Baked quads by cull face, plus the unculled ones. */
public record QuadModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled, boolean useAmbientOcclusion)
        implements BlockStateModelPart {
    public QuadModelPart {
        EnumMap<Direction, List<BakedQuad>> copy = new EnumMap<>(Direction.class);
        copy.putAll(culled);
        culled = copy;
        unculled = List.copyOf(unculled);
    }

    @Override public List<BakedQuad> getQuads(@Nullable Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
