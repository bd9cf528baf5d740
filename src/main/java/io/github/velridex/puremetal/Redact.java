/*
 * Replaces home-directory paths in text with "~" and formats exception chains through that
 * scrubbing, for logs and messages. home() first does an exact replacement of the user.home value,
 * then a pattern pass over /Users/<name> prefixes. error() walks the cause chain and runs each
 * message through home().
 */
package io.github.velridex.puremetal;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scrubs references to the user's home directory from strings before they reach
 * a log or a message. Exception messages routinely embed paths under the home
 * directory; this keeps Pure Metal's own diagnostics from leaking the machine's
 * user name.
 *
 * <p>It removes only what it can recognize: the home-directory path and
 * {@code /Users/<name>} prefixes. It is <em>not</em> a general redactor.
 */
public final class Redact {
    /** The raw {@code user.home} value. */
    private static final String HOME = System.getProperty("user.home");

    /**
     * Home-directory prefixes with the user name in them, for paths that are not
     * under {@code user.home}.
     */
    private static final Pattern USER_DIR =
            Pattern.compile(String.join("", "/Us", "ers/") + "[^/\\s:'\"]+");

    private Redact() { }

    /** Returns {@code text} with the absolute home directory replaced by {@code ~}. */
    public static String home(@Nullable String text) {
        // Null input returns the text "null" instead of throwing, matching how string
        // concatenation prints null.
        if (text == null) {
            return "null";
        }
        String out = text;
        // Replace the exact home path before scrubbing the /Users/<name> pattern. A missing,
        // blank or one-character home skips this.
        if (HOME != null && HOME.length() > 1 && !HOME.isBlank()) {
            // A one-character home such as "/" is skipped because replacing it would turn every
            // slash into "~". With home "/home/u", the text "/home/u/x.log" becomes "~/x.log".
            out = out.replace(HOME, "~");
        }
        // The name run stops at a slash, whitespace, colon or quote, so "/Users/n/logs: bad"
        // becomes "~/logs: bad". A home path already replaced above no longer contains the prefix.
        return USER_DIR.matcher(out).replaceAll("~");
    }

    /**
     * Renders an error chain as {@code Class: message <- Cause: message}, scrubbed
     * of the home path. Walks each {@link Throwable#getCause()} but stops at a
     * self-cause or an eight-link depth so a looping chain cannot stall or flood the
     * log.
     */
    public static String error(@Nullable Throwable error) {
        if (error == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        Throwable current = error;
        // The depth cap also bounds longer cycles, such as two exceptions naming each other as
        // cause, which the self-cause check below does not catch.
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (depth > 0) {
                out.append(" <- ");
            }
            out.append(current.getClass().getName());
            String message = current.getMessage();
            // Null or blank messages are dropped. An IOException with no message and a cause of
            // IllegalStateException("x") renders as "java.io.IOException <-
            // java.lang.IllegalStateException: x".
            if (message != null && !message.isBlank()) {
                out.append(": ").append(home(message));
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return out.toString();
    }
}
