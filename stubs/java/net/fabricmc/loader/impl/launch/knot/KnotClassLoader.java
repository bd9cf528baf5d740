// Stand-in for Fabric Loader's game class loader (net.fabricmc.loader.impl.launch.knot), running the mixin transformer, for building and running Pure Metal here.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads game and mod classes child-first from the class path and runs the mixin transformer on each.
 * Libraries, the JDK and the loader itself come from the parent, so there is one copy of each.
 */
final class KnotClassLoader extends URLClassLoader {
	static {
		registerAsParallelCapable();
	}

	private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
			"org.spongepowered.", "com.llamalad7.", "org.objectweb.asm.", "com.google.gson.", "com.google.common.",
			"org.lwjgl.", "org.slf4j.", "org.jspecify.", "it.unimi.", "org.joml.", "net.fabricmc.loader."};

	private final Set<String> invalid = ConcurrentHashMap.newKeySet();
	volatile IMixinTransformer transformer;

	KnotClassLoader(URL[] classPath, ClassLoader parent) {
		super("knot", classPath, parent);
	}

	static boolean parentFirst(String name) {
		for (String prefix : PARENT_FIRST)
			if (name.startsWith(prefix))
				return true;
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				if (invalid.contains(name))
					throw new ClassNotFoundException(name + " was marked invalid by Mixin");
				type = parentFirst(name) ? null : defineOwn(name);
				if (type == null)
					type = getParent().loadClass(name);
			}
			if (resolve)
				resolveClass(type);
			return type;
		}
	}

	/** Defines {@code name} from this loader's class path (or Mixin's generated classes); null if it has neither. */
	private Class<?> defineOwn(String name) throws ClassNotFoundException {
		URL url = findResource(name.replace('.', '/') + ".class");
		IMixinTransformer mixin = transformer;
		byte[] bytes;
		try {
			if (url == null) {
				bytes = mixin == null ? null : mixin.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
				if (bytes == null)
					return null;
			} else {
				try (InputStream in = url.openStream()) {
					bytes = in.readAllBytes();
				}
				if (mixin != null)
					bytes = mixin.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
			}
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		return defineClass(name, bytes, 0, bytes.length);
	}

	/** Untransformed bytes of a class, from this class path or (for libraries and the JDK) the parent's. */
	byte[] classBytes(String name) throws IOException {
		String file = name.replace('.', '/') + ".class";
		URL url = findResource(file);
		if (url == null)
			url = getParent().getResource(file);
		if (url == null)
			return null;
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	boolean isLoaded(String name) {
		return findLoadedClass(name) != null;
	}

	void markInvalid(String name) {
		invalid.add(name);
	}
}
