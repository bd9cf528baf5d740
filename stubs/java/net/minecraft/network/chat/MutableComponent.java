// Stand-in for Minecraft's mutable chat component (net.minecraft.network.chat.MutableComponent), for building and running Pure Metal here.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Literal text, or a translation key with an optional fallback and arguments, followed by
 * appended siblings. A key is looked up in the English language file of the namespace its first
 * segment names (assets/NS/lang/en_us.json on the class path), then in Minecraft's; if neither has
 * it, the fallback or else the key is shown. Arguments fill "%s" in order and "%2$s" by position;
 * "%%" is a percent sign.
 */
public final class MutableComponent implements Component {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final @Nullable String literal;
    private final @Nullable String key;
    private final @Nullable String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(@Nullable String literal, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * This only records the format, and bold is the only one with any effect (through isBold);
     * Minecraft's MutableComponent folds every format, colours included, into its Style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    @Override
    public boolean isBold() {
        return style.contains(ChatFormatting.BOLD);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : format(translate()));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String translate() {
        int dot = key.indexOf('.');
        String text = dot > 0 ? language(key.substring(0, dot)).get(key) : null;
        if (text == null) {
            text = language("minecraft").get(key);
        }
        return text != null ? text : fallback != null ? fallback : key;
    }

    private static Map<String, String> language(String namespace) {
        // Each namespace's table is read once and cached for the life of the process, so a missing
        // or unreadable file stays empty; Minecraft instead rebuilds its language table whenever
        // resources reload.
        return LANGUAGES.computeIfAbsent(namespace, ns -> {
            Map<String, String> table = new HashMap<>();
            try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read the {} language file: {}", ns, e.toString());
            }
            return table;
        });
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
                end++;
            }
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else if (end > i + 1 && pattern.startsWith("$s", end)) {
                out.append(arg(Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                i = end + 1;
            } else if (pattern.charAt(i + 1) == 's') {
                out.append(arg(next++));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /**
     * This returns the display text, whereas Minecraft's component toString gives a debug
     * description of its contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
