// Stand-in for Fabric Loader's mod container (net.fabricmc.loader.api.ModContainer), for building and running Pure Metal here.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
	ModMetadata getMetadata();

	/** The file at this path inside the mod, if it exists. */
	Optional<Path> findPath(String file);
}
