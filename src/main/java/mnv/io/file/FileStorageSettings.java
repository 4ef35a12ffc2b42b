package mnv.io.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mnv.io.config.ConfigLoader;
import mnv.io.config.ContextPathResolver;
import mnv.io.exception.BeanCreationException;
import mnv.io.util.PathUtils;

public final class FileStorageSettings {

    /**
     * Must be volatile because the fast path reads it without the lock and must see a fully
     * assigned path.
     */
    private static volatile Path storageRoot;

    private FileStorageSettings() {
    }

    public static boolean enabled() {
        return ConfigLoader.getBoolean("file.enabled", false);
    }

    public static String storagePath() {
        return ConfigLoader.getString("file.storage-path", "uploads");
    }

    /**
     * Path under which stored files are served (e.g. {@code /files}), relative to the
     * context path.
     */
    public static String servePath() {
        return PathUtils.normalize(ConfigLoader.getString("file.serve-path", "/files"));
    }

    /** Cache-Control max-age in seconds; {@code 0} disables caching headers. */
    public static int cacheSeconds() {
        return ConfigLoader.getInt("file.cache-seconds", 0);
    }

    public static Path storageRoot() {
        // The root is resolved once, so later changes to file.storage-path are ignored.
        Path root = storageRoot;
        if (root != null) {
            return root;
        }
        synchronized (FileStorageSettings.class) {
            if (storageRoot == null) {
                // If creation throws, the field stays null and the next call retries.
                storageRoot = resolveAndCreateRoot(storagePath());
            }
            return storageRoot;
        }
    }

    /** Public URL of a single stored file (includes the context path). */
    public static String publicUrl(final String storedName) {
        return ContextPathResolver.toAbsolutePath(PathUtils.join(servePath(), storedName));
    }

    /** Ensures the storage directory exists when file storage is enabled. */
    public static void ensureReady() {
        if (!enabled()) {
            return;
        }
        storageRoot();
    }

    private static Path resolveAndCreateRoot(final String configured) {
        // Relative paths resolve against the working directory, so "uploads" becomes
        // "<cwd>/uploads". Normalizing keeps the startsWith check in FileServeRegistrar
        // consistent.
        final Path path = Paths.get(configured).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
            return path;
        } catch (final IOException e) {
            throw new BeanCreationException(
                    "Cannot create file.storage-path: " + path, e);
        }
    }
}
