/*
 * Shape checks for the Sodium classes that the Sodium terrain LOD mixins touch. Each method takes
 * the class tree of one Sodium class, read without transformers, and answers whether it still has
 * the members, descriptors and call sites those mixins hook or cast to. The plugin runs them in a
 * chain and applies the LOD mixins only when every one passes. Nothing is changed in the trees.
 */
package io.github.velridex.puremetal.lod.sodium;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Bytecode checks for Sodium's meshing task, render section manager, render section, build
 * output, build context, cloned section context and per-worker render cache.
 */
public final class SodiumLodSupport {
    private static final String SODIUM = "net/caffeinemc/mods/sodium/client/";
    private static final String COMPILE = SODIUM + "render/chunk/compile/";
    private static final String SECTION = SODIUM + "render/chunk/RenderSection";
    private static final String OUTPUT = COMPILE + "ChunkBuildOutput";
    private static final String BUFFERS = COMPILE + "ChunkBuildBuffers";
    private static final String CACHE = COMPILE + "pipeline/BlockRenderCache";
    private static final String SLICE = SODIUM + "world/LevelSlice";
    private static final String BLOCK_RENDERER = COMPILE + "pipeline/BlockRenderer";
    private static final String FLUID_RENDERER = COMPILE + "pipeline/FluidRenderer";
    private static final String COLLECTOR = SODIUM + "render/chunk/translucent_sorting/TranslucentGeometryCollector";
    private static final String EXECUTE = "(L" + COMPILE + "ChunkBuildContext;L" + SODIUM
            + "util/task/CancellationToken;)L" + OUTPUT + ";";
    /** renderModel(BlockStateModel, BlockState, BlockPos pos, BlockPos offset): the per-block hook. */
    private static final String RENDER_MODEL = "(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/core/BlockPos;)V";
    /** FluidRenderer.render(LevelSlice, BlockState, FluidState, BlockPos, BlockPos, collector, buffers): the per-fluid hook. */
    private static final String RENDER_FLUID = "(L" + SLICE + ";Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/world/level/material/FluidState;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/core/BlockPos;L" + COLLECTOR + ";L" + BUFFERS + ";)V";
    /** prepare(buffers, slice, collector): where the section pass begins, with all three at hand. */
    private static final String PREPARE = "(L" + BUFFERS + ";L" + SLICE + ";L" + COLLECTOR + ";)V";
    private static final String UPDATE_WITH_RESULT = "(L" + SODIUM + "render/viewport/Viewport;L" + SECTION
            + ";L" + OUTPUT + ";Ljava/util/List;)I";

    private SodiumLodSupport() {
    }

    /**
     * ChunkBuilderMeshingTask: an instance execute(ChunkBuildContext, CancellationToken) returning
     * ChunkBuildOutput, making exactly one call each to BlockRenderer.prepare,
     * BlockRenderer.renderModel and FluidRenderer.render, and a renderContext field holding the
     * cloned section context.
     */
    public static boolean meshingTask(ClassNode node) {
        if (!(COMPILE + "tasks/ChunkBuilderMeshingTask").equals(node.name)
                || !hasField(node, "renderContext", "L" + SODIUM + "world/cloned/ChunkRenderContext;"))
            return false;
        MethodNode execute = instanceMethod(node, "execute", EXECUTE);
        // The hooks wrap these calls, so each must be there exactly once; a second site would be
        // wrapped too and a missing one would leave the section half meshed.
        return execute != null
                && calls(execute, Opcodes.INVOKEVIRTUAL, BLOCK_RENDERER, "prepare", PREPARE) == 1
                && calls(execute, Opcodes.INVOKEVIRTUAL, BLOCK_RENDERER, "renderModel", RENDER_MODEL) == 1
                && calls(execute, Opcodes.INVOKEVIRTUAL, FLUID_RENDERER, "render", RENDER_FLUID) == 1;
    }

    /**
     * RenderSectionManager: instance updateWithResult and prepareFrame for the two injections, and
     * the public scheduleRebuild the mixin shadows.
     */
    public static boolean renderManager(ClassNode node) {
        MethodNode schedule = instanceMethod(node, "scheduleRebuild", "(IIIZ)V");
        return (SODIUM + "render/chunk/RenderSectionManager").equals(node.name)
                && instanceMethod(node, "updateWithResult", UPDATE_WITH_RESULT) != null
                && instanceMethod(node, "prepareFrame", "(Lorg/joml/Vector3dc;)V") != null
                && schedule != null && (schedule.access & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * RenderSection: a class (not an interface) the LOD state can be added to, with the disposal
     * flag and section coordinates the manager mixin reads.
     */
    public static boolean renderSection(ClassNode node) {
        return SECTION.equals(node.name) && addable(node)
                && instanceMethod(node, "isDisposed", "()Z") != null
                && instanceMethod(node, "getChunkX", "()I") != null
                && instanceMethod(node, "getChunkY", "()I") != null
                && instanceMethod(node, "getChunkZ", "()I") != null;
    }

    /** ChunkBuildOutput: a class the LOD state can be added to. */
    public static boolean buildOutput(ClassNode node) {
        return OUTPUT.equals(node.name) && addable(node);
    }

    /** ChunkBuildContext: the public buffers and cache fields the meshing hook reads. */
    public static boolean buildContext(ClassNode node) {
        return (COMPILE + "ChunkBuildContext").equals(node.name)
                && hasPublicField(node, "buffers", "L" + BUFFERS + ";")
                && hasPublicField(node, "cache", "L" + CACHE + ";");
    }

    /** ChunkRenderContext: getOrigin() giving the section position the pass begins at. */
    public static boolean renderContext(ClassNode node) {
        return (SODIUM + "world/cloned/ChunkRenderContext").equals(node.name)
                && instanceMethod(node, "getOrigin", "()Lnet/minecraft/core/SectionPos;") != null;
    }

    /** BlockRenderCache: the worker's level slice and block model set. */
    public static boolean renderCache(ClassNode node) {
        return CACHE.equals(node.name)
                && instanceMethod(node, "getWorldSlice", "()L" + SLICE + ";") != null
                && instanceMethod(node, "getBlockModels", "()Lnet/minecraft/client/renderer/block/BlockStateModelSet;") != null;
    }

    /**
     * A non-interface class without members already named with the puremetal$ prefix, so an
     * interface can be added and the mixin's fields and methods land under their own names.
     */
    private static boolean addable(ClassNode node) {
        return (node.access & Opcodes.ACC_INTERFACE) == 0
                && node.fields.stream().noneMatch(field -> field.name.startsWith("puremetal$"))
                && node.methods.stream().noneMatch(method -> method.name.startsWith("puremetal$"));
    }

    /** The first non-static method with this name and descriptor, or null. */
    private static MethodNode instanceMethod(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods)
            if (method.name.equals(name) && method.desc.equals(desc) && (method.access & Opcodes.ACC_STATIC) == 0)
                return method;
        return null;
    }

    private static boolean hasField(ClassNode node, String name, String desc) {
        return node.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(desc)
                && (field.access & Opcodes.ACC_STATIC) == 0);
    }

    private static boolean hasPublicField(ClassNode node, String name, String desc) {
        return node.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(desc)
                && (field.access & Opcodes.ACC_PUBLIC) != 0 && (field.access & Opcodes.ACC_STATIC) == 0);
    }

    /** How many calls with exactly this opcode, owner, name and descriptor the method makes. */
    private static int calls(MethodNode method, int opcode, String owner, String name, String desc) {
        int count = 0;
        for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof MethodInsnNode call && call.getOpcode() == opcode && call.owner.equals(owner)
                    && call.name.equals(name) && call.desc.equals(desc))
                count++;
        return count;
    }
}
