// Stand-in for Fabric Loader's mod container (net.fabricmc.loader.impl), read from a fabric.mod.json, for building and running Pure Metal here.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** One mod: its fabric.mod.json and the root (class path entry) it was found in. */
public record ModContainerImpl(String id, String name, String version, Path root,
		Map<String, List<String>> entrypoints, List<String> mixinConfigs) implements ModContainer, ModMetadata {

	/** Reads the fabric.mod.json at {@code url}, found under the class path name {@code resource}. */
	public static ModContainerImpl read(URL url, String resource) throws IOException {
		JsonObject json;
		try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(in).getAsJsonObject();
		}
		String id = json.get("id").getAsString();
		Map<String, List<String>> entrypoints = new LinkedHashMap<>();
		if (json.has("entrypoints"))
			for (var entry : json.getAsJsonObject("entrypoints").entrySet()) {
				List<String> classes = new ArrayList<>();
				for (JsonElement value : entry.getValue().getAsJsonArray())
					classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
				entrypoints.put(entry.getKey(), List.copyOf(classes));
			}
		List<String> mixins = new ArrayList<>();
		if (json.has("mixins"))
			for (JsonElement value : json.getAsJsonArray("mixins")) {
				if (!value.isJsonObject()) {
					mixins.add(value.getAsString());
					continue;
				}
				// An object entry names its side; this is a client, so server-only configs are left out.
				JsonObject config = value.getAsJsonObject();
				String side = config.has("environment") ? config.get("environment").getAsString() : "*";
				if (!side.equals("server"))
					mixins.add(config.get("config").getAsString());
			}
		return new ModContainerImpl(id, json.has("name") ? json.get("name").getAsString() : id,
				json.get("version").getAsString(), rootOf(url, resource), Map.copyOf(entrypoints), List.copyOf(mixins));
	}

	/** The directory or jar that holds {@code resource}: the base {@link #findPath} resolves against. */
	private static Path rootOf(URL url, String resource) throws IOException {
		try {
			if (url.getProtocol().equals("jar")) {
				String path = url.getPath();
				return FileSystems.newFileSystem(Path.of(new URI(path.substring(0, path.indexOf("!/"))))).getPath("/");
			}
			Path root = Path.of(url.toURI());
			for (int depth = resource.split("/").length; depth > 0; depth--)
				root = root.getParent();
			return root;
		} catch (URISyntaxException e) {
			throw new IOException("cannot locate " + url, e);
		}
	}

	@Override
	public ModMetadata getMetadata() {
		return this;
	}

	@Override
	public Optional<Path> findPath(String file) {
		Path path = root.resolve(file);
		return Files.exists(path) ? Optional.of(path) : Optional.empty();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Version getVersion() {
		return new FriendlyVersion(version);
	}

	private record FriendlyVersion(String text) implements Version {
		@Override
		public String getFriendlyString() {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
