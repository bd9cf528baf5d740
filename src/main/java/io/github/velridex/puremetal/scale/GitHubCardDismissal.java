/*
 * Records a dismissed card as an empty marker file in the loader's config directory; the file's
 * existence alone is the state, so the choice survives restarts.
 */
package io.github.velridex.puremetal.scale;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class GitHubCardDismissal {
	private static final Path MARKER = FabricLoader.getInstance().getConfigDir()
			.resolve("puremetal-github-card-hidden");

	private GitHubCardDismissal() {
	}

	public static boolean hidden() {
		return Files.exists(MARKER);
	}

	public static boolean hide() {
		try {
			Files.createDirectories(MARKER.getParent());
			Files.createFile(MARKER);
			return true;
		} catch (FileAlreadyExistsException ignored) {
			// An existing marker already means hidden, so this counts as success.
			return true;
		} catch (IOException | SecurityException ignored) {
			// The marker could not be written; report failure instead of throwing.
			return false;
		}
	}
}
