/*
 * A component whose fields are filled from configuration placeholders, one of them with a default.
 */
package apps.config;

import mnv.io.annotation.Component;
import mnv.io.annotation.Value;

@Component
public class ConfigApp {

    @Value("${app.name}")
    public String name;

    @Value("${server.port}")
    public int port;

    /**
     * The text after the colon applies when app.missing is absent.
     */
    @Value("${app.missing:fallback}")
    public String fallback;
}
