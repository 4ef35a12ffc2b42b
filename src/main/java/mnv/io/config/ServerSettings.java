package mnv.io.config;

/** HTTP server settings from {@code server.*}. */
public final class ServerSettings {

    private ServerSettings() {}

    /**
     * HTTP listen port from server.port, 8080 when unset.
     */
    public static int port() {
        return ConfigLoader.getInt("server.port", 8080);
    }

    /** Virtual threads: on by default. */
    public static boolean virtualThreadEnabled() {
        return ConfigLoader.getBoolean("server.virtual-thread", true);
    }
}
