/*
 * Rewrites the bytecode of Fabric's FluidRenderingImpl so that its vanilla-default path reuses one
 * prebuilt ScopedValue carrier, and its other render path binds through
 * ScopedFluidCallbacks.where. sites() first checks that the class has exactly the expected shape.
 * That means a static initializer that only creates the two ScopedValue keys, no members carrying
 * the puremetal prefix, and in each of render and renderVanillaDefault a single where call whose
 * carrier runs one Runnable lambda. apply() then adds the shared carrier, built at the end of the
 * initializer, and swaps the two call sites. On any mismatch, sites() finds nothing and the class
 * is left untouched.
 */
package io.github.velridex.puremetal.perf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class FabricFluidCallbacks {
    /**
     * This is the internal name of the rewritten class, and every owner check on fields, calls and
     * lambda handles compares against it.
     */
    private static final String TARGET = "net/fabricmc/fabric/impl/client/rendering/fluid/FluidRenderingImpl";
    /**
     * Every added member starts with this prefix, so finding one marks an already-rewritten class,
     * which sites() then refuses.
     */
    private static final String PREFIX = "puremetal$fluidCallback";
    private static final String CARRIER = "Ljava/lang/ScopedValue$Carrier;";
    /**
     * This descriptor of ScopedValue.where(ScopedValue, Object) is used both to find the original
     * call and to build its replacements.
     */
    private static final String WHERE = "(Ljava/lang/ScopedValue;Ljava/lang/Object;)Ljava/lang/ScopedValue$Carrier;";
    private static final String VANILLA_CARRIER = PREFIX + "VanillaCarrier";

    /**
     * Describes one rewrite point: the method, its where call, and the two instructions that push
     * that call's key and value. The vanilla flag marks the renderVanillaDefault site.
     */
    private record Site(
            MethodNode method,
            MethodInsnNode where,
            AbstractInsnNode key,
            AbstractInsnNode value,
            boolean vanilla
    ) {
    }

    private FabricFluidCallbacks() {
    }

    /**
     * Accepts exactly 6.0.6, or 6.0.6 followed by a plus and build metadata. For example,
     * "6.0.6+build" passes and "6.0.60" fails.
     */
    public static boolean supportsVersion(String version) {
        return version.equals("6.0.6") || version.startsWith("6.0.6+");
    }

    /**
     * Pseudo-nodes in ASM have negative opcodes. This returns the nearest earlier real
     * instruction, or null at the start of the list.
     */
    private static AbstractInsnNode previousCode(AbstractInsnNode insn) {
        AbstractInsnNode previous = insn.getPrevious();

        // Skip labels, line numbers and frames.
        while (previous != null && previous.getOpcode() < 0)
            previous = previous.getPrevious();

        return previous;
    }

    /**
     * Returns true only for a GETSTATIC of the named ScopedValue field on the target. A null
     * instruction fails the pattern match and yields false.
     */
    private static boolean keyField(AbstractInsnNode insn, String name) {
        return insn instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETSTATIC
                && field.owner.equals(TARGET)
                && field.name.equals(name)
                && field.desc.equals("Ljava/lang/ScopedValue;");
    }

    /**
     * Returns the static initializer only when its real instructions are exactly the two key
     * creations and stores in the order of names. Any extra code yields null, so apply always has
     * a known RETURN to insert before.
     */
    private static MethodNode initializer(ClassNode node) {
        MethodNode init = node.methods.stream()
                .filter(method -> method.name.equals("<clinit>") && method.desc.equals("()V"))
                .findFirst()
                .orElse(null);

        if (init == null)
            return null;

        List<AbstractInsnNode> code = new ArrayList<>();

        for (AbstractInsnNode insn : init.instructions)
            if (insn.getOpcode() >= 0)
                code.add(insn);

        // Expect exactly two ScopedValue.newInstance() stores followed by RETURN.
        if (code.size() != 5 || code.get(4).getOpcode() != Opcodes.RETURN)
            return null;

        String[] names = {"CURRENT_DEFAULT_RENDERER", "IS_RENDERING_VANILLA_DEFAULT"};

        // Even positions must hold the newInstance calls, and odd positions the matching PUTSTATIC
        // of each name in turn.
        for (int i = 0; i < names.length; i++) {
            if (!(code.get(i * 2) instanceof MethodInsnNode create)
                    || create.getOpcode() != Opcodes.INVOKESTATIC
                    || !create.owner.equals("java/lang/ScopedValue")
                    || !create.name.equals("newInstance")
                    || !create.desc.equals("()Ljava/lang/ScopedValue;")) {
                return null;
            }

            if (!(code.get(i * 2 + 1) instanceof FieldInsnNode field)
                    || field.getOpcode() != Opcodes.PUTSTATIC
                    || !field.owner.equals(TARGET)
                    || !field.name.equals(names[i])
                    || !field.desc.equals("Ljava/lang/ScopedValue;")) {
                return null;
            }
        }

        return init;
    }

    private static List<Site> sites(ClassNode node) {
        // A second pass over an already-rewritten class finds prefixed members and returns
        // nothing, so apply never rewrites the same class twice.
        if (!TARGET.equals(node.name)
                || initializer(node) == null
                || node.fields.stream().anyMatch(field -> field.name.startsWith(PREFIX))
                || node.methods.stream().anyMatch(method -> method.name.startsWith(PREFIX))) {
            return List.of();
        }

        // Both keys must also be declared as static final ScopedValue fields, matching what the
        // initializer was checked to store.
        for (String name : List.of("CURRENT_DEFAULT_RENDERER", "IS_RENDERING_VANILLA_DEFAULT"))
            if (node.fields.stream()
                    .noneMatch(field -> field.name.equals(name)
                            && field.desc.equals("Ljava/lang/ScopedValue;")
                            && (field.access & Opcodes.ACC_FINAL) != 0
                            && (field.access & Opcodes.ACC_STATIC) != 0)) {
                return List.of();
            }

        List<Site> found = new ArrayList<>();

        for (MethodNode method : node.methods) {
            // Number of values captured by the Runnable lambda passed to Carrier.run.
            int captures = method.name.equals("render") ? 7 : method.name.equals("renderVanillaDefault") ? 6 : 0;

            // Any method other than the two render entry points gets captures 0 and is skipped,
            // and so are instance methods.
            if (captures == 0 || (method.access & Opcodes.ACC_STATIC) == 0)
                continue;

            List<MethodInsnNode> bindings = new ArrayList<>();
            int factories = 0;

            // The loop counts every matching where call and every qualifying lambda factory in the
            // method. Each must occur exactly once.
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.owner.equals("java/lang/ScopedValue")
                        && call.name.equals("where")
                        && call.desc.equals(WHERE)) {
                    bindings.add(call);
                }

                // Matches a LambdaMetafactory invokedynamic that builds a Runnable from a static,
                // non-interface method of the target class, with ()V as both the functional and
                // the instantiated signature.
                if (insn instanceof InvokeDynamicInsnNode factory
                        && factory.name.equals("run")
                        && Type.getReturnType(factory.desc).equals(Type.getType(Runnable.class))
                        && factory.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                        && factory.bsm.getName().equals("metafactory")
                        && factory.bsmArgs.length == 3
                        && factory.bsmArgs[0].equals(Type.getMethodType("()V"))
                        && factory.bsmArgs[2].equals(Type.getMethodType("()V"))
                        && factory.bsmArgs[1] instanceof Handle impl
                        && impl.getTag() == Opcodes.H_INVOKESTATIC
                        && impl.getOwner().equals(TARGET)
                        && !impl.isInterface()) {
                    Type[] args = Type.getArgumentTypes(factory.desc);

                    // The lambda must capture exactly the expected number of values, all of object
                    // sort (array and primitive captures fail). Its implementation method must
                    // take exactly those types and return void.
                    if (args.length == captures
                            && impl.getDesc().equals(Type.getMethodDescriptor(Type.VOID_TYPE, args))
                            && Arrays.stream(args).allMatch(type -> type.getSort() == Type.OBJECT)) {
                        // The new Runnable must go straight into Carrier.run, with only
                        // pseudo-instructions allowed in between.
                        AbstractInsnNode next = factory.getNext();

                        while (next != null && next.getOpcode() < 0)
                            next = next.getNext();

                        if (next instanceof MethodInsnNode consumer
                                && consumer.getOpcode() == Opcodes.INVOKEVIRTUAL
                                && consumer.owner.equals("java/lang/ScopedValue$Carrier")
                                && consumer.name.equals("run")
                                && consumer.desc.equals("(Ljava/lang/Runnable;)V")) {
                            factories++;
                        }
                    }
                }
            }

            // Ambiguity in either render method abandons the whole rewrite, not just that method.
            if (bindings.size() != 1 || factories != 1)
                return List.of();

            // The two real instructions before where are taken as its arguments, key first, then
            // value, matching push order.
            MethodInsnNode where = bindings.getFirst();
            AbstractInsnNode value = previousCode(where);
            AbstractInsnNode key = value == null ? null : previousCode(value);
            // The six-capture method is renderVanillaDefault, whose binding must key
            // IS_RENDERING_VANILLA_DEFAULT.
            boolean vanilla = captures == 6;

            if (!keyField(key, vanilla ? "IS_RENDERING_VANILLA_DEFAULT" : "CURRENT_DEFAULT_RENDERER"))
                return List.of();

            // The vanilla site must bind a constant null, the same on every call, which is what
            // allows a single carrier to be shared. The other site must load local slot 7.
            if (vanilla ? value.getOpcode() != Opcodes.ACONST_NULL
                    : !(value instanceof VarInsnNode load
                            && load.getOpcode() == Opcodes.ALOAD
                            && load.var == 7)) {
                return List.of();
            }

            found.add(new Site(method, where, key, value, vanilla));
        }

        // Success needs exactly one site of each kind. For example, two static methods named
        // render would both be non-vanilla, and the result would be empty.
        return found.size() == 2 && found.get(0).vanilla != found.get(1).vanilla
                ? found
                : List.of();
    }

    /**
     * Runs the same matching that apply uses, without changing the node.
     */
    public static boolean supported(ClassNode node) {
        return !sites(node).isEmpty();
    }

    /**
     * Checks only the class name, the Fabric DefaultRenderer interface and the absence of
     * puremetal$fluid members. Method bodies are not inspected.
     */
    public static boolean supportsOwner(ClassNode node) {
        return node.name.equals("net/caffeinemc/mods/sodium/fabric/render/FluidRendererImpl$DefaultRenderContext")
                && node.interfaces.contains("net/fabricmc/fabric/api/client/render/fluid/v1/FluidRendering$DefaultRenderer")
                && node.fields.stream().noneMatch(field -> field.name.startsWith("puremetal$fluid"))
                && node.methods.stream().noneMatch(method -> method.name.startsWith("puremetal$fluid"));
    }

    /**
     * Returns false with the node unchanged when matching fails. Otherwise the node is changed in
     * place and true is returned.
     */
    public static boolean apply(ClassNode node) {
        List<Site> sites = sites(node);

        if (sites.isEmpty())
            return false;

        // The initializer cannot be null here, because sites() already required a matching one.
        MethodNode init = initializer(node);
        // The new final field is assigned only by the initializer code inserted below.
        node.fields.add(new FieldNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                VANILLA_CARRIER,
                CARRIER,
                null,
                null
        ));

        // Build the vanilla carrier once in the static initializer, before its RETURN.
        InsnList create = new InsnList();
        create.add(new FieldInsnNode(
                Opcodes.GETSTATIC,
                TARGET,
                "IS_RENDERING_VANILLA_DEFAULT",
                "Ljava/lang/ScopedValue;"
        ));
        create.add(new InsnNode(Opcodes.ACONST_NULL));
        create.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/ScopedValue", "where", WHERE, false));
        create.add(new FieldInsnNode(Opcodes.PUTSTATIC, TARGET, VANILLA_CARRIER, CARRIER));
        // Walking back past trailing pseudo-nodes reaches the RETURN. The carrier is therefore
        // stored after IS_RENDERING_VANILLA_DEFAULT has been assigned.
        AbstractInsnNode end = init.instructions.getLast();

        while (end.getOpcode() < 0)
            end = end.getPrevious();

        init.instructions.insertBefore(end, create);
        // The inserted sequence holds at most two stack values, the key and null.
        init.maxStack = Math.max(init.maxStack, 2);

        for (Site site : sites) {
            // Removing the key and value pushes and replacing where with a GETSTATIC leaves the
            // stack depth unchanged. One carrier, now shared, still feeds Carrier.run.
            if (site.vanilla) {
                site.method.instructions.remove(site.key);
                site.method.instructions.remove(site.value);
                site.method.instructions.set(site.where, new FieldInsnNode(
                        Opcodes.GETSTATIC,
                        TARGET,
                        VANILLA_CARRIER,
                        CARRIER
                ));
            } else {
                // The replacement has the same descriptor, so the key and local pushed before it
                // still match. Only the callee changes.
                site.method.instructions.set(site.where, new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        "io/github/velridex/puremetal/perf/ScopedFluidCallbacks",
                        "where",
                        WHERE,
                        false
                ));
            }
        }

        return true;
    }
}
