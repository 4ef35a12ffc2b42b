/*
 * Reports which process holds a listening TCP port so error messages can name it. On Windows,
 * findListeningPid runs netstat -ano, reads its output line by line and matches LISTENING rows,
 * returning the first positive PID on the requested port. On other systems, or on any failure, it
 * returns empty. occupiedPortHint turns a PID into a taskkill suggestion, or falls back to a
 * netstat command line.
 */
package mnv.io.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds which PID holds a TCP port (Windows {@code netstat -ano}).
 */
public final class PortProcessResolver {

    private static final Pattern WINDOWS_LISTENING = Pattern.compile(
            "TCP\\s+\\S+:(\\d+)\\s+\\S+:\\S+\\s+LISTENING\\s+(\\d+)");

    private PortProcessResolver() {
    }

    public static Optional<Integer> findListeningPid(int port) {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return findWindowsListeningPid(port);
        }
        return Optional.empty();
    }

    private static Optional<Integer> findWindowsListeningPid(int port) {
        try {
            Process process = new ProcessBuilder("netstat", "-ano")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = WINDOWS_LISTENING.matcher(line.trim());
                    if (!matcher.find()) {
                        continue;
                    }
                    int foundPort = Integer.parseInt(matcher.group(1));
                    if (foundPort == port) {
                        int pid = Integer.parseInt(matcher.group(2));
                        if (pid > 0) {
                            // netstat may still be writing; it is stopped, not waited for.
                            process.destroy();
                            return Optional.of(pid);
                        }
                    }
                }
            }
            // Only reached when no row matched, so netstat is allowed to exit before empty is
            // returned.
            process.waitFor();
        } catch (Exception ignored) {
            // fall back to generic hint
        }
        return Optional.empty();
    }

    public static String occupiedPortHint(int port) {
        return findListeningPid(port)
                .map(pid -> "Port " + port + " is held by PID " + pid
                        + ". Stop it: taskkill /PID " + pid + " /F")
                .orElseGet(() -> "Port " + port + " is in use. Run: netstat -ano | findstr :" + port);
    }

}
