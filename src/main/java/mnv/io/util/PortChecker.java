/*
 * Tests whether a TCP port can be bound and turns bind failures into operator hints. probeBind
 * tries three local addresses in turn, opening and closing a ServerSocket for each, and stops at
 * the first that binds; isAvailable reduces that result to a boolean. isPortInUse scans a
 * failure's cause chain for a BindException or telltale message text. bindErrorMessage uses that
 * check to choose between the PortProcessResolver hint and a generic message.
 */
package mnv.io.util;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Checks whether a port can be bound and builds bind error messages.
 */
public final class PortChecker {

    private PortChecker() {
    }

    public static boolean isAvailable(int port) {
        return probeBind(port) == null;
    }

    /**
     * Tries to bind on the wildcard and loopback addresses. Returns null on the first success,
     * otherwise an error message.
     */
    public static String probeBind(int port) {
        // Out-of-range ports return an error string rather than throwing, so isAvailable reports
        // false for 0 or 70000.
        if (port < 1 || port > 65535) {
            return "Invalid port: " + port;
        }
        IOException lastError = null;
        for (String host : new String[]{"0.0.0.0", "::0", "127.0.0.1"}) {
            try {
                tryBind(host, port);
                return null;
            } catch (IOException e) {
                lastError = e;
            }
        }
        // Reaching here means all three binds threw, so the message comes from the loopback
        // attempt.
        return lastError != null ? lastError.getMessage() : "unknown bind error";
    }

    private static void tryBind(String host, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host, port));
        } finally {
            socket.close();
        }
    }

    public static boolean isPortInUse(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof BindException) {
                return true;
            }
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase();
                // Matching is case-insensitive, and any message containing "bind" counts, so a
                // wrapper such as "Failed to bind" returns true.
                if (lower.contains("address already in use")
                        || lower.contains("port already in use")
                        || lower.contains("bind")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    public static String bindErrorMessage(int port, Throwable cause) {
        if (isPortInUse(cause)) {
            return PortProcessResolver.occupiedPortHint(port)
                    + " — or change server.port in application.yml. If the app was just stopped, wait a few seconds (TIME_WAIT) and retry.";
        }
        return "Failed to bind HTTP server to port " + port + ": " + cause.getMessage();
    }

    public static String probeBusyMessage(int port) {
        return PortProcessResolver.occupiedPortHint(port);
    }
}
