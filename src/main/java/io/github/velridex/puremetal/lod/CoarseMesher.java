/*
 * Decides, for one 16×16×16 section, which blocks can be replaced by coarse geometry, and hands
 * that geometry to emitters that the caller supplies. A worker calls begin(), which snapshots the
 * block states or reads them on demand, classifies each aligned 2×2×2 cell, and marks merged
 * cells, hidden plants and 2×2 water tops in bitsets. covers(), emitIfOrigin(), startsWaterTop(),
 * hidesWaterTop() and emitWaterTop() then query and draw from that state, and end() closes the
 * pass and returns its result code. All state lives in one thread-local instance, so these calls
 * are only meaningful on the thread that called begin() and before end(). Memoized per-state and
 * per-quad decisions survive across sections and are dropped when a different model set arrives.
 */
package io.github.velridex.puremetal.lod;

import com.mojang.blaze3d.vertex.QuadInstance;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2BooleanOpenHashMap;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Builds a very coarse section mesh from the baked block models.
 *
 * <p>The section is divided into 2×2×2 cells.  A cell is merged when all eight blocks are
 * opaque full cubes or all eight are leaves, and every model is a set of full faces on the
 * unit cube.  Each face of a merged cell is drawn with the quads of the most common block
 * on that face (ties go to the higher block).  Leaf cells are drawn in the solid layer.</p>
 *
 * <p>Water uses one aligned sheet over 2×2 columns of source water with a flat shore.</p>
 *
 * <p>Hidden plants and flowers are marked so they are not drawn.</p>
 *
 * <p>Reused per worker thread.</p>
 */
public final class CoarseMesher {

    /**
     * Each worker thread gets its own instance, so the shared scratch arrays and bitsets below are
     * never touched by two threads at once.
     */
    private static final ThreadLocal<CoarseMesher> LOCAL = ThreadLocal.withInitial(CoarseMesher::new);
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Tolerance for comparing quad vertex coordinates with the cube planes 0 and 1.
     */
    private static final float EPS = 1.0E-4f;

    /**
     * Bit 6 of a cellFaces entry; bits 0 to 5 hold exposed faces by Direction ordinal, so the two
     * never overlap.
     */
    private static final int LEAF_FLAG = 0x40;
    /**
     * Cell classes returned by cellKind; a cell is merged only if all eight blocks fall into the
     * same class.
     */
    private static final int NOT_MERGEABLE = 0, SOLID_KIND = 1, LEAF_KIND = 2;
    /** Lowers the merged water sheet slightly below the fluid's own height. */
    private static final float WATER_TOP_INSET = 0.001f;

    /** Per-section block-state cache (null until first read). */
    private final BlockState[] states = new BlockState[4096];
    /** One bit per covered cube; merged cells cover eight aligned bits. */
    private final long[] skip = new long[64];
    /** Hidden plants/flowers, bit = y<<8|z<<4|x. */
    private final long[] plants = new long[64];
    /** One bit per 2×2 water-top footprint, bit = y<<6|(z/2)<<3|(x/2). */
    private final long[] waterTops = new long[16];
    /** Exposed faces + kind per 2×2×2 section cell. */
    private final byte[] cellFaces = new byte[512]; // index = cy<<5|cz<<2|cx>>1
    /**
     * Separate mutable positions keep nested calls from overwriting each other: stateAt and
     * neighbor offsets use scratch2, loops and seeding use scratch, and lightCorner uses
     * cornerPos.
     */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos scratch2 = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos cornerPos = new BlockPos.MutableBlockPos();
    /**
     * The seed is reset from the block position before every collectParts, so the starting seed of
     * zero never affects which parts are chosen.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final List<BlockStateModelPart> parts = new ObjectArrayList<>();
    private final BlockModelLighter lighter = new BlockModelLighter();
    private final QuadInstance lightOut = new QuadInstance();
    /**
     * Memoizes isStateEligible per state; cleared in prepare whenever the model set changes.
     */
    private final Reference2BooleanOpenHashMap<BlockState> stateEligible = new Reference2BooleanOpenHashMap<>();
    /**
     * Memoizes validateModel only for single-variant models, whose parts do not vary with
     * position.
     */
    private final Reference2BooleanOpenHashMap<BlockState> modelEligible = new Reference2BooleanOpenHashMap<>();
    /** Opaque copies of leaf quads, keyed by the original quad. */
    private final IdentityHashMap<BakedQuad, BakedQuad> opaqueQuads = new IdentityHashMap<>();
    /** Per-face scratch, corner k = a<<1 | b. */
    private final int[] cornerColor = new int[4];
    /**
     * Filled per face by lightCorner or copied from a neighboring corner, then read per vertex in
     * emitFace.
     */
    private final int[] cornerLight = new int[4];
    private final boolean[] cornerSet = new boolean[4];
    private final int[] vertexColor = new int[4];
    private final int[] vertexLight = new int[4];
    /**
     * Packed block index of each of the four blocks showing on the current face, as returned by
     * subBlock.
     */
    private final int[] subIndex = new int[4];
    private final boolean[] subExposed = new boolean[4];
    /**
     * Identity of the model set the caches were built against; a new reference triggers a cache
     * reset.
     */
    private @Nullable BlockStateModelSet cachedModels;

    private BlockAndTintGetter level;
    private BlockStateModelSet models;
    private BlockColors colors;
    private @Nullable FluidStateModelSet fluidModels;
    private boolean ambientOcclusion;
    /**
     * World block coordinates of the section's minimum corner, so local coordinates are 0 to 15
     * relative to them.
     */
    private int ox, oy, oz;
    private boolean active;
    /**
     * Return code handed out by end(): 0, 1 or 2, as documented there.
     */
    private byte result;
    private int mergedCells, hiddenPlants, waterTopCount;

    /**
     * Instances are made only through LOCAL.
     */
    private CoarseMesher() {}

    /**
     * Prepares this worker's mesher for {@code (sx,sy,sz)}.  Returns it when the section
     * has coarse work to emit, otherwise null.
     */
    public static @Nullable CoarseMesher begin(BlockAndTintGetter level, int sx, int sy, int sz,
            boolean ambientOcclusion, BlockStateModelSet models, BlockColors colors) {
        // Passes null fluid models, so no water-top footprints are ever marked on this path.
        return begin(level, sx, sy, sz, ambientOcclusion, models, colors, null);
    }

    /**
     * Prepares both block and water geometry.  Water tops are only merged when
     * {@code fluidModels} is non-null.
     */
    public static @Nullable CoarseMesher begin(BlockAndTintGetter level, int sx, int sy, int sz,
            boolean ambientOcclusion, BlockStateModelSet models, BlockColors colors,
            @Nullable FluidStateModelSet fluidModels) {
        // Counters and flags are reset before any early return, so end() reports 0 and
        // lastMergedCells() reports 0 when the method bails out.
        CoarseMesher m = LOCAL.get();
        m.active = false;
        m.result = 0;
        m.mergedCells = 0;
        m.hiddenPlants = 0;
        m.waterTopCount = 0;
        // A negative TerrainLod.radius() skips all work, and begin returns null.
        if (TerrainLod.radius() < 0) return null;
        boolean coarse = TerrainLod.coarseAt(sx, sz);
        // Must be set before prepare, because anyCoarseDifference and scanWaterTops read it.
        m.fluidModels = fluidModels;
        // Section coordinates become block origins by shifting by 4, for example sx = 3 gives x
        // origin 48.
        m.prepare(level, sx << 4, sy << 4, sz << 4, coarse, ambientOcclusion, models, colors);
        // A non-coarse section leaves active false and returns null even when it set result to 1;
        // the caller sees that code only through end().
        return m.active ? m : null;
    }

    /** This thread's mesher, valid only between begin() and end(). */
    public static @Nullable CoarseMesher current() {
        CoarseMesher m = LOCAL.get();
        // Returns null outside a begin/end pair, or when begin found nothing to emit.
        return m.active ? m : null;
    }

    /** {@code 0} = keep vanilla, {@code 1} = coarse difference found, {@code 2} = cover to emit. */
    public static byte end() {
        // Clears the level and fluid references so the thread-local does not keep them past the
        // pass; the bitsets stay as they are until the next begin.
        CoarseMesher m = LOCAL.get();
        m.active = false;
        m.level = null;
        m.fluidModels = null;
        return m.result;
    }

    /** Aligned 2×2×2 merged cells in the current section. */
    public static int lastMergedCells() { return LOCAL.get().mergedCells; }

    /** Whether the local block is covered by a merged cell or a hidden plant. */
    public boolean covers(int x, int y, int z) {
        // Both bitsets use the same y<<8|z<<4|x index, so one word lookup answers both; the shift
        // uses only the low six bits of i, which select the bit within word i>>>6.
        int i = index(x, y, z);
        return ((skip[i >>> 6] | plants[i >>> 6]) & (1L << i)) != 0;
    }

    /**
     * Receives quads positioned in section-local cell coordinates; the colors and lightCoords
     * arrays are scratch arrays reused for every quad, so the receiver must consume or copy them
     * before returning.
     */
    public interface Emitter {
        void quad(BakedQuad quad, int x, int y, int z, int[] colors, int[] lightCoords);
    }

    /** Emits a merged cell rooted at an even (x, y, z). */
    public void emitIfOrigin(int x, int y, int z, Emitter out) {
        // Every block of a merged cell has its skip bit set, so the even-coordinate check ensures
        // a cell is drawn once, from its minimum corner.
        if (((x | y | z) & 1) == 0) {
            int i = index(x, y, z);
            if ((skip[i >>> 6] & (1L << i)) != 0) emitCell(x, y, z, out);
        }
    }

    /** Whether an even-aligned water block starts a merged top sheet. */
    public boolean startsWaterTop(int x, int y, int z) {
        // Any block of a footprint maps to the same bit, so requiring even x and z picks the
        // single block that starts the sheet.
        return ((x | z) & 1) == 0 && hasWaterTop(x, y, z);
    }

    /** Whether the block lies inside a merged water-top footprint of this section. */
    public boolean hidesWaterTop(BlockPos pos) {
        // Converts world coordinates to local ones; positions outside the section fail the range
        // test and are never hidden.
        int x = pos.getX() - ox, y = pos.getY() - oy, z = pos.getZ() - oz;
        return ((x | y | z) >= 0 && x < 16 && y < 16 && z < 16) && hasWaterTop(x, y, z);
    }

    private boolean hasWaterTop(int x, int y, int z) {
        int i = waterIndex(x, y, z);
        return (waterTops[i >>> 6] & (1L << i)) != 0;
    }

    /**
     * Halving x and z groups blocks into 2×2 footprints, for example local (5, 3, 7) gives 3<<6 |
     * 3<<3 | 2 = 218, the same as (4, 3, 6).
     */
    private static int waterIndex(int x, int y, int z) { return y << 6 | (z >> 1) << 3 | (x >> 1); }

    /**
     * Packs local coordinates 0 to 15 into 0 to 4095, for example (1, 2, 3) gives 2<<8 | 3<<4 | 1
     * = 561.
     */
    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    private void prepare(BlockAndTintGetter level, int ox, int oy, int oz, boolean coarse,
            boolean ambientOcclusion, BlockStateModelSet models, BlockColors colors) {
        this.level = level;
        this.ox = ox; this.oy = oy; this.oz = oz;
        this.models = models;
        this.colors = colors;
        this.ambientOcclusion = ambientOcclusion;
        // Cached eligibility and opaque quad copies depend on the baked models, so they are
        // discarded whenever a different model set arrives.
        if (cachedModels != models) {
            stateEligible.clear();
            modelEligible.clear();
            opaqueQuads.clear();
            cachedModels = models;
        }
        // cellFaces is not cleared, because it is only read for cells whose skip bit is set, and
        // every such entry is rewritten in this pass.
        Arrays.fill(skip, 0L);
        Arrays.fill(plants, 0L);
        Arrays.fill(waterTops, 0L);

        if (coarse) {
            // Snapshot first so every merge decision and LOD face uses one consistent grid.
            boolean anyBlock = false;
            // Hidden plants are marked only on this coarse path; a non-coarse section finds them
            // later through anyCoarseDifference without marking bits.
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockPos pos = scratch.set(ox + x, oy + y, oz + z);
                        BlockState s = level.getBlockState(pos);
                        int i = index(x, y, z);
                        states[i] = s;
                        if (!s.isAir()) {
                            anyBlock = true;
                            if (isHiddenPlant(s, pos)) {
                                plants[i >>> 6] |= 1L << i;
                                hiddenPlants++;
                            }
                        }
                    }
                }
            }
            // An all-air coarse section ends with active false and result 0.
            if (!anyBlock) return;
        } else {
            // Fill on demand; a non-coarse section stops at its first difference.
            Arrays.fill(states, null);
        }

        // Neighborhoods may cross section seams.
        for (int cy = 0; cy < 16; cy += 2) {
            for (int cz = 0; cz < 16; cz += 2) {
                for (int cx = 0; cx < 16; cx += 2) {
                    // Checks run cheapest first: block classes, then face exposure, then full
                    // model validation, which collects parts per block.
                    int kind = cellKind(cx, cy, cz);
                    if (kind == NOT_MERGEABLE) continue;
                    int faces = exposedFaces(cx, cy, cz);
                    // A buried solid cell is left unmerged, while a leaf cell goes on even with no
                    // exposed face, so its eight blocks still get skip bits.
                    if (faces == 0 && kind == SOLID_KIND) continue;
                    if (!cellModelsEligible(cx, cy, cz)) continue;
                    if (!coarse) { result = 1; return; } // stop before another full-section model scan
                    // Packs the exposed-face bits with the leaf flag, for example a leaf cell
                    // exposed only upward stores (1 << UP ordinal) | 0x40.
                    cellFaces[cy << 5 | cz << 2 | cx >> 1] = (byte) (faces | (kind == LEAF_KIND ? LEAF_FLAG : 0));
                    // Corner i maps to x = i&1, z = (i>>1)&1 and y = i>>2, so i = 5 marks (cx+1,
                    // cy+1, cz).
                    for (int i = 0; i < 8; i++) {
                        int b = index(cx + (i & 1), cy + (i >> 2), cz + ((i >> 1) & 1));
                        skip[b >>> 6] |= 1L << b;
                    }
                    mergedCells++;
                }
            }
        }

        // A non-coarse section with no mergeable cell still reports 1 if a water top or hidden
        // plant exists, and otherwise keeps result 0.
        if (!coarse) {
            if (anyCoarseDifference()) result = 1;
            return;
        }

        scanWaterTops();
        // A coarse section is active if any of the three kinds of coarse work was found, and only
        // then reports code 2.
        active = mergedCells > 0 || hiddenPlants > 0 || waterTopCount > 0;
        result = active ? (byte) 2 : 0;
    }

    /**
     * Inside the section, states are read through the cache, filling it on first read in the lazy
     * mode; outside it, each call reads the level again without caching.
     */
    private BlockState stateAt(int x, int y, int z) {
        if ((x | y | z) >= 0 && x < 16 && y < 16 && z < 16) {
            int i = index(x, y, z);
            BlockState state = states[i];
            if (state == null) {
                state = level.getBlockState(scratch2.set(ox + x, oy + y, oz + z));
                states[i] = state;
            }
            return state;
        }
        return level.getBlockState(scratch2.set(ox + x, oy + y, oz + z));
    }

    /** Cells are extent-solid only when all eight blocks qualify and share one class. */
    private int cellKind(int cx, int cy, int cz) {
        // The first block decides the class: a block that is not solid-render makes the whole cell
        // a leaf candidate, so a mixed cell fails in the loop below.
        boolean leaf = !stateAt(cx, cy, cz).isSolidRender();
        for (int i = 0; i < 8; i++) {
            BlockState s = stateAt(cx + (i & 1), cy + (i >> 2), cz + ((i >> 1) & 1));
            // For a leaf cell every block must be a non-solid leaf passing the state checks;
            // otherwise every block must be solid-render and pass the same checks. All eight reads
            // go through stateAt, so after this call the cell's states are cached.
            if (leaf ? !isLeafEligible(s) : !s.isSolidRender() || !isStateEligible(s)) return NOT_MERGEABLE;
        }
        return leaf ? LEAF_KIND : SOLID_KIND;
    }

    private boolean isLeafEligible(BlockState s) {
        return isStateEligible(s) && !s.isSolidRender() && s.is(BlockTags.LEAVES);
    }

    /** Data eligibility for a normal full-cube block state, memoized per model set. */
    private boolean isStateEligible(BlockState s) {
        // Decisions are kept per state until the model set changes.
        if (stateEligible.containsKey(s)) return stateEligible.getBoolean(s);
        boolean ok = s.getRenderShape() == RenderShape.MODEL
                && !s.hasBlockEntity()
                && s.getFluidState().isEmpty()
                && !s.hasOffsetFunction()
                && isVanillaModel(models.get(s));
        // A single-variant model does not depend on position, so validating it once at the origin
        // answers for every block of that state.
        if (ok && models.get(s).getClass() == SingleVariant.class) {
            // Single-variant models are validated once per state here.
            ok = modelEligible(s, BlockPos.ZERO);
        }
        stateEligible.put(s, ok);
        return ok;
    }

    /** Only models from the game itself are merged. */
    private static boolean isVanillaModel(BlockStateModel model) {
        // The check is on the runtime class name of the model, so models supplied from other
        // packages are never merged.
        return model.getClass().getName().startsWith("net.minecraft.");
    }

    private int exposedFaces(int cx, int cy, int cz) {
        int faces = 0;
        for (Direction d : DIRECTIONS) {
            for (int k = 0; k < 4; k++) {
                // One exposed sub-block is enough to mark the whole cell face as drawn.
                if (subExposed(cx, cy, cz, d, k)) { faces |= 1 << d.ordinal(); break; }
            }
        }
        return faces;
    }

    /** One of the four blocks a cell face shows, k = a<<1 | b. */
    private static int subBlock(int cx, int cy, int cz, Direction d, int k) {
        // Layer 1 takes the cell's blocks on the positive side; for example UP with k = 3 gives
        // (cx+1, cy+1, cz+1). The a and b axes match the t1 and t2 axes used in isFullFace.
        int layer = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        int a = k >> 1, b = k & 1;
        return switch (d.getAxis()) {
            case X -> index(cx + layer, cy + a, cz + b);
            case Y -> index(cx + a, cy + layer, cz + b);
            case Z -> index(cx + a, cy + b, cz + layer);
        };
    }

    private boolean subExposed(int cx, int cy, int cz, Direction d, int k) {
        int i = subBlock(cx, cy, cz, d, k);
        // Unpacks the index back into local coordinates.
        int x = i & 15, y = i >> 8, z = (i >> 4) & 15;
        BlockState neighbor = stateAt(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
        // Read straight from the array, which cellKind has already filled for this cell.
        BlockState self = states[i];
        // A neighboring merged leaf cell has the same canonical shape, so its face hides ours.
        if (!self.isSolidRender() && inMergedLeafCell(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())) {
            return false;
        }
        // Otherwise exposure follows the game's own face-culling test against the real neighbor
        // state.
        return Block.shouldRenderFace(self, neighbor, d);
    }

    private boolean inMergedLeafCell(int x, int y, int z) {
        // Cells in other sections are never treated as merged leaf cells here.
        if ((x | y | z) < 0 || x >= 16 || y >= 16 || z >= 16) return false;
        int cx = x & ~1, cy = y & ~1, cz = z & ~1;
        // The cell's state is recomputed rather than read from cellFaces, so the answer does not
        // depend on the order in which cells are scanned. Short-circuiting runs cellKind first,
        // which caches the states that cellModelsEligible reads directly.
        return cellKind(cx, cy, cz) == LEAF_KIND && cellModelsEligible(cx, cy, cz);
    }

    private boolean cellModelsEligible(int cx, int cy, int cz) {
        for (int i = 0; i < 8; i++) {
            int x = cx + (i & 1), y = cy + (i >> 2), z = cz + ((i >> 1) & 1);
            // Expects states for the cell to be cached already, as cellKind guarantees before this
            // is called.
            if (!modelEligible(states[index(x, y, z)], scratch.set(ox + x, oy + y, oz + z))) return false;
        }
        return true;
    }

    /** Cached per state for single-variant models; other models are checked per position. */
    private boolean modelEligible(BlockState state, BlockPos pos) {
        // Other model types may pick different parts per position through the seeded random, so
        // their answer is never cached.
        boolean cacheable = models.get(state).getClass() == SingleVariant.class;
        if (cacheable && modelEligible.containsKey(state)) return modelEligible.getBoolean(state);
        boolean eligible = validateModel(state, pos);
        if (cacheable) modelEligible.put(state, eligible);
        return eligible;
    }

    /** Every visible surface must be an opaque full face on a canonical unit-cube side. */
    private boolean validateModel(BlockState state, BlockPos pos) {
        collectParts(state, pos);
        try {
            // A model that yields no parts is rejected outright.
            if (parts.isEmpty()) return false;
            for (Direction d : DIRECTIONS) {
                boolean any = false;
                for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                    List<BakedQuad> quads = parts.get(partIndex).getQuads(d);
                    for (int quadIndex = 0; quadIndex < quads.size(); quadIndex++) {
                        BakedQuad q = quads.get(quadIndex);
                        // Each quad on side d must actually face d, must not sit in a translucent
                        // layer, and must cover the whole face.
                        if (q.direction() != d || q.materialInfo().layer().translucent()
                                || !isFullFace(q, d)) return false;
                        any = true;
                    }
                }
                // Every one of the six sides needs at least one quad, or the block would leave a
                // hole in the merged cube.
                if (!any) return false;
            }
            for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                // Quads with no cull direction are geometry that is not on a cube face, so any of
                // them disqualifies the model.
                if (!parts.get(partIndex).getQuads(null).isEmpty()) return false;
            }
            return true;
        } finally {
            // parts is shared scratch, so it is emptied on every exit path, including the early
            // returns.
            parts.clear();
        }
    }

    private void collectParts(BlockState state, BlockPos pos) {
        parts.clear();
        // Seeding from the state's position seed makes part selection depend only on state and
        // position.
        random.setSeed(state.getSeed(pos));
        models.get(state).collectParts(random, parts);
    }

    /**
     * Requires all four vertices to lie on the face plane and at distinct unit-square corners,
     * ordered around the edge.
     */
    static boolean isFullFace(BakedQuad q, Direction d) {
        int axis = d.getAxis().ordinal();
        // t1 and t2 are the two in-face axes in the same order subBlock uses: (y, z) for X, (x, z)
        // for Y and (x, y) for Z.
        int t1 = axis == 0 ? 1 : 0, t2 = axis == 2 ? 1 : 2;
        float plane = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f;
        float min1 = Float.MAX_VALUE, max1 = -Float.MAX_VALUE, min2 = Float.MAX_VALUE, max2 = -Float.MAX_VALUE;
        int corners = 0, firstCorner = -1, previousCorner = -1;
        for (int v = 0; v < 4; v++) {
            Vector3fc p = q.position(v);
            // The negated comparison also rejects NaN coordinates.
            if (!(Math.abs(p.get(axis) - plane) < EPS)) return false;
            float a = p.get(t1), b = p.get(t2);
            if (!nearEndpoint(a) || !nearEndpoint(b)) return false;
            // Corner code a<<1|b, so the diagonal pairs 0/3 and 1/2 are exactly those whose XOR is
            // 3.
            int corner = (a > 0.5f ? 2 : 0) | (b > 0.5f ? 1 : 0);
            // Consecutive vertices must not jump across the diagonal.
            if (previousCorner != -1 && (previousCorner ^ corner) == 3) return false;
            if (firstCorner == -1) firstCorner = corner;
            previousCorner = corner;
            int bit = 1 << corner;
            // A repeated corner means a degenerate quad.
            if ((corners & bit) != 0) return false;
            corners |= bit;
            min1 = Math.min(min1, p.get(t1)); max1 = Math.max(max1, p.get(t1));
            min2 = Math.min(min2, p.get(t2)); max2 = Math.max(max2, p.get(t2));
        }
        // All four corners, closed without a diagonal, spanning [0, 1] on both in-face axes.
        return corners == 0b1111 && (firstCorner ^ previousCorner) != 3
                && Math.abs(min1) < EPS && Math.abs(max1 - 1f) < EPS
                && Math.abs(min2) < EPS && Math.abs(max2 - 1f) < EPS;
    }

    private static boolean nearEndpoint(float value) {
        return Math.abs(value) < EPS || Math.abs(value - 1f) < EPS;
    }

    private void emitCell(int cx, int cy, int cz, Emitter out) {
        // Same cell index as the one written in prepare; only faces recorded as exposed there are
        // drawn.
        int cell = cellFaces[cy << 5 | cz << 2 | cx >> 1];
        for (Direction d : DIRECTIONS) {
            if ((cell & 1 << d.ordinal()) != 0) {
                emitFace(cx, cy, cz, d, (cell & LEAF_FLAG) != 0, out);
            }
        }
    }

    /** Emits the representative model's quads for one face of a 2×2×2 cell, lit per corner. */
    private void emitFace(int cx, int cy, int cz, Direction d, boolean leaf, Emitter out) {
        int axis = d.getAxis().ordinal();
        int t1 = axis == 0 ? 1 : 0, t2 = axis == 2 ? 1 : 2;

        for (int k = 0; k < 4; k++) {
            subIndex[k] = subBlock(cx, cy, cz, d, k);
            // Exposure is recomputed here rather than stored, so it is evaluated against the same
            // state grid used in prepare.
            subExposed[k] = subExposed(cx, cy, cz, d, k);
            cornerSet[k] = false;
        }
        // Light only the corners whose block is exposed on this face.
        for (int k = 0; k < 4; k++) {
            if (subExposed[k]) lightCorner(k, d, t1, t2);
        }
        // Fill unlit corners from an adjacent lit corner, else from the diagonal.
        for (int k = 0; k < 4; k++) {
            if (!cornerSet[k]) {
                // Prefers the neighbor along a, then the one along b, then the diagonal; for
                // example an unlit corner 0 copies corner 2 if lit, else corner 1, else corner 3.
                int from = cornerSet[k ^ 2] ? k ^ 2 : cornerSet[k ^ 1] ? k ^ 1 : k ^ 3;
                cornerColor[k] = cornerColor[from];
                cornerLight[k] = cornerLight[from];
            }
        }

        // The most common block on the face supplies the quads.
        int rep = 0, repCount = 0;
        for (int k = 0; k < 4; k++) {
            BlockState s = states[subIndex[k]];
            int count = 0;
            // States are compared by reference.
            for (int j = 0; j < 4; j++) if (states[subIndex[j]] == s) count++;
            // Frequency wins; ties go to the higher block.
            if (count > repCount || count == repCount && subIndex[k] >> 8 > subIndex[rep] >> 8) {
                rep = k; repCount = count;
            }
        }
        int ri = subIndex[rep];
        BlockState state = states[ri];
        BlockPos pos = new BlockPos(ox + (ri & 15), oy + (ri >> 8), oz + ((ri >> 4) & 15));
        // Leaf tint is sampled at the cell origin.
        BlockState tintState = leaf ? states[index(cx, cy, cz)] : state;
        BlockPos tintPos = leaf ? new BlockPos(ox + cx, oy + cy, oz + cz) : pos;
        collectParts(state, pos);
        try {
            List<BlockTintSource> tints = null;
            int tintIndexCached = -1, tintCached = -1;
            for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                List<BakedQuad> quads = parts.get(partIndex).getQuads(d);
                for (int quadIndex = 0; quadIndex < quads.size(); quadIndex++) {
                    BakedQuad q = quads.get(quadIndex);
                    int tintIndex = q.materialInfo().tintIndex(), tint = -1;
                    if (tintIndex != -1) {
                        // The tint source is only queried when the tint index changes from the
                        // previous quad, and the source list is fetched at most once per face.
                        if (tintIndex != tintIndexCached) {
                            if (tints == null) tints = colors.getTintSources(tintState);
                            // An index past the end of the list, or a missing source, leaves the
                            // quad untinted (-1).
                            BlockTintSource source = tintIndex < tints.size() ? tints.get(tintIndex) : null;
                            tintCached = source != null ? source.colorInWorld(tintState, level, tintPos) : -1;
                            tintIndexCached = tintIndex;
                        }
                        tint = tintCached;
                    }
                    for (int v = 0; v < 4; v++) {
                        Vector3fc p = q.position(v);
                        // Each vertex takes the corner color and light nearest to it, multiplied
                        // by the tint when there is one.
                        int corner = (p.get(t1) > 0.5f ? 2 : 0) | (p.get(t2) > 0.5f ? 1 : 0);
                        vertexColor[v] = tint != -1
                                ? ARGB.multiply(cornerColor[corner], tint) : cornerColor[corner];
                        vertexLight[v] = cornerLight[corner];
                    }
                    // Leaf quads are swapped for solid-layer copies, which is how merged leaf
                    // cells render in the solid layer.
                    out.quad(leaf ? opaque(q) : q, cx, cy, cz, vertexColor, vertexLight);
                }
            }
        } finally {
            parts.clear();
        }
    }

    /** Copy of the quad that renders in the solid layer, cached per original quad. */
    private BakedQuad opaque(BakedQuad q) {
        BakedQuad solid = opaqueQuads.get(q);
        if (solid == null) {
            var info = q.materialInfo();
            // Copies geometry, UVs and material fields unchanged except that the layer is set to
            // solid.
            solid = new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(),
                    q.packedUV0(), q.packedUV1(), q.packedUV2(), q.packedUV3(), q.direction(),
                    new BakedQuad.MaterialInfo(info.sprite(), ChunkSectionLayer.SOLID,
                            info.itemRenderType(), info.itemGlintRenderType(),
                            info.itemGlintSpecialRenderType(), info.tintIndex(),
                            info.shadeDirectionOverride(), info.lightEmission()));
            // When the cache reaches 128 entries it is emptied completely before the new entry is
            // added, which bounds its size.
            if (opaqueQuads.size() >= 128) opaqueQuads.clear();
            opaqueQuads.put(q, solid);
        }
        return solid;
    }

    /** Whitelist of non-solid plants that are hidden at LOD distance. */
    private boolean isHiddenPlant(BlockState s, BlockPos pos) {
        // Blocks that are solid-render or not drawn as a model are never hidden.
        if (s.isSolidRender() || s.getRenderShape() != RenderShape.MODEL) return false;
        Block b = s.getBlock();
        // Hidden plants are a fixed set of blocks plus two tags.
        boolean plant = b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS
                || b == Blocks.FERN || b == Blocks.LARGE_FERN || b == Blocks.DEAD_BUSH
                || b == Blocks.SEAGRASS || b == Blocks.TALL_SEAGRASS
                || b == Blocks.SUNFLOWER || b == Blocks.LILAC || b == Blocks.ROSE_BUSH
                || b == Blocks.PEONY || b == Blocks.PITCHER_PLANT
                || s.is(BlockTags.SMALL_FLOWERS) || s.is(BlockTags.SAPLINGS);
        // Only plants without a collision shape are hidden.
        return plant && s.getCollisionShape(level, pos).isEmpty();
    }

    /** Whether a non-coarse section has a mergeable water top or a hidden plant. */
    private boolean anyCoarseDifference() {
        // Reads all states through stateAt, which fills the lazy cache, and returns at the first
        // water top or hidden plant.
        boolean water = fluidModels != null;
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockState s = stateAt(x, y, z);
            if (s.isAir()) continue;
            // Only even x and z are tried, matching the footprint alignment used by scanWaterTops.
            if (water && ((x | z) & 1) == 0 && s.getBlock() == Blocks.WATER && isWaterTopFootprint(x, y, z)) {
                return true;
            }
            if (isHiddenPlant(s, scratch.set(ox + x, oy + y, oz + z))) return true;
        }
        return false;
    }

    private void scanWaterTops() {
        if (fluidModels == null) return;
        // Each footprint is tested once per layer from its even x, z corner; the count is what
        // makes begin active.
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z += 2) for (int x = 0; x < 16; x += 2) {
            if (isWaterTopFootprint(x, y, z)) {
                int i = waterIndex(x, y, z);
                waterTops[i >>> 6] |= 1L << i;
                waterTopCount++;
            }
        }
    }

    /** A 2×2 of source water under air, ringed by flat source water or solid blocks. */
    private boolean isWaterTopFootprint(int x, int y, int z) {
        for (int i = 0; i < 4; i++) {
            // The inner 2×2 must be the water block itself as a source, each with air directly
            // above.
            int bx = x + (i >> 1), bz = z + (i & 1);
            BlockState s = stateAt(bx, y, bz);
            if (s.getBlock() != Blocks.WATER || !s.getFluidState().isSource()
                    || !stateAt(bx, y + 1, bz).isAir()) return false;
        }
        // The 4×4 square around the footprint, minus its inner 2×2, gives the 12 ring cells; those
        // on the section edge are read from the level through stateAt.
        for (int dx = -1; dx <= 2; dx++) for (int dz = -1; dz <= 2; dz++) {
            boolean inside = dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1;
            if (!inside && !isFlatWaterRing(x + dx, y, z + dz)) return false;
        }
        return true;
    }

    private boolean isFlatWaterRing(int x, int y, int z) {
        BlockState s = stateAt(x, y, z);
        FluidState fluid = s.getFluidState();
        // Ring cells are tested by fluid type, so a waterlogged source block passes too, unless
        // water lies on top of it.
        if (fluid.getType().isSame(Fluids.WATER)) {
            return fluid.isSource() && !stateAt(x, y + 1, z).getFluidState().getType().isSame(Fluids.WATER);
        }
        return s.isSolid(); // shore
    }

    public interface WaterEmitter {
        void waterTop(FluidModel model, int x, int y, int z, float height, int[] colors, int[] lightCoords);
    }

    public void emitWaterTop(int x, int y, int z, WaterEmitter out) {
        // Only valid for a position where startsWaterTop is true; that bit is set only when
        // fluidModels is non-null and the state was cached during the scan.
        BlockState state = states[index(x, y, z)];
        FluidModel model = fluidModels.get(state.getFluidState());
        BlockTintSource tint = model.tintSource();
        // Without a tint source the base is -1, so the color is only scaled by the upward lighting
        // factor.
        int base = tint != null ? tint.colorInWorld(state, level, new BlockPos(ox + x, oy + y, oz + z)) : -1;
        int color = ARGB.scaleRGB(base, level.cardinalLighting().up());
        for (int k = 0; k < 4; k++) {
            // Samples the four water blocks of the footprint, corner k = a<<1|b with a along x and
            // b along z.
            BlockPos pos = scratch.set(ox + x + (k >> 1), oy + y, oz + z + (k & 1));
            vertexColor[k] = color;
            // Each vertex takes the brighter of the water block's light and the light of the block
            // above it.
            vertexLight[k] = LightCoordsUtil.max(
                    LightCoordsUtil.getLightCoords(level, pos),
                    LightCoordsUtil.getLightCoords(level, scratch2.setWithOffset(pos, Direction.UP)));
        }
        out.waterTop(model, x, y, z, state.getFluidState().getOwnHeight() - WATER_TOP_INSET,
                vertexColor, vertexLight);
    }

    /** Vanilla lighting for one face corner, taken from the block's first quad on that side. */
    private void lightCorner(int k, Direction d, int t1, int t2) {
        // Called only for exposed corners; fills cornerColor, cornerLight and cornerSet for corner
        // k.
        int i = subIndex[k];
        BlockState state = states[i];
        BlockPos pos = cornerPos.set(ox + (i & 15), oy + (i >> 8), oz + ((i >> 4) & 15));
        collectParts(state, pos);
        try {
            BakedQuad q = null;
            for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                List<BakedQuad> quads = parts.get(partIndex).getQuads(d);
                if (!quads.isEmpty()) { q = quads.getFirst(); break; }
            }
            // Returning early leaves cornerSet false, so emitFace fills this corner from a
            // neighbor.
            if (q == null) return; // no geometry where an exposed bit says there is
            // Ambient occlusion is used only when it is enabled, the block emits no light, and the
            // first part asks for it; otherwise flat lighting is read from the neighbor in
            // direction d.
            if (ambientOcclusion && state.getLightEmission() == 0 && parts.getFirst().useAmbientOcclusion()) {
                lighter.prepareQuadAmbientOcclusion(level, state, pos, q, lightOut);
            } else {
                int light = lighter.getLightCoords(state, level, scratch2.setWithOffset(pos, d));
                lighter.prepareQuadFlat(level, state, pos, light, q, lightOut);
            }
            // The corner's in-face coordinates, for example k = 2 is (1, 0) on axes t1 and t2.
            float a = k >> 1, b = k & 1;
            int vertex = 0;
            for (int v = 0; v < 4; v++) {
                Vector3fc p = q.position(v);
                // Picks the vertex sitting at that corner; if none matches, vertex 0 is used.
                if (Math.abs(p.get(t1) - a) < EPS && Math.abs(p.get(t2) - b) < EPS) { vertex = v; break; }
            }
            cornerColor[k] = lightOut.getColor(vertex);
            cornerLight[k] = lightOut.getLightCoords(vertex);
            cornerSet[k] = true;
        } finally {
            // Clears the shared parts list whether or not lighting succeeded.
            parts.clear();
        }
    }
}
