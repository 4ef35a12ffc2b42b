package mnv.io.verticle;

import mnv.io.config.ConfigLoader;

/**
 * Reads the verticle deployment flag from config.
 */
public final class VerticleSettings {

    private VerticleSettings() {
    }

    public static boolean enabled() {
        // Defaults to true, so deployment runs unless the key is explicitly false.
        return ConfigLoader.getBoolean("vertx.verticles.enabled", true);
    }
}
