/*
 * Collects handler routes from each bean whose class carries RestController and sorts them by
 * specificity. It then rejects duplicates and publishes a mapping registry through RouteMetadata.
 * Routes whose HTTP method and Vert.x path pattern are equal form a group, and each group is bound
 * as one Vert.x route. Each group's handler is wrapped in the interceptors and metadata of its
 * first route. When a group holds several routes, the mapping conditions decide at request time
 * which one runs.
 */
package mnv.io.web.dispatcher;

import io.vertx.core.Handler;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ContextPathResolver;
import mnv.io.context.ApplicationContext;
import mnv.io.util.PathUtils;
import mnv.io.web.annotation.RestController;
import mnv.io.web.context.RequestArgumentResolverRegistry;
import mnv.io.web.handler.ExceptionHandlerRegistry;
import mnv.io.web.interceptor.InterceptorChain;
import mnv.io.web.interceptor.InterceptorRegistry;
import mnv.io.web.interceptor.WebInterceptor;
import mnv.io.web.resolver.HandlerMappingMetadata;
import mnv.io.web.resolver.HandlerMappingRegistry;
import mnv.io.web.resolver.HttpResponseResolver;
import mnv.io.web.resolver.MappingConditionMatcher;
import mnv.io.web.resolver.RouteMetadata;
import mnv.io.web.router.RouteDefinition;
import mnv.io.web.router.RouteDuplicateValidator;
import mnv.io.web.router.RouteOrdering;
import mnv.io.web.router.RouteRegistry;

/**
 * Scans {@link RestController} beans and registers their handler routes on a Vert.x {@link Router}.
 */
@Slf4j
public final class WebDispatcher {

    private final ApplicationContext context;
    /**
     * Filled once in the constructor and handed to RouteRegistry, which receives it when
     * collecting each controller's routes.
     */
    private final RequestArgumentResolverRegistry argumentRegistry = new RequestArgumentResolverRegistry();
    private final RouteRegistry routeRegistry;
    private final HttpResponseResolver responseResolver = new HttpResponseResolver();
    private final ExceptionHandlerRegistry exceptionRegistry;
    private final InterceptorRegistry interceptorRegistry;
    /**
     * Rebuilt by collectRoutes on each register call, in specificity order.
     */
    private final List<RouteDefinition> routes = new ArrayList<>();

    public WebDispatcher(
            ApplicationContext context,
            ExceptionHandlerRegistry exceptionRegistry,
            InterceptorRegistry interceptorRegistry) {
        this.context = context;
        this.exceptionRegistry = exceptionRegistry;
        this.interceptorRegistry = interceptorRegistry;
        this.argumentRegistry.collect(context);
        this.routeRegistry = new RouteRegistry(argumentRegistry);
    }

    public void register(Router router) {
        collectRoutes();
        // Checked before any route is bound, so a duplicate stops registration before the router
        // gets any handler routes from this call.
        RouteDuplicateValidator.assertUnique(routes);
        // Installed before binding, so the registry exists before any request can reach these
        // routes.
        RouteMetadata.installRegistry(HandlerMappingRegistry.from(routes));

        for (Map.Entry<String, List<RouteDefinition>> entry : groupRoutesByKey().entrySet()) {
            List<RouteDefinition> group = entry.getValue();
            registerRouteGroup(router, group);
            for (RouteDefinition route : group) {
                HandlerMappingMetadata meta = route.metadata();
                log.info(
                        "Mapped {} {} -> {} (vertx: {}){}",
                        route.httpMethod(),
                        ContextPathResolver.toAbsolutePath(route.path()),
                        route.invoker().descriptor(),
                        PathUtils.toVertxRoutePattern(route.path()),
                        meta.name().isBlank() ? "" : " [" + meta.name() + "]");
            }
        }

        log.info("Registered {} HTTP route(s)", routes.size());
    }

    /**
     * LinkedHashMap keeps keys in first-seen order, so groups are bound in specificity order and
     * each group's list keeps its sorted order. For example, two GET routes whose paths convert to
     * the same Vert.x pattern share the key "GET " plus that pattern and end up in one list.
     */
    private Map<String, List<RouteDefinition>> groupRoutesByKey() {
        Map<String, List<RouteDefinition>> grouped = new LinkedHashMap<>();
        for (RouteDefinition route : routes) {
            String vertxPath = PathUtils.toVertxRoutePattern(route.path());
            String key = route.httpMethod() + " " + vertxPath;
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(route);
        }
        return grouped;
    }

    private void collectRoutes() {
        routes.clear();
        for (Object bean : context.getBeans().values()) {
            if (bean.getClass().isAnnotationPresent(RestController.class)) {
                routes.addAll(routeRegistry.collect(bean));
            }
        }
        // Sorted after all controllers are collected, so the order applies across controllers and
        // not per bean.
        RouteOrdering.sortBySpecificity(routes);
    }

    private void registerRouteGroup(Router router, List<RouteDefinition> group) {
        // A group is never empty, because computeIfAbsent creates each list and adds a route at
        // once. Interceptors, metadata and the bound path come from this first route for the whole
        // group.
        RouteDefinition primary = group.getFirst();
        Handler<RoutingContext> controller =
                group.size() == 1
                        ? singleRouteHandler(group.getFirst())
                        : conditionalRouteHandler(group);
        List<WebInterceptor> interceptors = interceptorRegistry.forRoute(primary.path());
        Handler<RoutingContext> handler =
                InterceptorChain.wrap(controller, interceptors, primary.metadata());
        Route vertxRoute = bindMethod(router, primary.httpMethod(), PathUtils.toVertxRoutePattern(primary.path()));
        vertxRoute.handler(handler);
    }

    /**
     * If matchFailure yields a status, the failure response is written with that status; otherwise
     * the invoker runs. The route's metadata is not attached to ctx here.
     */
    private Handler<RoutingContext> singleRouteHandler(RouteDefinition route) {
        return ctx -> MappingConditionMatcher.matchFailure(ctx, route.metadata())
                .ifPresentOrElse(
                        status -> MappingConditionMatcher.writeFailure(ctx, status, route.metadata()),
                        () ->
                                route.invoker().handle(
                                        ctx, responseResolver, exceptionRegistry));
    }

    /**
     * Candidates are tried in sorted order. The first one with no match failure has its metadata
     * attached to ctx, because all candidates share one Vert.x route, and then it is invoked. If
     * none match, a 404 is written using the first candidate's metadata, whatever condition
     * failed.
     */
    private Handler<RoutingContext> conditionalRouteHandler(List<RouteDefinition> candidates) {
        return ctx -> {
            for (RouteDefinition route : candidates) {
                if (MappingConditionMatcher.matchFailure(ctx, route.metadata()).isEmpty()) {
                    RouteMetadata.attach(ctx, route.metadata());
                    route.invoker().handle(ctx, responseResolver, exceptionRegistry);
                    return;
                }
            }
            MappingConditionMatcher.writeFailure(ctx, 404, candidates.getFirst().metadata());
        };
    }

    /**
     * Needs the exact upper-case name; "get", "TRACE" or any other value throws
     * IllegalArgumentException while routes are being registered.
     */
    private static Route bindMethod(Router router, String httpMethod, String path) {
        return switch (httpMethod) {
            case "GET" -> router.get(path);
            case "POST" -> router.post(path);
            case "PUT" -> router.put(path);
            case "DELETE" -> router.delete(path);
            case "PATCH" -> router.patch(path);
            case "HEAD" -> router.head(path);
            case "OPTIONS" -> router.options(path);
            default -> throw new IllegalArgumentException("Unsupported HTTP method: " + httpMethod);
        };
    }
}
