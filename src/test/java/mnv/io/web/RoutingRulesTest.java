/*
 * Calls three routing helpers directly, with no server. InterceptorPathMatcher is checked for
 * subtree, single-segment and exact patterns, trailing slashes, blank patterns and an empty
 * pattern list. ParamConverter is checked turning text into primitives, wrappers and enums, with
 * BadRequestException on bad text, and building lists and maps from a query. ContextPathResolver
 * is checked after loading EventLoopApp's configuration, whose context path is "/api".
 */
package mnv.io.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.eventloop.EventLoopApp;
import io.vertx.core.MultiMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mnv.io.config.ConfigLoader;
import mnv.io.config.ContextPathResolver;
import mnv.io.exception.BadRequestException;
import mnv.io.web.interceptor.InterceptorPathMatcher;
import mnv.io.web.resolver.ParamConverter;

import org.junit.jupiter.api.Test;

/** Interceptor path patterns, request text conversion and the context path. */
class RoutingRulesTest {

    private static boolean matches(String path, String... patterns) {
        return InterceptorPathMatcher.matchesAny(path, patterns);
    }

    @Test
    void interceptorPatternsMatchExactOneSegmentAndSubtree() {
        assertTrue(matches("/api/users/7", "/api/**"));
        assertTrue(matches("/api", "/api/**"));
        assertFalse(matches("/apix", "/api/**"));
        assertTrue(matches("/api/users", "/api/*"));
        assertFalse(matches("/api/users/7", "/api/*"));
        assertTrue(matches("/health/", "/health"));
        // "/api/users" has two segments and the pattern has three, so "*" cannot make them match.
        assertFalse(matches("/api/users", "/api/*/users"));
        // A blank pattern matches nothing. With no patterns at all, every path matches.
        assertFalse(matches("/api", " "));
        assertTrue(matches("/anything"));
    }

    @Test
    void requestTextConvertsOrAnswers400() {
        // The arguments are the raw text, the target type, the required flag and the default text.
        // Traced: null text for Long with default "7" gives 7L, empty text for Integer gives null,
        // and null text for int with an empty default gives 0.
        assertEquals(42, ParamConverter.convert("42", int.class, true, ""));
        assertEquals(7L, ParamConverter.convert(null, Long.class, false, "7"));
        assertNull(ParamConverter.convert("", Integer.class, false, ""));
        assertEquals(0, ParamConverter.convert(null, int.class, false, ""));
        // "seconds" becomes TimeUnit.SECONDS, so enum names match regardless of case. "weeks"
        // names no constant and gives 400, and "yes" is not accepted as a boolean.
        assertEquals(TimeUnit.SECONDS, ParamConverter.convert("seconds", TimeUnit.class, true, ""));
        assertThrows(BadRequestException.class, () -> ParamConverter.convert("4x", int.class, true, ""));
        assertThrows(BadRequestException.class, () -> ParamConverter.convert("yes", boolean.class, true, ""));
        assertThrows(BadRequestException.class, () -> ParamConverter.convert("weeks", TimeUnit.class, true, ""));

        MultiMap query = MultiMap.caseInsensitiveMultiMap().add("tag", "a").add("tag", "b").add("q", "x");
        // toList keeps every value in order. toSingleValueMap keeps one value per name, the first
        // one, so "tag" maps to "a".
        assertEquals(List.of("a", "b"), ParamConverter.toList(query, "tag"));
        assertEquals(Map.of("tag", "a", "q", "x"), ParamConverter.toSingleValueMap(query));
    }

    @Test
    void contextPathIsNormalisedStrippedAndPrefixed() {
        // Loads EventLoopApp's base configuration, which is expected to set the "/api" context
        // path used by the checks below.
        ConfigLoader.load(null, EventLoopApp.class);

        assertEquals("/api", ContextPathResolver.resolve());
        // normalize trims the spaces and the trailing slash. A lone "/" becomes an empty string,
        // which means no context path.
        assertEquals("/v1", ContextPathResolver.normalize(" /v1/ "));
        assertEquals("", ContextPathResolver.normalize("/"));
        assertEquals("/items", ContextPathResolver.stripFromRequest("/api/items"));
        assertEquals("/", ContextPathResolver.stripFromRequest("/api"));
        // "/apix/items" does not start with "/api" as a whole segment, so it is left unchanged.
        assertEquals("/apix/items", ContextPathResolver.stripFromRequest("/apix/items"));
        assertEquals("/api", ContextPathResolver.toAbsolutePath("/"));
        assertEquals("/api/files/a.txt", ContextPathResolver.toAbsolutePath("/files/a.txt"));
    }
}
