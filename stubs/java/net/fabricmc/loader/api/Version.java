// Stand-in for Fabric Loader's mod version (net.fabricmc.loader.api.Version), for building and running Pure Metal here.
package net.fabricmc.loader.api;

public interface Version {
	String getFriendlyString();
}
