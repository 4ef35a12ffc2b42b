/*
 * Loads configuration through ConfigLoader with a profile and an anchor class, then reads the
 * merged values through static settings, ConfigLoader getters and the @Value fields of a bean
 * built by a fresh ApplicationContext. ConfigLoader keeps its result as global state, so each test
 * loads its own profile before it reads anything, and the context built in the first test sees the
 * dev load made just before it. The other tests check a refused profile name, profile files found
 * above the anchor package, a refused recursive key, and placeholder defaults and failures.
 */
package mnv.io.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import apps.config.ConfigApp;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;

import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;
import mnv.io.websocket.config.WebSocketSettings;

import org.junit.jupiter.api.Test;

/** Configuration: base and profile files merged, placeholders and environment applied, values reaching settings and @Value. */
class ConfigurationTest {

    @Test
    void mergedValuesReachSettingsAndValueFields() {
        // Loads the base file plus the dev profile, anchored at ConfigApp's package. Every
        // assertion below reads the merged result from static state.
        ConfigLoader.load("dev", ConfigApp.class);

        assertEquals(9090, ServerSettings.port());
        assertEquals("base", WebSocketSettings.roomNamespace());
        // The profile file's placeholder resolves against the base file loaded before it.
        assertEquals("Hi base", ConfigLoader.getString("app.greeting", null));
        assertEquals(3, ConfigLoader.getInt("app.retries", 0));
        // Surefire sets APP_MODE=env, which overrides app.mode from the file.
        assertEquals("env", ConfigLoader.getString("app.mode", null));

        // The context is built as the bootstrap does it: the vertx and eventBus singletons are
        // registered before refresh, and the Vert.x instance is closed in finally even when an
        // assertion fails.
        Vertx vertx = Vertx.vertx();
        try {
            ApplicationContext context = new ApplicationContext("apps.config");
            context.registerSingleton("vertx", vertx, Vertx.class);
            context.registerSingleton("eventBus", vertx.eventBus(), EventBus.class);
            context.refresh();
            ConfigApp bean = context.getBean(ConfigApp.class);
            assertEquals("dev", bean.name);
            assertEquals(9090, bean.port);
            assertEquals("fallback", bean.fallback);
        } finally {
            vertx.close();
        }
    }

    @Test
    void badProfileNameIsRefused() {
        // A profile name made of path segments, including a parent-directory step, is expected to
        // be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ConfigLoader.load("../secrets", ConfigApp.class));
    }

    @Test
    void profileFilesAreFoundAboveTheAnchorPackageAndRecursiveKeysAreRefused() {
        // The shared profile file sits in a package above ConfigApp's, so reading "parent" shows
        // that the lookup climbs from the anchor package.
        ConfigLoader.load("shared", ConfigApp.class);
        assertEquals("parent", ConfigLoader.getString("app.shared", null));
        // The recursive profile holds a key that refers to itself, and loading it is expected to
        // fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> ConfigLoader.load("recursive", ConfigApp.class));
    }

    @Test
    void valuePlaceholdersFollowDefaultsAndFailWhenUnresolvable() {
        // A null profile loads the base file only, so ${server.port} is expected to give 8081
        // here, converted to the requested long type.
        ConfigLoader.load(null, ConfigApp.class);

        assertEquals(8081L, ValuePlaceholderResolver.resolveForInjection("${server.port}", long.class));
        // app.nothing has no value, so the default after the colon applies, and that default is
        // itself the placeholder ${app.name}, which gives "base".
        assertEquals("base", ValuePlaceholderResolver.resolveForInjection("${app.nothing:${app.name}}", String.class));
        assertEquals("literal", ValuePlaceholderResolver.resolveForInjection("literal", String.class));
        // A placeholder with neither a value nor a default fails with BeanCreationException. So
        // does the text value "base" when an int is requested.
        assertThrows(BeanCreationException.class, () -> ValuePlaceholderResolver.resolveForInjection("${app.nothing}", String.class));
        assertThrows(BeanCreationException.class, () -> ValuePlaceholderResolver.resolveForInjection("${app.name}", int.class));
    }
}
