// Stand-in for Minecraft's baked quad (net.minecraft.client.resources.model.geometry.BakedQuad), for building and running Pure Metal here.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;
import org.joml.Vector3fc;

/** Four corners in block units (0..1 for a full face), counter-clockwise seen from the front, with packed UVs. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo) {

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /**
     * How the quad is drawn. The item render types are unused by terrain (the stand-in draws no items);
     * {@code tintIndex} -1 means untinted; a null shade override shades by the quad's direction.
     */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, @Nullable Object itemRenderType,
                               @Nullable Object itemGlintRenderType, @Nullable Object itemGlintSpecialRenderType,
                               int tintIndex, @Nullable Direction shadeDirectionOverride, int lightEmission) {
        public Direction shadeDirection(Direction quadDirection) {
            return shadeDirectionOverride != null ? shadeDirectionOverride : quadDirection;
        }
    }
}
