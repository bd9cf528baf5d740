// Stand-in for Minecraft's block class (net.minecraft.world.level.block.Block), for building and running Pure Metal here.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    /** Every block state, numbered in creation order (the global palette). */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final String name;
    private final Properties properties;
    private final BlockState defaultState;

    public Block(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
        this.defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public String getName() { return name; }

    public Properties properties() { return properties; }

    public BlockState defaultBlockState() { return defaultState; }

    /** A face is drawn unless the neighbour is an opaque full cube. */
    public static boolean shouldRenderFace(BlockState self, BlockState neighbor, Direction direction) {
        return !neighbor.isSolidRender();
    }

    @Override public String toString() { return "Block{" + name + "}"; }

    public static final class Properties {
        RenderShape renderShape = RenderShape.MODEL;
        boolean air, solidRender = true, solid = true, collision = true, offset;
        FluidState fluid = Fluids.EMPTY.defaultFluidState();
        Set<TagKey<Block>> tags = Set.of();

        public static Properties of() { return new Properties(); }

        public Properties air() {
            air = true;
            renderShape = RenderShape.INVISIBLE;
            return noCollision();
        }

        /** Not an opaque full cube (cut-out leaves, glass). */
        public Properties noOcclusion() {
            solidRender = false;
            return this;
        }

        public Properties noCollision() {
            solidRender = solid = collision = false;
            return this;
        }

        /** A small plant: no collision, drawn with a position-dependent offset. */
        public Properties plant() {
            offset = true;
            return noCollision();
        }

        /** A fluid block: drawn by the fluid renderer, not as a model. */
        public Properties liquid(FluidState fluid) {
            renderShape = RenderShape.INVISIBLE;
            return noCollision().fluid(fluid);
        }

        public Properties fluid(FluidState fluid) {
            this.fluid = fluid;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags = Set.of(tags);
            return this;
        }

        public boolean isAir() { return air; }
        public boolean isSolidRender() { return solidRender; }
        public boolean isSolid() { return solid; }
        public boolean hasCollision() { return collision; }
        public boolean hasOffset() { return offset; }
        public RenderShape renderShape() { return renderShape; }
        public FluidState fluidState() { return fluid; }
        public Set<TagKey<Block>> tagSet() { return tags; }
    }
}
