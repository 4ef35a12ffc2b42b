package mnv.io.config;

/** HTTP-серверные настройки из {@code server.*}. */
public final class ServerSettings {

    private ServerSettings() {}

    /**
     * HTTP listen port from server.port, 8080 when unset.
     */
    public static int port() {
        return ConfigLoader.getInt("server.port", 8080);
    }

    /** Виртуальные потоки: включено по умолчанию. */
    public static boolean virtualThreadEnabled() {
        return ConfigLoader.getBoolean("server.virtual-thread", true);
    }
}
