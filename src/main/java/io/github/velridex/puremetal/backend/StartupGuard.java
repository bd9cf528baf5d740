/*
 * Keeps a small properties marker in the config directory for the span of one launch's startup, so
 * the next launch can tell whether a start that chose Default without Metal was cut short, and can
 * put Default back after Minecraft's crash guard switched to OpenGL. The expected call order is
 * vanillaStart, begin, then metalStarting and possibly metalFailed around Metal startup, and
 * finished once loading ends. All of these are synchronized and share the static flags below.
 * Every read or change of the marker happens under an exclusive lock on a sibling lock file. A
 * marker whose owning process is still alive is never taken over, so two running instances do not
 * overwrite each other's record.
 */
package io.github.velridex.puremetal.backend;

import io.github.velridex.puremetal.Redact;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PreferredGraphicsApi;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The startup marker is written before Metal starts and removed once the game finishes loading,
// so a start that did not finish can be recognized on the next launch.
public final class StartupGuard {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pure Metal");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve(
            "puremetal-startup.properties");
    /**
     * The lock is held on this separate file, so the marker itself can be replaced by a move while
     * the lock is held.
     */
    private static final Path LOCK_FILE = FILE.resolveSibling("puremetal-startup.lock");
    /**
     * Recorded when the API came from a launch argument, from an option that differs from the
     * current API, or when there was no client. It never equals DEFAULT, so such a marker can
     * never authorize a restore.
     */
    private static final String FORCED = "FORCED";
    /**
     * A marker with any other version property is ignored by read.
     */
    private static final String VERSION = "2";
    /**
     * Upper bound on the marker size. read asks for one extra byte so that a longer file is
     * detected and rejected instead of being parsed truncated.
     */
    private static final int MAX_BYTES = 4096;
    private static final long PID = ProcessHandle.current().pid();
    /**
     * Fresh for each launch, so finished deletes only a marker this launch wrote, even if a later
     * process gets the same PID.
     */
    private static final String ID = UUID.randomUUID().toString();
    /**
     * Set by the first begin call; any later call returns at once.
     */
    private static boolean begun;
    /**
     * Recovery is off for this launch: no later call writes or removes the marker.
     */
    private static boolean disabled;
    private static boolean finished;
    private static String setting = FORCED;
    private static boolean metal;
    /**
     * Set when Metal is allowed to start without a fresh marker; metalFailed then leaves the file
     * alone.
     */
    private static boolean poisoned;
    /**
     * Marks that disabled came from failing to take the lock, so whose marker is on disk is
     * unknown. metalStarting treats this as unsafe rather than as another owner.
     */
    private static boolean ambiguous;
    private static boolean sawUncleanDefault;

    private StartupGuard() {
    }

    // - Records whether vanilla saw an unclean start with Default loaded and no launch override.
    public static synchronized void vanillaStart(boolean startedCleanly,
            @Nullable PreferredGraphicsApi loaded, @Nullable PreferredGraphicsApi forcedByLaunch) {
        sawUncleanDefault = !startedCleanly && loaded == PreferredGraphicsApi.DEFAULT
                && forcedByLaunch == null;
    }

    /**
     * Returns true only when it has set Graphics API back to Default. The marker is written with
     * writeLocked because this JVM already holds the file lock, and a second tryLock on it would
     * fail. If the check throws, the write still happens with whatever setting had been computed
     * by then.
     */
    public static synchronized boolean begin(PreferredGraphicsApi current) {
        if (begun) {
            return false;
        }
        begun = true;
        Lock lock = Lock.acquire();
        if (lock == null) {
            disabled = true;
            ambiguous = true;
            return false;
        }
        try {
            boolean restore = false;
            try {
                Minecraft minecraft = Minecraft.getInstance();
                // Example: the option reads OpenGL but current is Default, so forced is true and
                // the marker records FORCED, which cannot trigger a restore on the next launch.
                boolean forced = minecraft == null || launchArgumentForced()
                        || minecraft.options.preferredGraphicsBackend().get() != current;
                Marker previous = read();
                // A marker from another live process means another instance is starting. Returning
                // here writes nothing and leaves that marker untouched.
                if (previous != null && previous.pid != PID && ProcessHandle.of(previous.pid).isPresent()) {
                    disabled = true;
                    LOGGER.debug("Pure Metal startup recovery is off for this launch because another instance owns the startup marker");
                    return false;
                }
                setting = forced ? FORCED : current.name();
                // - An unclean Default start leaves Graphics API on OpenGL; Default is restored only
                //   when the previous marker recorded Default without Metal.
                if (previous != null && sawUncleanDefault && !forced
                        && current == PreferredGraphicsApi.OPENGL
                        && PreferredGraphicsApi.DEFAULT.name().equals(previous.setting)) {
                    if (previous.metal) {
                        LOGGER.warn("The last start with Pure Metal did not finish, so Graphics API was left on {}; set it to Default in Video Settings to try Metal again", current);
                    } else if (PureMetalBackend.unsupportedReason() != null) {
                        // - Metal is unsupported here, so the OpenGL selection is kept.
                    } else {
                        // minecraft cannot be null here, because a null client makes forced true
                        // and this branch requires !forced.
                        minecraft.options.preferredGraphicsBackend().set(PreferredGraphicsApi.DEFAULT);
                        restore = true;
                        setting = PreferredGraphicsApi.DEFAULT.name();
                        LOGGER.info("Minecraft's crash guard had switched Graphics API to OpenGL after a start that did not finish and did not involve Metal; Default is restored");
                        try {
                            minecraft.options.save();
                        } catch (RuntimeException e) {
                            LOGGER.debug("Pure Metal could not save options after restoring Default: {}",
                                    Redact.error(e));
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.debug("Pure Metal startup check failed: {}", Redact.error(t));
            }
            writeLocked();
            return restore;
        } finally {
            lock.close();
        }
    }

    /**
     * Returns whether Metal may start. The marker is first rewritten with metal=true, so a crash
     * during Metal startup is recorded as involving Metal and does not restore Default next time.
     */
    public static synchronized boolean metalStarting() {
        if (!begun || finished || metal) {
            return true;
        }
        metal = true;
        // Another live instance owns the marker, so nothing this launch writes, or fails to write,
        // can affect recovery.
        if (disabled && !ambiguous) {
            return true;
        }
        if (!disabled && write()) {
            return true;
        }
        // write may have found another owner and set disabled without ambiguous; that case is as
        // harmless as the one above.
        if (disabled && !ambiguous) {
            return true;
        }
        // - Without a fresh marker, Metal may only start when the existing marker cannot cause
        //   Default to be restored after a crash.
        poisoned = true;
        setting = FORCED;
        // Example: if begin's Default marker without Metal is still on disk and can be neither
        // removed nor overwritten, a Metal crash would look like a non-Metal one on the next
        // launch, so Metal is refused.
        if (recoveryImpossible()) {
            LOGGER.debug("Pure Metal startup recovery is off for this launch because the startup marker could not be written");
            return true;
        }
        LOGGER.warn("Pure Metal is not started because its startup marker could be neither written nor removed");
        return false;
    }

    /**
     * Rewrites the marker with metal=false once Metal has given up, so a later crash on the
     * fallback path can again authorize a restore of Default.
     */
    public static synchronized void metalFailed() {
        if (!begun || finished || disabled || poisoned || !metal) {
            return;
        }
        metal = false;
        if (!write()) {
            // - The marker still records Metal, so the in-memory state keeps matching it.
            metal = true;
        }
    }

    // - Removes this launch's marker once the game has finished loading.
    public static synchronized void finished() {
        // Set before the checks below, so metalStarting and metalFailed become no-ops even when
        // recovery is disabled.
        finished = true;
        if (!begun || disabled) {
            return;
        }
        Lock lock = Lock.acquire();
        if (lock == null) {
            // - Another instance holds the lock; the marker is left in place.
            return;
        }
        try {
            Marker marker = read();
            // The ID match keeps this launch from removing a marker that another instance wrote
            // after it.
            if (marker != null && ID.equals(marker.id)) {
                Files.deleteIfExists(FILE);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Pure Metal could not remove the startup marker: {}", Redact.error(e));
        } finally {
            lock.close();
        }
    }

    private static boolean launchArgumentForced() {
        for (String argument : FabricLoader.getInstance().getLaunchArguments(true)) {
            if (!argument.startsWith("-")) {
                continue;
            }
            // Example: "--graphicsBackend=opengl" becomes "graphicsBackend=opengl" and matches.
            // Tokens without a leading dash, such as an option's separate value, were skipped
            // above.
            String key = argument.replaceFirst("^-+", "");
            if (key.startsWith("graphicsBackend")) {
                return true;
            }
        }
        return false;
    }

    private record Marker(String id, long pid, String setting, boolean metal) {
    }

    /**
     * Returns null for a missing, oversize, unreadable or malformed marker, so every caller treats
     * such a file the same as no marker.
     */
    private static @Nullable Marker read() {
        if (!Files.isRegularFile(FILE)) {
            return null;
        }
        Properties p = new Properties();
        try {
            byte[] bytes;
            try (InputStream input = Files.newInputStream(FILE)) {
                bytes = input.readNBytes(MAX_BYTES + 1);
            }
            if (bytes.length > MAX_BYTES) {
                return null;
            }
            try (Reader r = new StringReader(new String(bytes, StandardCharsets.UTF_8))) {
                p.load(r);
            }
            String savedSetting = p.getProperty("setting");
            String savedMetal = p.getProperty("metal");
            String id = p.getProperty("id");
            if (!VERSION.equals(p.getProperty("version")) || id == null || id.isEmpty()
                    || id.length() > 64 || savedSetting == null
                    || !savedSetting.equals(FORCED) && !isApi(savedSetting)
                    || !"true".equals(savedMetal) && !"false".equals(savedMetal)) {
                return null;
            }
            // A missing or non-numeric pid makes parseLong throw, and the catch below turns that
            // into null.
            return new Marker(id, Long.parseLong(p.getProperty("pid", "")), savedSetting, Boolean.parseBoolean(savedMetal));
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Pure Metal could not read the startup marker: {}", Redact.error(e));
            return null;
        }
    }

    private static boolean isApi(String s) {
        for (PreferredGraphicsApi a : PreferredGraphicsApi.values()) {
            if (a.name().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unreadable or invalid marker reads as null and therefore counts as owned, so writeLocked
     * overwrites it.
     */
    private static boolean ownsFile() {
        Marker m = read();
        return m == null || m.id.equals(ID) || m.pid == PID || ProcessHandle.of(m.pid).isEmpty();
    }

    /**
     * Mirrors the condition in begin under which a previous marker leads to Default being
     * restored.
     */
    private static boolean authorizesRestore(@Nullable Marker marker) {
        return marker != null && PreferredGraphicsApi.DEFAULT.name().equals(marker.setting)
                && !marker.metal;
    }

    /**
     * Returns true when the marker on disk does not authorize a restore, belongs to another live
     * instance, or was removed or overwritten by this launch. A failed delete falls back to an
     * overwrite, which carries the FORCED setting and metal=true already set by metalStarting.
     */
    private static boolean recoveryImpossible() {
        Lock lock = Lock.acquire();
        if (lock == null) {
            // - Only a Default marker without Metal can restore Default; it is not deleted here.
            return !authorizesRestore(read());
        }
        try {
            Marker m = read();
            if (!authorizesRestore(m) || !ownsFile()) {
                return true;
            }
            try {
                Files.deleteIfExists(FILE);
                return true;
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Pure Metal could not remove the startup marker: {}", Redact.error(e));
                return writeLocked();
            }
        } finally {
            lock.close();
        }
    }

    /**
     * Takes the lock for a single write. Failing to get the lock marks the launch ambiguous, as it
     * does in begin.
     */
    private static boolean write() {
        if (disabled) {
            return false;
        }
        Lock lock = Lock.acquire();
        if (lock == null) {
            disabled = true;
            ambiguous = true;
            return false;
        }
        try {
            return writeLocked();
        } finally {
            lock.close();
        }
    }

    /**
     * The caller must hold the lock. A marker owned by another live process turns recovery off
     * instead of being replaced. With an atomic move, a reader sees either the old marker or the
     * new one, never a half-written file.
     */
    private static boolean writeLocked() {
        Path tmp = null;
        try {
            if (!ownsFile()) {
                disabled = true;
                return false;
            }
            Properties p = new Properties();
            p.setProperty("version", VERSION);
            p.setProperty("id", ID);
            p.setProperty("pid", Long.toString(PID));
            p.setProperty("setting", setting);
            p.setProperty("metal", Boolean.toString(metal));
            // The temp file goes in the marker's own directory, so the move stays within one file
            // system.
            tmp = Files.createTempFile(FILE.toAbsolutePath().getParent(), "puremetal", ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp)) {
                p.store(w, "Pure Metal startup marker; removed when the game finishes loading");
            }
            try {
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Pure Metal could not write the startup marker: {}", Redact.error(e));
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // - The real write failure is already recorded.
                }
            }
            return false;
        }
    }

    private static final class Lock {
        private final FileChannel channel;
        private final FileLock lock;

        private Lock(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

        /**
         * Never blocks. Returns null at once when another process holds the lock or opening fails,
         * and closes the channel so it does not leak. Inside this JVM, tryLock on a region already
         * locked throws OverlappingFileLockException, which is also reported as null.
         */
        static @Nullable Lock acquire() {
            FileChannel channel = null;
            try {
                channel = FileChannel.open(LOCK_FILE, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return new Lock(channel, lock);
                }
                LOGGER.debug("Pure Metal startup recovery is off because the startup lock is held by another instance");
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Pure Metal could not lock the startup marker: {}", Redact.error(e));
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // - The acquire failure carries the useful context.
                }
            }
            return null;
        }

        /**
         * Every acquirer calls this in a finally block. Errors are swallowed so that cleanup never
         * replaces the caller's result.
         */
        void close() {
            try {
                lock.release();
            } catch (IOException | RuntimeException ignored) {
                // - Closing the channel also releases the operating-system lock.
            }
            try {
                channel.close();
            } catch (IOException ignored) {
                // - Nothing remains to release.
            }
        }
    }
}
