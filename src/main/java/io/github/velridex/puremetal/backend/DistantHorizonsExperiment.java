/*
 * Decides once per session whether the DH integration may run, and records why in a Status.
 * enabled() runs preflight() on its first call and caches both the boolean and the status under
 * the class lock. debugNote() goes through enabled() so that status is set before it is read.
 * preflight() checks, in order, the system property, DH's presence, the iris mod, the version
 * string, SHA-256 hashes of six DH class files and the renderingEngine entry of DH's TOML config,
 * stopping at the first check that fails. nonGlApi() separately supplies DH's VULKAN enum constant
 * by reflection.
 */
package io.github.velridex.puremetal.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Distant Horizons 3.3.x on Metal. The path is on unless the
 * {@value #PROPERTY} system property is {@code false}, and only when a
 * preflight passes: DH is installed, Iris is not, the DH version is on the
 * 3.3.x line, its key classes match the official 3.3.4 release byte for byte,
 * and DH's configured rendering engine is AUTO or BLAZE_3D (or not set).
 * Anything else keeps the path off, and the reason is remembered for
 * {@link #debugNote()}, which puts it on the F3 screen.
 */
public final class DistantHorizonsExperiment {

    /** The system property that controls the experiment. Only {@code false} turns it off. */
    public static final String PROPERTY = "puremetal.experimentalDistantHorizons";

    /**
     * SHA-256 (lowercase hex) of the class files the official DH 3.3.4 release jar ships for the
     * classes this path depends on.
     */
    private static final java.util.Map<String, String> DH_CLASSES = java.util.Map.of(
            "com/seibel/distanthorizons/api/enums/config/EDhApiRenderingApi.class",
            "282d54510acb37c249437b5fea65a8929e92d911c666691f99a0a7fd8209b303",
            "com/seibel/distanthorizons/common/render/blaze/BlazeDhRenderApiDefinition.class",
            "5ab0f3a9a0de82e27c181676e93c85f4b998d7fe07d8acb39be4c44640260c06",
            "com/seibel/distanthorizons/common/wrappers/DependencySetup.class",
            "66e5ee35784e7c802015a9f0949fb585387d4a4d046f0de2787ef9cc4da0199d",
            "com/seibel/distanthorizons/common/wrappers/VersionConstants.class",
            "6131c47d6f17250e99c9d9e354312ab9f20257660279e516639c366d4fe5b0c6",
            "com/seibel/distanthorizons/common/wrappers/minecraft/MinecraftRenderWrapper.class",
            "9c10b82bcf5d939e9b67692097ba5ef9813e62ed23a259cbf1d468a9b30b98c4",
            "com/seibel/distanthorizons/fabric/mixins/client/MixinLightTexture.class",
            "5717a3c5cc3a5cbffa5ef76cedd36c3c532801f4852db3021dc78b1b1e6dc76e"
    );

    /**
     * The DH version this was tested on. Other 3.3.x versions whose key classes
     * match still run, but are reported as untested.
     */
    private static final String TESTED_VERSION = "3.3.4";

    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger("Pure Metal");

    /** The cached preflight answer; {@code null} until the first check. */
    private static Boolean enabled;

    /**
     * The {@code VULKAN} value of DH's {@code EDhApiRenderingApi}, memoized.
     * {@code null} until first use. Fetched reflectively so this class does not
     * depend on DH at compile time.
     */
    private static Object nonGlApi;

    /**
     * Set together with enabled in enabled(). It is null until then, which is why debugNote()
     * calls enabled() first.
     */
    private static Status status;

    private DistantHorizonsExperiment() { }

    /** The API value DH is given in place of OpenGL: see {@link #nonGlApi}. */
    public static synchronized Object nonGlApi() {
        // A failed lookup throws and leaves the field null, so a later call tries the reflection
        // again.
        if (nonGlApi == null) {
            try {
                Class<?> api = Class.forName("com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi");
                // get(null) reads a static field, and an enum constant is one, so this returns the
                // VULKAN constant itself.
                nonGlApi = api.getField("VULKAN").get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(
                        "Pure Metal: DH experiment could not obtain the non-OpenGL API value", e);
            }
        }
        return nonGlApi;
    }

    /** How the preflight classified this session's DH situation. */
    public enum Status {
        /**
         * OFF and NOT_INSTALLED carry null notes, so debugNote() returns null for them and the
         * debug line adds no DH text.
         */
        OFF(null),
        NOT_INSTALLED(null),
        ACTIVE("DH: on"),
        /** DH is installed at a 3.3.x line whose key classes match, but not the tested 3.3.4. */
        ACTIVE_UNTESTED("DH: on (untested version)"),
        IRIS("DH: off (Iris)"),
        VERSION("DH: off (version)"),
        /** Installed at a supported line, but the jar's key classes are not the official ones. */
        MODIFIED("DH: off (modified build)"),
        ENGINE("DH: off (engine setting)"),
        CONFIG_UNREADABLE("DH: off (config unreadable)"),
        ERROR("DH: off (preflight error)");

        private final String note;

        Status(String note) {
            this.note = note;
        }

        /** The F3 note for this state, or null when DH says nothing about the backend. */
        public String note() {
            return note;
        }
    }

    /**
     * A reading of DH's rendering engine from its config file: acceptable (or not
     * set), a concrete engine that cannot be used, or an unreadable file.
     */
    enum EngineState { OK, WRONG_ENGINE, UNREADABLE }

    /** The {@link EngineState} plus, for a concrete engine, its sanitized name. */
    record EngineCheck(EngineState state, String value) { }

    /** The F3 note for the current state. Evaluates first, so it is never unset. */
    public static synchronized String debugNote() {
        enabled();
        return status.note();
    }

    /**
     * Whether the DH path is active this session. It is on only when the switch is
     * not turned off, every DH check passes, and DH's rendering engine is
     * acceptable. What turned it off is remembered for {@link #debugNote()}.
     */
    public static synchronized boolean enabled() {
        // After the first call the answer is fixed for the session. A changed property or config
        // file is not seen until the game restarts.
        if (enabled != null) {
            return enabled;
        }
        status = preflight();
        // Only the two ACTIVE states turn the path on; every other status, including
        // NOT_INSTALLED, leaves it off.
        enabled = status == Status.ACTIVE || status == Status.ACTIVE_UNTESTED;
        return enabled;
    }

    private static Status preflight() {
        String raw = System.getProperty(PROPERTY);
        // Anything but "false", ignoring case and surrounding spaces, keeps the path on. Unset,
        // "0" and "no" all pass, while " FALSE " turns it off.
        if (raw == null || !raw.trim().equalsIgnoreCase("false")) {
            try {
                FabricLoader loader = FabricLoader.getInstance();
                Optional<ModContainer> dh = loader.getModContainer("distanthorizons");
                if (dh.isPresent()) {
                    // The iris check comes before the version check, so an iris install reports
                    // IRIS even when the DH version is also unsupported.
                    if (loader.isModLoaded("iris")) {
                        // No DH path under Iris.
                        LOGGER.warn("Pure Metal: Distant Horizons is installed together with Iris, which Pure Metal's DH support does not cover; the game uses its normal graphics backend instead of Metal.");
                        return Status.IRIS;
                    }
                    String version = dh.get().getMetadata().getVersion().getFriendlyString();
                    if (!isSupportedLine(version)) {
                        LOGGER.warn("Pure Metal: Distant Horizons {} found, Pure Metal's DH support needs 3.3.x (tested on {}); the game uses its normal graphics backend instead of Metal.",
                                version, TESTED_VERSION);
                        return Status.VERSION;
                    }
                    // Hashing runs only after the version line passes. findPath resolves each
                    // class path inside the DH mod container.
                    if (!hasVerifiedClasses(dh.get()::findPath)) {
                        LOGGER.warn("Pure Metal: this Distant Horizons {} build is modified or unofficial or changed its key classes (they differ from the official {} release); the game uses its normal graphics backend instead of Metal.",
                                version, TESTED_VERSION);
                        return Status.MODIFIED;
                    }
                    // The config is read only after DH's classes are verified, from
                    // DistantHorizons.toml in the loader's config directory.
                    EngineCheck engine = checkEngine(loader.getConfigDir().resolve("DistantHorizons.toml"));
                    if (engine.state() == EngineState.WRONG_ENGINE) {
                        LOGGER.warn("Pure Metal: Distant Horizons is set to {} rendering engine, which Pure Metal's DH support cannot use. Set DH's rendering engine to AUTO (renderingEngine in DistantHorizons.toml) and restart; until then the game uses its normal graphics backend instead of Metal.",
                                engine.value() == null ? "an unsupported" : "the " + engine.value());
                        return Status.ENGINE;
                    }
                    if (engine.state() == EngineState.UNREADABLE) {
                        LOGGER.warn("Pure Metal: DistantHorizons.toml could not be read or its renderingEngine entry is not understood. Set DH's rendering engine to AUTO and restart; until then the game uses its normal graphics backend instead of Metal.");
                        return Status.CONFIG_UNREADABLE;
                    }
                    // The identity checks passed and the engine setting is acceptable; only the
                    // exact tested version counts as tested.
                    if (!TESTED_VERSION.equals(version)) {
                        LOGGER.warn("Pure Metal: Distant Horizons {} found; its key classes match the official {} release but the tested version is {}, so its behavior with Pure Metal is untested. The DH path is on.",
                                version, TESTED_VERSION, TESTED_VERSION);
                        return Status.ACTIVE_UNTESTED;
                    }
                    LOGGER.info("Pure Metal: Distant Horizons path is on (DH 3.3.4 is the tested version). If Metal is selected, DH sees the Vulkan API label while rendering through Metal.");
                    return Status.ACTIVE;
                }
                // Without DH installed, the path stays off and the note is null.
                return Status.NOT_INSTALLED;
            } catch (Exception e) {
                // Only the exception class name is logged, so no path or user name inside a
                // thrown message reaches the log.
                LOGGER.warn("Pure Metal: DH preflight failed; using the normal backend fallback ({})",
                        e.getClass().getSimpleName());
                return Status.ERROR;
            }
        }
        return Status.OFF;
    }

    /** The 3.3.x line, optionally with a pre-release or build suffix. */
    static boolean isSupportedLine(String version) {
        // The whole string must match. "3.3.4", "3.3.10-beta.2" and "3.3.4+build5" pass; "3.3",
        // "3.4.0" and "3.3.4 " (with a trailing space) fail. A null version returns false.
        return version != null && version.matches("3\\.3\\.\\d+(?:[-+][0-9A-Za-z][0-9A-Za-z.+-]*)?");
    }

    /**
     * Hashes each listed class file. Any missing, unreadable, oversized, or differing
     * class means this is not the official DH code.
     */
    static boolean hasVerifiedClasses(java.util.function.Function<String, Optional<Path>> findPath) throws Exception {
        // Every listed class must pass, so the unspecified iteration order of Map.of does not
        // change the result.
        for (java.util.Map.Entry<String, String> entry : DH_CLASSES.entrySet()) {
            Optional<Path> path = findPath.apply(entry.getKey());
            // An oversized file makes sha256 return null, which equals no stored hash, so it
            // counts as differing. An I/O error instead propagates to preflight and yields ERROR.
            if (path.isEmpty() || !Files.isRegularFile(path.get())
                    || !entry.getValue().equals(sha256(path.get()))) {
                return false;
            }
        }
        return true;
    }

    private static String sha256(Path path) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Bytes are counted before hashing, so reading stops as soon as a file passes
                // MAX_CLASS_BYTES and a huge file is never read in full.
                total += read;
                if (total > MAX_CLASS_BYTES) {
                    return null;
                }
                hash.update(buffer, 0, read);
            }
        }
        // HexFormat.of() produces lowercase hex, the same form as the stored hashes.
        return java.util.HexFormat.of().formatHex(hash.digest());
    }

    /** Reads DH's rendering engine from its config file without following symlinks. */
    static EngineCheck checkEngine(Path config) {
        try {
            return readEngine(config);
        } catch (IOException | UncheckedIOException e) {
            return new EngineCheck(EngineState.UNREADABLE, null);
        }
    }

    private static EngineCheck readEngine(Path config) throws IOException {
        // With NOFOLLOW_LINKS a symlink counts as existing. It then fails the regular-file check
        // below and yields UNREADABLE.
        if (Files.notExists(config, LinkOption.NOFOLLOW_LINKS)) {
            // No config file: no engine to object to.
            return new EngineCheck(EngineState.OK, null);
        }
        if (!Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS)) {
            return new EngineCheck(EngineState.UNREADABLE, null);
        }
        byte[] input;
        try (var in = Files.newInputStream(config, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the limit tells a file of exactly 4 MiB from a larger one
            // without reading the rest.
            input = in.readNBytes(MAX_CONFIG_BYTES + 1);
        }
        if (input.length > MAX_CONFIG_BYTES) {
            return new EngineCheck(EngineState.UNREADABLE, null);
        }
        String content = StandardCharsets.UTF_8.newDecoder()
                .decode(java.nio.ByteBuffer.wrap(input)).toString();
        String found = null;
        // \R splits on any line break, so CRLF and LF files parse alike.
        for (String raw : content.split("\\R")) {
            String line = raw.strip();
            // Comment lines and table headers such as [client] are skipped.
            if (line.startsWith("#") || line.startsWith("[")) {
                continue;
            }
            int assign = line.indexOf('=');
            if (assign < 0) {
                continue;
            }
            String key = line.substring(0, assign).strip();
            // Only the last segment of a dotted key counts, so client.graphics.renderingEngine =
            // "AUTO" is matched as renderingEngine.
            int dot = key.lastIndexOf('.');
            if (dot >= 0) {
                key = key.substring(dot + 1).strip();
            }
            // A quoted key such as "renderingEngine" has its quotes removed before the comparison.
            if (key.length() >= 2 && (key.startsWith("\"") && key.endsWith("\"")
                    || key.startsWith("'") && key.endsWith("'"))) {
                key = key.substring(1, key.length() - 1);
            }
            if (!key.equals("renderingEngine")) {
                continue;
            }
            String value = line.substring(assign + 1).strip();
            // Strip a trailing comment.
            int comment = value.indexOf('#');
            if (comment >= 0) {
                value = value.substring(0, comment).strip();
            }
            // Single or double quotes; anything else is not a value we understand.
            if (value.length() < 2 || !(value.startsWith("\"") && value.endsWith("\"")
                    || value.startsWith("'") && value.endsWith("'"))) {
                return new EngineCheck(EngineState.UNREADABLE, null);
            }
            // Case is ignored, so 'auto' and "AUTO" both become AUTO.
            value = value.substring(1, value.length() - 1).toUpperCase(java.util.Locale.ROOT);
            if (!value.equals("AUTO") && !value.equals("BLAZE_3D")) {
                // The first unusable engine ends the scan. Its name is kept only when it is 1 to
                // 32 characters of A-Z, 0-9 or underscore, so an empty value "" gives WRONG_ENGINE
                // with a null name.
                return new EngineCheck(EngineState.WRONG_ENGINE, value.matches("[A-Z0-9_]{1,32}") ? value : null);
            }
            // Repeated entries must agree: AUTO twice is accepted, but AUTO followed by BLAZE_3D
            // is UNREADABLE.
            if (found != null && !found.equals(value)) {
                return new EngineCheck(EngineState.UNREADABLE, null);
            }
            found = value;
        }
        // A file without the key, or with consistent AUTO or BLAZE_3D entries, is acceptable.
        return new EngineCheck(EngineState.OK, null);
    }

    /**
     * 4 MiB, or 4,194,304 bytes: the largest config file readEngine will parse.
     */
    private static final int MAX_CONFIG_BYTES = 4 * 1024 * 1024;
    /**
     * 2 MiB, or 2,097,152 bytes: the largest class file sha256 will hash.
     */
    private static final long MAX_CLASS_BYTES = 2L * 1024L * 1024L;
}
