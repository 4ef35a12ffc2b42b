/*
 * Minimal application answering GET /ping with "pong". ApplicationStartStopTest starts and stops
 * it to check serving and shutdown.
 */
package apps.start;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.RestController;

@RestController
public class StartApp {

    public static void main(String[] args) {
        MnVXApplication.run(StartApp.class, args);
    }

    @GetMapping("/ping")
    public String ping() {
        return "pong";
    }
}
