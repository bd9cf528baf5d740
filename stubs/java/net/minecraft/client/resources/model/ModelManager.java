// Stand-in for Minecraft's model manager (net.minecraft.client.resources.model.ModelManager), for building and running Pure Metal here.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockFaces;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.QuadModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3f;

/**
 * Bakes a model for every block state: cubes for opaque blocks and leaves, crossed planes for plants, nothing for air
 * and fluids. Sprites are laid out on a grid of 16×16 cells in one block atlas.
 */
public class ModelManager {
    /**
     * Each sprite gets a fixed 16×16 cell, filled left to right in rows of eight; Minecraft's
     * block atlas is instead stitched from the textures at their own sizes.
     */
    public static final int SPRITE_SIZE = 16, ATLAS_COLUMNS = 8;

    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final LinkedHashSet<String> spriteNames = new LinkedHashSet<>();
    private final BlockStateModelSet blockStateModels;
    private final FluidStateModelSet fluidStateModels;

    /**
     * Models here are built in code from each state's block name, tags and render flags, and no
     * model, blockstate or texture files are read, unlike Minecraft's ModelManager, which loads
     * those from resources on each resource reload.
     */
    public ModelManager(BlockColors blockColors) {
        Map<BlockState, BlockStateModel> models = new IdentityHashMap<>();
        Blocks.AIR.getName(); // every block is registered once Blocks is initialised
        for (BlockState state : Block.BLOCK_STATE_REGISTRY.values()) spriteNames.addAll(textures(state));
        for (String name : spriteNames) sprite(name);
        for (BlockState state : Block.BLOCK_STATE_REGISTRY.values()) models.put(state, bake(state));
        BlockStateModel empty = new SingleVariant(new QuadModelPart(Map.of(), List.of(), false));
        this.blockStateModels = new BlockStateModelSet(models, empty);
        List<BlockTintSource> waterTint = blockColors.getTintSources(Blocks.WATER.defaultBlockState());
        this.fluidStateModels = new FluidStateModelSet(Map.of(Fluids.WATER, new FluidModel(new Material(sprite("water_still")),
                new Material(sprite("water_flow")), ChunkSectionLayer.TRANSLUCENT, waterTint.isEmpty() ? null : waterTint.getFirst())));
    }

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }

    public FluidStateModelSet getFluidStateModelSet() { return fluidStateModels; }

    public Collection<TextureAtlasSprite> sprites() { return sprites.values(); }

    public int atlasWidth() { return ATLAS_COLUMNS * SPRITE_SIZE; }

    public int atlasHeight() { return Math.max(1, (spriteNames.size() + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS) * SPRITE_SIZE; }

    /** The texture names a state's model uses: top, side, bottom for a grass block; one name otherwise. */
    private static List<String> textures(BlockState state) {
        String name = state.getBlock().getName();
        if (state.is(Blocks.GRASS_BLOCK)) return List.of("grass_block_top", "grass_block_side", "dirt");
        if (state.is(Blocks.WATER)) return List.of("water_still", "water_flow");
        return state.getRenderShape() == RenderShape.MODEL ? List.of(name) : List.of();
    }

    private TextureAtlasSprite sprite(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", "block/" + name);
        return sprites.computeIfAbsent(id, key -> {
            int index = sprites.size();
            return new TextureAtlasSprite(key, index % ATLAS_COLUMNS * SPRITE_SIZE, index / ATLAS_COLUMNS * SPRITE_SIZE,
                    SPRITE_SIZE, SPRITE_SIZE, atlasWidth(), atlasHeight());
        });
    }

    /**
     * The shape comes from flags rather than a model file: a plain cube for opaque blocks, a
     * tinted cut-out cube for leaves, and two crossed planes for any other block with a model.
     */
    private BlockStateModel bake(BlockState state) {
        List<String> textures = textures(state);
        if (state.getRenderShape() != RenderShape.MODEL || textures.isEmpty()) {
            return new SingleVariant(new QuadModelPart(Map.of(), List.of(), false));
        }
        if (state.is(Blocks.GRASS_BLOCK)) {
            return cube(sprite(textures.get(0)), sprite(textures.get(1)), sprite(textures.get(2)), ChunkSectionLayer.SOLID, 0);
        }
        TextureAtlasSprite sprite = sprite(textures.getFirst());
        if (state.isSolidRender()) return cube(sprite, sprite, sprite, ChunkSectionLayer.SOLID, -1);
        if (state.is(BlockTags.LEAVES)) return cube(sprite, sprite, sprite, ChunkSectionLayer.CUTOUT, 0);
        return cross(sprite);
    }

    /** A unit cube; {@code topTint} applies to the top face only for a grass block, to every face for leaves. */
    private static BlockStateModel cube(TextureAtlasSprite top, TextureAtlasSprite side, TextureAtlasSprite bottom,
                                        ChunkSectionLayer layer, int tint) {
        boolean topOnly = top != side;
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            TextureAtlasSprite sprite = d == Direction.UP ? top : d == Direction.DOWN ? bottom : side;
            int tintIndex = !topOnly || d == Direction.UP ? tint : -1;
            Vector3f[] p = new Vector3f[4];
            for (int v = 0; v < 4; v++) p[v] = new Vector3f(BlockFaces.corner(d, v, 0), BlockFaces.corner(d, v, 1), BlockFaces.corner(d, v, 2));
            culled.put(d, List.of(quad(p, d, sprite, layer, tintIndex)));
        }
        return new SingleVariant(new QuadModelPart(culled, List.of(), true));
    }

    /** Two vertical planes across the block's diagonals, each drawn from both sides, never culled. */
    private static BlockStateModel cross(TextureAtlasSprite sprite) {
        float[][] planes = {{0, 0, 1, 1}, {0, 1, 1, 0}}; // x0, z0, x1, z1
        List<BakedQuad> quads = new ArrayList<>();
        for (float[] plane : planes) {
            Vector3f[] front = {new Vector3f(plane[0], 1, plane[1]), new Vector3f(plane[0], 0, plane[1]),
                                new Vector3f(plane[2], 0, plane[3]), new Vector3f(plane[2], 1, plane[3])};
            Vector3f[] back = {front[3], front[2], front[1], front[0]};
            for (Vector3f[] p : new Vector3f[][] {front, back}) {
                Vector3f normal = new Vector3f(p[1]).sub(p[0]).cross(new Vector3f(p[2]).sub(p[0]));
                quads.add(quad(p, Direction.getApproximateNearest(normal.x, normal.y, normal.z), sprite, ChunkSectionLayer.CUTOUT, 0));
            }
        }
        return new SingleVariant(new QuadModelPart(Map.of(), quads, false));
    }

    private static BakedQuad quad(Vector3f[] p, Direction d, TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex) {
        long[] uv = new long[4];
        for (int v = 0; v < 4; v++) uv[v] = UVPair.pack(sprite.getU(BlockFaces.u(v)), sprite.getV(BlockFaces.v(v)));
        return new BakedQuad(p[0], p[1], p[2], p[3], uv[0], uv[1], uv[2], uv[3], d,
                new BakedQuad.MaterialInfo(sprite, layer, null, null, null, tintIndex, null, 0));
    }
}
