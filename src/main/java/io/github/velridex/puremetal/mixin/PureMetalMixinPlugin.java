/*
 * Decides, for each mixin, whether the Mixin framework should apply it. The decision uses system
 * properties, whether Sodium is loaded, mod versions and the bytecode shape of the target or
 * related classes. Checks that inspect Sodium internals run at most once, and their answers are
 * cached in static fields behind synchronized accessors, so later mixins in the same group reuse
 * the result and each warning is logged once. Class bytes come either from Mixin's bytecode
 * provider or straight from the class loader as a resource, and ASM parses them. After a
 * callback-cache mixin is applied, postApply hands the merged target to its helper for a further
 * rewrite and logs whether that rewrite took effect.
 */
package io.github.velridex.puremetal.mixin;

import io.github.velridex.puremetal.backend.DistantHorizonsExperiment;
import io.github.velridex.puremetal.lod.sodium.SodiumLodSupport;
import io.github.velridex.puremetal.lod.sodium.WaterTopHook;
import io.github.velridex.puremetal.perf.FabricFluidCallbacks;
import io.github.velridex.puremetal.perf.SodiumBlockCallbacks;
import io.github.velridex.puremetal.scale.SodiumSettingsFingerprint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class PureMetalMixinPlugin implements IMixinConfigPlugin {
	private static final Logger LOGGER = LoggerFactory.getLogger("Pure Metal");
	/**
	 * Read once when the class loads. Every Sodium-only branch tests it first, so no Sodium class
	 * is inspected when Sodium is absent.
	 */
	private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");
	/**
	 * Null means not checked yet. Each of these is set on the first query and never reset for the
	 * rest of the run.
	 */
	private static Boolean sodiumMemoryTrimSupported;
	private static Boolean sodiumOptionListSupported;
	private static Boolean sodiumLodSupported;
	/**
	 * Holds the name of the matched visibility call, or null. The separate checked flag is needed
	 * because null is also a valid cached answer.
	 */
	private static String sodiumFluidTop;
	private static boolean sodiumFluidTopChecked;

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null means no refmap is supplied by this plugin.
		return null;
	}

	/**
	 * Rules are tried in order and the first matching rule decides, so order matters. Narrower
	 * names such as the DefaultFluidRenderer rule must come before the broader ".lod.sodium." and
	 * ".lod." fragments. A mixin that matches no rule is applied.
	 */
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		if (mixinClassName.endsWith(".compat.DistantHorizonsApiMixin"))
			return DistantHorizonsExperiment.enabled();
		if (mixinClassName.endsWith(".perf.sodium.FluidDefaultContextMixin")) {
			// Boolean.getBoolean is true only when the system property is set to "true"
			// (case-insensitive). An absent property counts as false.
			if (!SODIUM || Boolean.getBoolean("puremetal.disableFluidCallbacks"))
				return false;
			var container = FabricLoader.getInstance().getModContainer("sodium");
			// The Sodium version is gated by the same SodiumBlockCallbacks version test used for
			// the block callback mixin.
			var version = container
					.map(modContainer -> modContainer.getMetadata().getVersion().getFriendlyString())
					.filter(SodiumBlockCallbacks::supportsVersion);
			if (version.isEmpty())
				return false;
			try {
				// The target is read without running transformers. Any failure, such as the class
				// not being found, turns into false rather than failing the load.
				return FabricFluidCallbacks.supportsOwner(MixinService.getService().getBytecodeProvider()
						.getClassNode(targetClassName, false));
			} catch (Exception unavailable) {
				return false;
			}
		}
		if (mixinClassName.endsWith(".perf.FabricFluidCallbacksMixin")) {
			if (Boolean.getBoolean("puremetal.disableFluidCallbacks"))
				return false;
			var container = FabricLoader.getInstance().getModContainer("fabric-rendering-fluids-v1");
			var version = container
					.map(modContainer -> modContainer.getMetadata().getVersion().getFriendlyString())
					.filter(FabricFluidCallbacks::supportsVersion);
			if (version.isEmpty())
				return false;
			try {
				return FabricFluidCallbacks.supported(MixinService.getService().getBytecodeProvider()
						.getClassNode(targetClassName, false));
			} catch (Exception unavailable) {
				return false;
			}
		}
		if (mixinClassName.endsWith(".perf.sodium.BlockRendererCallbacksMixin")) {
			if (!SODIUM || Boolean.getBoolean("puremetal.disableSodiumBlockCallbacks"))
				return false;
			var container = FabricLoader.getInstance().getModContainer("sodium");
			var version = container
					.map(modContainer -> modContainer.getMetadata().getVersion().getFriendlyString())
					.filter(SodiumBlockCallbacks::supportsVersion);
			if (version.isEmpty())
				return false;
			try {
				return SodiumBlockCallbacks.supported(MixinService.getService().getBytecodeProvider()
						.getClassNode(targetClassName, false));
			} catch (Exception unavailable) {
				return false;
			}
		}
		// The Sodium version of each group applies only when Sodium is loaded and its cached shape
		// check passes.
		if (mixinClassName.contains(".memory.sodium."))
			return SODIUM && isSodiumMemoryTrimSupported(targetClassName);
		if (mixinClassName.contains(".ui.sodium."))
			return SODIUM && isSodiumOptionListSupported();
		// Needs one of the two properties. Comparing the booleans with == means
		// ".diagnostics.sodium." mixins apply only with Sodium, and all other diagnostics mixins
		// apply only without it.
		if (mixinClassName.contains(".diagnostics."))
			return (Boolean.getBoolean("puremetal.terrainDiagnostics")
					|| Boolean.getBoolean("puremetal.terrainOcclusionProbe"))
					&& mixinClassName.contains(".diagnostics.sodium.") == SODIUM;
		if (mixinClassName.endsWith(".perf.TerrainShaderProofMixin"))
			return Boolean.getBoolean("puremetal.terrainOcclusionProbe");
		if (mixinClassName.endsWith(".perf.PalettedContainerMixin"))
			return !Boolean.getBoolean("puremetal.disablePaletteScratch");
		if (mixinClassName.endsWith(".MinecraftBenchMixin"))
			return Integer.getInteger("puremetal.bench", 0) > 0 || Boolean.getBoolean("puremetal.profile")
					|| Boolean.getBoolean("puremetal.terrainDiagnostics")
					|| Boolean.getBoolean("puremetal.terrainOcclusionProbe");
		if (mixinClassName.endsWith(".lod.LodTextureShaderMixin"))
			return Boolean.parseBoolean(System.getProperty("puremetal.experimentalLodTextures", "true"))
					|| Boolean.parseBoolean(System.getProperty("puremetal.rgssEarlyOut", "true"));
		// Both fluid-renderer mixins share one cached scan, and each applies only when the scanned
		// call name equals the call it targets. For example, a scan result of
		// "isFullBlockFluidSideVisible" enables only the SideVisibleMixin, so at most one of the
		// two applies.
		if (mixinClassName.contains(".lod.sodium.DefaultFluidRenderer")) {
			String top = SODIUM ? sodiumFluidTopCall(targetClassName) : null;
			String wanted = mixinClassName.endsWith("SideVisibleMixin")
					? "isFullBlockFluidSideVisible" : "isFullBlockFluidVisible";
			boolean supported = wanted.equals(top);
			if (supported)
				WaterTopHook.setSupported(true);
			else if (SODIUM && top == null && mixinClassName.endsWith(".DefaultFluidRendererMixin"))
				LOGGER.info("Pure Metal: Terrain LOD keeps Sodium's water surfaces as they are, "
						+ "this Sodium version is not supported");
			return supported;
		}
		if (mixinClassName.contains(".lod.sodium."))
			return SODIUM && isSodiumLodSupported();
		// Generic LOD mixins apply only when Sodium is absent.
		if (mixinClassName.contains(".lod."))
			return !SODIUM;
		return true;
	}

	private static synchronized boolean isSodiumLodSupported() {
		if (sodiumLodSupported == null) {
			sodiumLodSupported = checkSodiumLod();
			if (!sodiumLodSupported)
				LOGGER.warn("Pure Metal: Terrain LOD skipped, "
						+ "this Sodium version's chunk mesher does not match");
		}
		return sodiumLodSupported;
	}

	/**
	 * Each Sodium class must pass its own SodiumLodSupport shape check. The && chain stops at the
	 * first failure, so later classes are not read, and any Throwable, including a missing class,
	 * yields false.
	 */
	private static boolean checkSodiumLod() {
		try {
			var provider = MixinService.getService().getBytecodeProvider();
			return SodiumLodSupport.meshingTask(provider.getClassNode(
					"net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", false))
					&& SodiumLodSupport.renderManager(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", false))
					&& SodiumLodSupport.renderSection(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", false))
					&& SodiumLodSupport.buildOutput(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput", false))
					&& SodiumLodSupport.buildContext(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext", false))
					&& SodiumLodSupport.renderContext(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext", false))
					&& SodiumLodSupport.renderCache(provider.getClassNode(
							"net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache", false));
		} catch (Throwable unavailable) {
			return false;
		}
	}

	/**
	 * Only the target class from the first call is inspected. Any later memory mixin reuses that
	 * answer even if it targets a different class.
	 */
	private static synchronized boolean isSodiumMemoryTrimSupported(String targetClassName) {
		if (sodiumMemoryTrimSupported == null) {
			sodiumMemoryTrimSupported = checkSodiumMemoryTrimTarget(targetClassName);
			if (!sodiumMemoryTrimSupported)
				LOGGER.warn("Pure Metal: Sodium memory trim skipped, this Sodium version is not supported");
		}
		return sodiumMemoryTrimSupported;
	}

	private static synchronized boolean isSodiumOptionListSupported() {
		if (sodiumOptionListSupported == null) {
			// The jar fingerprint is checked first, and the bytecode inspection runs only when it
			// matches. Failure is logged at debug level only.
			sodiumOptionListSupported = hasVerifiedSodiumSettings()
					&& checkSodiumOptionList();
			if (!sodiumOptionListSupported) {
				LOGGER.debug("Pure Metal: Sodium options note and card skipped, settings classes are not verified");
			}
		}
		return sodiumOptionListSupported;
	}

	/**
	 * The Sodium mod container's findPath is passed so the fingerprint can resolve files inside
	 * Sodium. When there is no Sodium container, the result is false.
	 */
	private static boolean hasVerifiedSodiumSettings() {
		return FabricLoader.getInstance().getModContainer("sodium")
				.map(mod -> SodiumSettingsFingerprint.matches(mod::findPath))
				.orElse(false);
	}

	private static boolean checkSodiumOptionList() {
		try {
			// SKIP_FRAMES keeps the method code and the local variable tables that
			// hasRenderAllPagesLocals inspects. The other two classes are read with SKIP_CODE
			// because only their member signatures are checked.
			var list = readClass("net/caffeinemc/mods/sodium/client/gui/widgets/OptionListWidget",
					ClassReader.SKIP_FRAMES);
			var parent = readClass("net/caffeinemc/mods/sodium/client/gui/widgets/AbstractParentWidget");
			var mod = readClass("net/caffeinemc/mods/sodium/client/config/structure/ModOptions");
			return hasField(list, "entryHeight", "I") && hasRenderAllPagesLocals(list)
					&& hasMethod(parent, "addRenderableChild",
							"(Lnet/minecraft/client/gui/components/events/GuiEventListener;)Lnet/minecraft/client/gui/components/events/GuiEventListener;")
					&& hasMethod(mod, "configId", "()Ljava/lang/String;");
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Finds renderAllPages(Screen, int, int, int) returning int. It requires an int in local slot
	 * 5, a ModOptions in slot 7 and a Page in slot 12, plus a call to addRenderableChild owned by
	 * OptionListWidget and a NEW of its SectionInfo. The first method matching the name and
	 * descriptor decides, and the result is false when there is none.
	 */
	private static boolean hasRenderAllPagesLocals(ClassNode list) {
		String listName = "net/caffeinemc/mods/sodium/client/gui/widgets/OptionListWidget";
		String modName = "Lnet/caffeinemc/mods/sodium/client/config/structure/ModOptions;";
		for (MethodNode m : list.methods) {
			if (!"renderAllPages".equals(m.name)
					|| !"(Lnet/minecraft/client/gui/screens/Screen;III)I".equals(m.desc))
				continue;
			// Local variable tables exist only when the class was compiled with debug information,
			// and without them the slots cannot be verified.
			if (m.localVariables == null || m.instructions == null)
				return false;
			// Slots are matched by index and descriptor only, so a renamed local still counts.
			boolean height = m.localVariables.stream().anyMatch(
					v -> v.index == 5 && "I".equals(v.desc));
			boolean mod = m.localVariables.stream().anyMatch(
					v -> v.index == 7 && modName.equals(v.desc));
			boolean page = m.localVariables.stream().anyMatch(
					v -> v.index == 12
							&& "Lnet/caffeinemc/mods/sodium/client/config/structure/Page;"
									.equals(v.desc));
			boolean add = false;
			boolean section = false;
			for (var insn : m.instructions) {
				// The call counts only when its owner is OptionListWidget itself. A call recorded
				// against another owner does not count.
				if (insn instanceof MethodInsnNode call && listName.equals(call.owner)
						&& "addRenderableChild".equals(call.name))
					add = true;
				if (insn instanceof TypeInsnNode type && insn.getOpcode() == Opcodes.NEW
						&& (listName + "$SectionInfo").equals(type.desc))
					section = true;
			}
			return height && mod && page && add && section;
		}
		return false;
	}

	private static boolean hasField(ClassNode node, String name, String desc) {
		return node.fields.stream().anyMatch(f -> name.equals(f.name) && desc.equals(f.desc));
	}

	private static boolean hasMethod(ClassNode node, String name, String desc) {
		return node.methods.stream().anyMatch(m -> name.equals(m.name) && desc.equals(m.desc));
	}

	private static ClassNode readClass(String internalName) throws IOException {
		return readClass(internalName, ClassReader.SKIP_CODE);
	}

	private static ClassNode readClass(String internalName, int flags) throws IOException {
		// Reads the class file straight from this plugin's class loader instead of the Mixin
		// provider. A missing resource throws FileNotFoundException, which the callers catch as a
		// Throwable and treat as unsupported.
		try (var in = PureMetalMixinPlugin.class.getClassLoader()
				.getResourceAsStream(internalName + ".class")) {
			if (in == null)
				throw new FileNotFoundException(internalName);
			var node = new ClassNode();
			new ClassReader(in).accept(node, flags);
			return node;
		}
	}

	private static synchronized String sodiumFluidTopCall(String targetClassName) {
		if (!sodiumFluidTopChecked) {
			sodiumFluidTop = checkSodiumFluidTop(targetClassName);
			sodiumFluidTopChecked = true;
		}
		return sodiumFluidTop;
	}

	/**
	 * Scans Sodium render methods whose first parameter is a LevelSlice. If a method calls
	 * isFullBlockFluidVisible under any descriptor, the older five-argument form is expected,
	 * otherwise the four-argument isFullBlockFluidSideVisible. The first call matching the chosen
	 * name and descriptor decides the result, and later calls are never examined. Null means no
	 * match, no such method, or a failure while reading.
	 */
	private static String checkSodiumFluidTop(String targetClassName) {
		try {
			var node = MixinService.getService().getBytecodeProvider()
					.getClassNode(targetClassName, false);
			String oldDescriptor = "(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;"
					+ "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;"
					+ "Lnet/minecraft/world/level/block/state/BlockState;"
					+ "Lnet/minecraft/world/level/material/FluidState;)Z";
			String newDescriptor = "(Lnet/minecraft/world/level/BlockGetter;"
					+ "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;"
					+ "Lnet/minecraft/world/level/material/FluidState;)Z";
			for (var method : node.methods) {
				if (!"render".equals(method.name)
						|| !method.desc.startsWith("(Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;"))
					continue;
				boolean old = false;
				for (var insn : method.instructions)
					if (insn instanceof MethodInsnNode call && "isFullBlockFluidVisible".equals(call.name))
						old = true;
				for (var insn : method.instructions) {
					if (!(insn instanceof MethodInsnNode call))
						continue;
					boolean match = old
							? "isFullBlockFluidVisible".equals(call.name)
									&& oldDescriptor.equals(call.desc)
							: "isFullBlockFluidSideVisible".equals(call.name)
									&& newDescriptor.equals(call.desc);
					if (!match)
						continue;
					// The first visibility call counts only if the last field read before it is Direction.UP.
					var previous = call.getPrevious();
					// Walks backwards over non-field instructions such as loads, calls and labels.
					// If no field read is found, previous becomes null and up is false.
					while (previous != null && !(previous instanceof FieldInsnNode))
						previous = previous.getPrevious();
					boolean up = previous instanceof FieldInsnNode field
							&& "net/minecraft/core/Direction".equals(field.owner)
							&& "UP".equals(field.name);
					return up ? call.name : null;
				}
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * All four members must exist with exactly these descriptors. If any is missing, or reading
	 * the class throws, memory trim is treated as unsupported.
	 */
	private static boolean checkSodiumMemoryTrimTarget(String targetClassName) {
		try {
			var node = MixinService.getService().getBytecodeProvider()
					.getClassNode(targetClassName, false);
			return node.fields.stream().anyMatch(field -> "freeBuffers".equals(field.name)
					&& "[Lcom/mojang/renderpearl/api/buffers/GpuBuffer;".equals(field.desc))
					&& node.fields.stream().anyMatch(field -> "freeBufferCount".equals(field.name)
							&& "I".equals(field.desc))
					&& node.methods.stream().anyMatch(method -> "releaseBufferForReuse".equals(method.name)
							&& "(Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V".equals(method.desc))
					&& node.methods.stream().anyMatch(method -> "update".equals(method.name)
							&& "()V".equals(method.desc));
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the mixin config.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		// Each helper reports whether it could rewrite the already-merged target class. The
		// outcome is logged at info level for every application.
		if (mixinClassName.endsWith(".perf.FabricFluidCallbacksMixin")) {
			boolean applied = FabricFluidCallbacks.apply(targetClass);
			LOGGER.info("Pure Metal: fluid scope carrier cache {}",
					applied ? "enabled" : "skipped (scope shape changed)");
		}
		if (mixinClassName.endsWith(".perf.sodium.BlockRendererCallbacksMixin")) {
			boolean applied = SodiumBlockCallbacks.apply(targetClass);
			LOGGER.info("Pure Metal: Sodium block callback cache {}",
					applied ? "enabled" : "skipped (factory shape changed)");
		}
	}
}
