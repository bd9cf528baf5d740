// Stand-in for Fabric Loader's mod metadata (net.fabricmc.loader.api.metadata.ModMetadata), for building and running Pure Metal here.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
	String getId();

	String getName();

	Version getVersion();
}
