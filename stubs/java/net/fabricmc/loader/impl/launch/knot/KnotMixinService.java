// Stand-in for Fabric Loader's Mixin service (net.fabricmc.loader.impl.launch.knot), for building and running Pure Metal here.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The Mixin service of this launcher, found by Mixin through META-INF/services. It reads and loads
 * classes through the game's class loader, keeps the transformer factory Mixin offers and the phase
 * switch Mixin wires, and logs every mixin Mixin applies.
 */
public final class KnotMixinService extends MixinServiceAbstract
		implements IClassProvider, IClassBytecodeProvider, IClassTracker, IMixinAuditTrail {
	private static final Logger LOGGER = LoggerFactory.getLogger("Loader");

	static KnotClassLoader loader;
	static IMixinTransformerFactory transformerFactory;
	static IConsumer<MixinEnvironment.Phase> phaseSwitch;

	/**
	 * Fabric Loader's own Mixin service names itself Knot/Fabric, so anything that reads the
	 * service name sees a different value under this stub.
	 */
	@Override
	public String getName() {
		return "Knot (stand-in)";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory factory)
			transformerFactory = factory;
		super.offer(internal);
	}

	@Override
	public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
		super.wire(phase, phaseConsumer);
		phaseSwitch = phaseConsumer;
	}

	@Override
	protected ILogger createLogger(String name) {
		return new MixinLogger(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return this;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return this;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return loader.getResourceAsStream(name);
	}

	// IClassProvider

	@Override
	public URL[] getClassPath() {
		return loader.getURLs();
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, loader);
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, KnotMixinService.class.getClassLoader());
	}

	// IClassBytecodeProvider: the class as it is on the class path (this launcher has no other transformers).

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	/**
	 * runTransformers is ignored in this stub, which always parses the raw class-path bytes;
	 * Fabric Loader's service, when it is true, supplies the bytes after its own pre-Mixin
	 * transforms.
	 */
	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		byte[] bytes = loader.classBytes(name.replace('/', '.'));
		if (bytes == null)
			throw new ClassNotFoundException(name);
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	// IClassTracker

	@Override
	public void registerInvalidClass(String className) {
		loader.markInvalid(className.replace('/', '.'));
	}

	@Override
	public boolean isClassLoaded(String className) {
		return loader.isLoaded(className.replace('/', '.'));
	}

	@Override
	public String getClassRestrictions(String className) {
		return "";
	}

	// IMixinAuditTrail: one log line per mixin applied to a class.

	@Override
	public void onApply(String className, String mixinName) {
		LOGGER.info("Applied mixin {} to {}", mixinName, className);
	}

	@Override
	public void onPostProcess(String className) {
	}

	@Override
	public void onGenerate(String className, String generatorName) {
		LOGGER.debug("Generated {} ({})", className, generatorName);
	}
}
