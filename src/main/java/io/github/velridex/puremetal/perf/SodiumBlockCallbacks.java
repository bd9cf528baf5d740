/*
 * Edits a class tree in place. sites scans renderModel for exactly one qualifying invokedynamic of
 * each kind, and supported reports whether that scan succeeds. apply reruns the same scan and, for
 * each site, adds a field and a lazy getter, then swaps the invokedynamic for a call to that
 * getter. supportsVersion is a separate check on a version string.
 */
package io.github.velridex.puremetal.perf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Bytecode helper for Sodium's BlockRenderer: the isFaceCulled and
 * bufferDefaultModel lambdas created in renderModel are replaced by calls to
 * synthetic getters that create each lambda once and cache it in a field.
 */
public final class SodiumBlockCallbacks {
    private static final String TARGET = "net/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer";
    private static final String CONTEXT = "net/caffeinemc/mods/sodium/client/render/model/AbstractBlockRenderContext";
    private static final String RENDER = "(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)V";
    private static final String CULL = "(Lnet/minecraft/core/Direction;)Z";
    private static final String BUFFER = "(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModelPart;Ljava/util/function/Predicate;Ljava/util/function/Consumer;)V";
    private static final String PREDICATE = "Ljava/util/function/Predicate;";
    private static final String BUFFERER = "Lnet/caffeinemc/mods/sodium/client/services/PlatformModelEmitter$Bufferer;";

    private record Site(MethodNode method, InvokeDynamicInsnNode factory, String suffix, String type) {}

    private SodiumBlockCallbacks() {}

    public static boolean supportsVersion(String raw) {
        // Build metadata after '+' is dropped before the pre-release test. For example, "0.9.2+x"
        // passes, "0.9.2-beta" fails as a pre-release of the minimum, "0.9.3-beta" passes, and
        // "0.9" fails for having two parts.
        int build = raw.indexOf('+');
        if (build >= 0) raw = raw.substring(0, build);
        int pre = raw.indexOf('-');
        String core = pre >= 0 ? raw.substring(0, pre) : raw;
        String[] parts = core.split("\\.");
        if (parts.length != 3) return false;
        int[] parsed = new int[3];
        try {
            for (int i = 0; i < 3; i++) parsed[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException ignored) {
            return false;
        }
        // Arrays.compare orders the three numbers lexicographically, so 0.10.0 counts as newer
        // than 0.9.2.
        int cmp = Arrays.compare(parsed, new int[]{0, 9, 2});
        return cmp > 0 || (cmp == 0 && pre < 0);
    }

    private static List<Site> sites(ClassNode node) {
        // Any member with the puremetal$blockCallback prefix marks the class as already patched,
        // so a second pass finds no sites and makes no changes.
        if (!TARGET.equals(node.name) ||
                node.fields.stream().anyMatch(f -> f.name.startsWith("puremetal$blockCallback")) ||
                node.methods.stream().anyMatch(m -> m.name.startsWith("puremetal$blockCallback"))) return List.of();

        List<Site> found = new ArrayList<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals("renderModel") || !method.desc.equals(RENDER)) continue;
            for (Iterator<AbstractInsnNode> iterator = method.instructions.iterator(); iterator.hasNext(); ) {
                AbstractInsnNode insn = iterator.next();
                if (!(insn instanceof InvokeDynamicInsnNode factory)) continue;
                // Only standard lambda metafactory calls count. Their three bootstrap arguments
                // put the implementation handle at index 1.
                if (!factory.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                        || !factory.bsm.getName().equals("metafactory") || factory.bsmArgs.length != 3) continue;
                if (!(factory.bsmArgs[1] instanceof Handle implementation)) continue;
                if (implementation.getTag() != Opcodes.H_INVOKEVIRTUAL || !implementation.getOwner().equals(CONTEXT)) continue;
                String suffix, type;
                if (implementation.getName().equals("isFaceCulled") && implementation.getDesc().equals(CULL) && factory.name.equals("test")) {
                    suffix = "Cull"; type = PREDICATE;
                } else if (implementation.getName().equals("bufferDefaultModel") && implementation.getDesc().equals(BUFFER) && factory.name.equals("emit")) {
                    suffix = "Buffer"; type = BUFFERER;
                } else {
                    continue;
                }
                // This descriptor shows that the lambda captures exactly one value, a
                // BlockRenderer. That is why the getter can rebuild it from this alone.
                if (factory.desc.equals("(L" + TARGET + ";)" + type)) found.add(new Site(method, factory, suffix, type));
            }
        }
        // Anything other than exactly one Cull site and one Buffer site, including duplicates, is
        // treated as an unknown shape and yields no sites.
        return found.size() == 2 && !found.get(0).suffix.equals(found.get(1).suffix) ? found : List.of();
    }

    public static boolean supported(ClassNode node) {
        return sites(node).size() == 2;
    }

    public static boolean apply(ClassNode node) {
        List<Site> sites = sites(node);
        // Empty when the class is not the target, is already patched, or has a different shape.
        if (sites.isEmpty()) return false;
        for (Site s : sites) {
            String name = "puremetal$blockCallback" + s.suffix;
            // The field starts null, and the getter treats null as not yet created.
            node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, name, s.type, null, null));
            MethodNode getter = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC,
                    name, "()" + s.type, null, null);
            InsnList code = getter.instructions;
            LabelNode cached = new LabelNode();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, name, s.type));
            code.add(new JumpInsnNode(Opcodes.IFNONNULL, cached));
            // Two copies of this are pushed: the lower one is the receiver for PUTFIELD and the
            // upper one is captured by the factory. That is why maxStack is 2.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // The bootstrap arguments are cloned so the new instruction does not share its array
            // with the original one.
            code.add(new InvokeDynamicInsnNode(s.factory.name, s.factory.desc, s.factory.bsm, s.factory.bsmArgs.clone()));
            code.add(new FieldInsnNode(Opcodes.PUTFIELD, node.name, name, s.type));
            code.add(cached);
            // The jump target needs a stack map frame. The locals match the method entry and the
            // stack is empty, so F_SAME describes it.
            code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, name, s.type));
            code.add(new InsnNode(Opcodes.ARETURN));
            getter.maxStack = 2;
            getter.maxLocals = 1;
            node.methods.add(getter);
            // The stack effect is the same as before: the BlockRenderer operand that the factory
            // consumed becomes the getter's receiver, and the cached object replaces the newly
            // created one.
            s.method.instructions.set(s.factory, new MethodInsnNode(Opcodes.INVOKESPECIAL, node.name, name, "()" + s.type, false));
        }
        return true;
    }
}
