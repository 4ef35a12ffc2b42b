/*
 * Runs a test application the way its main method would, on a background thread, and waits until
 * the chosen port accepts a TCP connection. The port is kept in a static field, so send and get
 * always target the application started last, and only one application can be addressed at a time.
 * stop hands shutdown to MnVXApplication. send builds HTTP/1.1 requests from header name and value
 * pairs.
 */
package mnv.io.support;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import mnv.io.bootstrap.MnVXApplication;

/**
 * Runs a test application the way its main method would, on a free port that its application.yml
 * reads as {@code ${MNVX_TEST_PORT}}, and sends it HTTP requests.
 */
public final class TestApp {

    /**
     * One client serves every request. HTTP/1.1 is forced so the client never attempts an HTTP/2
     * upgrade against the plain-HTTP server.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static int port;

    private TestApp() {
    }

    public static void start(Class<?> app) {
        // The property is set before run starts, so the application's configuration reads this
        // port.
        port = usePort(freePort());
        Thread main = new Thread(() -> MnVXApplication.run(app), "app-main");
        // A daemon thread does not keep the JVM alive if run blocks after the tests finish.
        main.setDaemon(true);
        main.start();
        long deadline = System.currentTimeMillis() + 60_000;
        // The loop ends on a successful connect, after 60 seconds, or when the main thread dies
        // because run returned or threw; the last two cases fall through to the exception. The
        // probe socket is closed at once.
        while (System.currentTimeMillis() < deadline && main.isAlive()) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new IllegalStateException(app.getSimpleName() + " did not start");
    }

    public static void stop() {
        MnVXApplication.shutdown();
    }

    public static int port() {
        return port;
    }

    /** Sets the port that the next application started reads from its configuration. */
    public static int usePort(int chosen) {
        System.setProperty("MNVX_TEST_PORT", String.valueOf(chosen));
        return chosen;
    }

    public static int freePort() {
        // Port 0 lets the OS pick a free port. The socket is closed on return, so the port is only
        // known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> get(String path, String... headers) {
        return send("GET", path, null, headers);
    }

    /** headers come as name, value pairs; a body without a Content-Type header is sent as JSON. */
    public static HttpResponse<String> send(String method, String path, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        boolean typed = false;
        // headers must hold an even count. The Content-Type check ignores case, so a type supplied
        // by the caller suppresses the JSON default below.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
            typed |= headers[i].equalsIgnoreCase("Content-Type");
        }
        if (body != null && !typed) {
            request.header("Content-Type", "application/json");
        }
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early without throwing, and the flag is restored for the
            // caller.
            Thread.currentThread().interrupt();
        }
    }
}
