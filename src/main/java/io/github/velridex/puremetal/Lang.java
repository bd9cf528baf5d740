/*
 * Supplies translatable captions whose fallback text comes from the bundled English language file,
 * and lets an option's caption be replaced in place. text() looks the key up in a map that
 * english() loads once, on first use, under the class lock. Every later call reads that same map.
 */
package io.github.velridex.puremetal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Pure Metal's English user-facing text, never silently empty.
 *
 * <p>This wraps the translatable with a resolved English fallback, read from the
 * bundled English file ({@code assets/puremetal/lang/en_us.json}), so a caption
 * reads as English instead of the raw translation key when the game cannot
 * resolve the key.
 */
public final class Lang {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The bundled English translations, which are read back so this fallback can
     * never drift from the language file.
     */
    private static final String RESOURCE = "/assets/puremetal/lang/en_us.json";

    // Read once, lazily.
    private static Map<String, String> english;

    private Lang() { }

    /**
     * Builds a caption: a translatable the game resolves in the user's language,
     * defaulting to the English text for {@code key}, or the key itself when the
     * bundled file has no entry for it.
     */
    public static Component text(String key, Object... args) {
        // With no entry for the key, the key itself becomes the fallback, so a missing translation
        // shows something like "puremetal.x" rather than empty text.
        return Component.translatableWithFallback(key, english().getOrDefault(key, key), args);
    }

    /** Sets an option's caption directly and returns the option. */
    public static <T> OptionInstance<T> withCaption(OptionInstance<T> option, Component caption) {
        // The same instance is changed and returned, so the call can wrap an option's construction
        // inline.
        option.caption = caption;
        return option;
    }

    /**
     * Synchronized so that two first callers cannot both load the file; the null check and the
     * assignment both happen under the same lock.
     */
    private static synchronized Map<String, String> english() {
        if (english == null) {
            Map<String, String> loaded = new HashMap<>();
            // A read or parse failure is logged and the fallback degrades to the raw key
            // rather than throwing into the settings screen.
            try (InputStream in = Lang.class.getResourceAsStream(RESOURCE)) {
                // A missing resource leaves the map empty without any log line, so every caption
                // falls back to its key.
                if (in != null) {
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        // getAsString throws for a value that is not a string, such as a nested
                        // object. That lands in the catch below, and any entries put before it are
                        // kept.
                        loaded.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read the bundled English text: {}", Redact.error(e));
            }
            // Assigned even after a failure, so the partial or empty map is cached and the file is
            // never read again.
            english = loaded;
        }
        return english;
    }
}
