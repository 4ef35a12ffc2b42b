/*
 * Finds the route whose HTTP method (ignoring case) and path pattern match a request, and returns
 * its metadata. Routes are tried in list order, so an earlier route wins over a later one that
 * also matches. The RoutingContext lookup strips the configured context path before matching.
 */
package mnv.io.web.resolver;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import mnv.io.config.ContextPathResolver;
import mnv.io.util.PathUtils;
import mnv.io.web.router.RouteDefinition;

/**
 * Maps HTTP method + request path to {@link HandlerMappingMetadata}.
 */
public final class HandlerMappingRegistry {

	private final List<RouteDefinition> routes;

	public HandlerMappingRegistry(List<RouteDefinition> routes) {
		// The copy fixes the route order and keeps later changes to the caller's list out of
		// lookups.
		this.routes = List.copyOf(routes);
	}

	public Optional<HandlerMappingMetadata> lookup(RoutingContext ctx) {
		String method = ctx.request().method().name();
		String path = ContextPathResolver.stripFromRequest(ctx.request().path());
		return lookup(method, path);
	}

	public Optional<HandlerMappingMetadata> lookup(String httpMethod, String requestPath) {
		String normalized = PathUtils.normalize(requestPath);
		for (RouteDefinition route : routes) {
			if (!route.httpMethod().equalsIgnoreCase(httpMethod)) {
				continue;
			}
			if (matches(route.path(), normalized)) {
				return Optional.of(route.metadata());
			}
		}
		return Optional.empty();
	}

	private static boolean matches(String routePath, String requestPath) {
		String pattern = PathUtils.toVertxRoutePattern(PathUtils.normalize(routePath));
		// Each :name placeholder becomes one segment of non-slash characters, anchored at both
		// ends. A pattern /users/:id thus becomes ^/users/[^/]+$, which matches /users/42 but not
		// /users/42/posts.
		String regex = "^" + pattern.replaceAll(":[^/]+", "[^/]+") + "$";
		return Pattern.compile(regex).matcher(requestPath).matches();
	}

	public static HandlerMappingRegistry from(List<RouteDefinition> routes) {
		return new HandlerMappingRegistry(new ArrayList<>(routes));
	}
}
