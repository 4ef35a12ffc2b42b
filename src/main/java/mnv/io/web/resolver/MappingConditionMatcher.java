/*
 * Checks a path-matched mapping's extra conditions against the request and writes a JSON rejection
 * when one fails. Conditions are checked in a fixed order: params, headers, consumes, then
 * produces. The first failure picks the status: 404 for params or headers, 415 for consumes, 406
 * for produces. Every params and headers expression must hold, while consumes and produces pass
 * when any one pattern fits. writeFailure reports that status, the request path and the mapping
 * name when one is set.
 */
package mnv.io.web.resolver;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.OptionalInt;

/**
 * Evaluates Spring-style mapping conditions ({@code params}, {@code headers},
 * {@code consumes}, {@code produces}) after a path match.
 */
public final class MappingConditionMatcher {

    private MappingConditionMatcher() {
    }

    /**
     * @return non-empty {@code OptionalInt} when the mapping should be rejected (404/406/415);
     *         empty when all conditions pass
     */
    public static OptionalInt matchFailure(RoutingContext ctx, HandlerMappingMetadata metadata) {
        if (!paramsMatch(ctx, metadata.params())) {
            return OptionalInt.of(404);
        }
        if (!headersMatch(ctx, metadata.headers())) {
            return OptionalInt.of(404);
        }
        if (!consumesMatch(ctx, metadata.consumes())) {
            return OptionalInt.of(415);
        }
        if (!producesMatch(ctx, metadata.produces())) {
            return OptionalInt.of(406);
        }
        return OptionalInt.empty();
    }

    /**
     * Nothing is written if the response has already ended. A status other than 404, 406 or 415
     * still gets a generic message.
     */
    public static void writeFailure(RoutingContext ctx, int status, HandlerMappingMetadata metadata) {
        if (ctx.response().ended()) {
            return;
        }
        String message = switch (status) {
            case 404 -> "Not Found";
            case 406 -> "Not Acceptable";
            case 415 -> "Unsupported Media Type";
            default -> "Request rejected";
        };
        JsonObject body = new JsonObject()
                .put("error", message)
                .put("status", status)
                .put("path", ctx.request().path());
        if (!metadata.name().isBlank()) {
            body.put("mapping", metadata.name());
        }
        ctx.response()
                .setStatusCode(status)
                .putHeader("Content-Type", "application/json")
                .end(body.encode());
    }

    private static boolean paramsMatch(RoutingContext ctx, String[] expressions) {
        for (String expr : expressions) {
            if (!matchesParam(ctx, expr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Four forms are accepted. A blank expression always passes, and !name requires the parameter
     * to be absent. name=value requires that exact, case-sensitive value, and a bare name only
     * requires presence. Because eq must be above zero, "=x" is read as a bare name and checks for
     * a parameter literally named "=x".
     */
    private static boolean matchesParam(RoutingContext ctx, String expression) {
        if (expression == null || expression.isBlank()) {
            return true;
        }
        String trimmed = expression.trim();
        if (trimmed.startsWith("!")) {
            return ctx.request().getParam(trimmed.substring(1)) == null;
        }
        int eq = trimmed.indexOf('=');
        if (eq > 0) {
            String name = trimmed.substring(0, eq);
            String expected = trimmed.substring(eq + 1);
            String actual = ctx.request().getParam(name);
            return actual != null && actual.equals(expected);
        }
        return ctx.request().getParam(trimmed) != null;
    }

    private static boolean headersMatch(RoutingContext ctx, String[] expressions) {
        for (String expr : expressions) {
            if (!matchesHeader(ctx, expr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same forms as for parameters, except that name=value compares ignoring case, so X-Mode=fast
     * matches a header value FAST.
     */
    private static boolean matchesHeader(RoutingContext ctx, String expression) {
        if (expression == null || expression.isBlank()) {
            return true;
        }
        String trimmed = expression.trim();
        if (trimmed.startsWith("!")) {
            return ctx.request().getHeader(trimmed.substring(1)) == null;
        }
        int eq = trimmed.indexOf('=');
        if (eq > 0) {
            String name = trimmed.substring(0, eq);
            String expected = trimmed.substring(eq + 1);
            String actual = ctx.request().getHeader(name);
            return actual != null && actual.equalsIgnoreCase(expected);
        }
        return ctx.request().getHeader(trimmed) != null;
    }

    /**
     * Once consumes is set, a request without Content-Type is rejected. Media-type parameters are
     * dropped first, so application/json; charset=UTF-8 matches application/json.
     */
    private static boolean consumesMatch(RoutingContext ctx, String[] patterns) {
        if (patterns.length == 0) {
            return true;
        }
        String contentType = ctx.request().getHeader("Content-Type");
        if (contentType == null || contentType.isBlank()) {
            return false;
        }
        String normalized = stripParameters(contentType);
        for (String pattern : patterns) {
            if (mediaTypeMatches(normalized, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean producesMatch(RoutingContext ctx, String[] patterns) {
        if (patterns.length == 0) {
            return true;
        }
        String accept = ctx.request().getHeader("Accept");
        if (accept == null || accept.isBlank() || accept.contains("*/*")) {
            return true;
        }
        for (String part : accept.split(",")) {
            String candidate = stripParameters(part.trim());
            for (String pattern : patterns) {
                // An Accept range such as text/* also covers a concrete produced type.
                if (mediaTypeMatches(candidate, pattern) || candidate.endsWith("/*") && mediaTypeMatches(pattern, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean mediaTypeMatches(String actual, String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return true;
        }
        String normalizedPattern = stripParameters(pattern.trim());
        if (actual.equalsIgnoreCase(normalizedPattern)) {
            return true;
        }
        if (normalizedPattern.endsWith("/*")) {
            String prefix = normalizedPattern.substring(0, normalizedPattern.length() - 1);
            return actual.startsWith(prefix);
        }
        return false;
    }

    /**
     * Returns the trimmed text before the first semicolon; input without a semicolon is only
     * trimmed.
     */
    private static String stripParameters(String mediaType) {
        int semi = mediaType.indexOf(';');
        return (semi >= 0 ? mediaType.substring(0, semi) : mediaType).trim();
    }
}
