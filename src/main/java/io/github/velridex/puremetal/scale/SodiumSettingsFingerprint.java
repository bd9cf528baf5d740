/*
 * Checks that three fixed class files hash to stored SHA-256 digests. Each entry path is turned
 * into a file through a lookup the caller supplies. Every file is read up to a size cap, hashed,
 * written as lowercase hex and compared with its expected digest. The first file that is absent,
 * too large, unreadable or different ends the check with false, so true means every entry passed.
 */
package io.github.velridex.puremetal.scale;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Checks that the Sodium classes the settings dialog is built against are byte-identical
 * to the ones it was verified against, by comparing SHA-256 digests.
 */
public final class SodiumSettingsFingerprint {
    // Class entry path -> expected SHA-256 of that class file.
    private static final Map<String, String> CLASSES = Map.of(
            "net/caffeinemc/mods/sodium/client/gui/widgets/OptionListWidget.class",
            "3b1f351c0209d039016da774e29b112a1d01666ede44dec04cf84b1ac99a733d",
            "net/caffeinemc/mods/sodium/client/gui/widgets/AbstractParentWidget.class",
            "af062d8dfc85248c9935e6dbbf2f302b831e55fe5f859277e61dd5d22b0ff194",
            "net/caffeinemc/mods/sodium/client/config/structure/ModOptions.class",
            "630e79eca75523a1a9fed88b16c5f3d55f878c0e69d0cde9342b2b0c0e3d7de0");

    // Upper bound on a class file read for hashing.
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Only the static check is exposed, so the class is never instantiated.
     */
    private SodiumSettingsFingerprint() {
    }

    /**
     * Whether every class still hashes to its expected digest. False when any is absent,
     * unreadable, too large, or changed.
     */
    public static boolean matches(Function<String, Optional<Path>> resourcePath) {
        try {
            // Map.of gives no fixed iteration order, which does not matter here because every
            // entry must pass.
            for (Map.Entry<String, String> expected : CLASSES.entrySet()) {
                Optional<Path> path = resourcePath.apply(expected.getKey());
                if (path.isEmpty() || !Files.isRegularFile(path.get())) {
                    return false;
                }
                byte[] bytes;
                try (InputStream in = Files.newInputStream(path.get())) {
                    // Reading one byte past the cap detects an oversized file without loading all
                    // of it. A 3 MiB file yields 2,097,153 bytes, which is over MAX_BYTES, so the
                    // check returns false.
                    bytes = in.readNBytes(MAX_BYTES + 1);
                }
                if (bytes.length > MAX_BYTES) {
                    return false;
                }
                // HexFormat.of() writes lowercase digits, which matches the lowercase digests
                // stored above.
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                if (!expected.getValue().equals(actual)) {
                    return false;
                }
            }
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }
}
