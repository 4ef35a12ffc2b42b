/*
 * Builds route definitions for one controller bean. Each metadata entry from
 * ControllerMetadataResolver has its handler return type checked. It is then paired with a
 * HandlerInvoker bound to that bean and to the shared argument resolver registry.
 */
package mnv.io.web.router;

import java.util.ArrayList;
import java.util.List;

import mnv.io.web.context.RequestArgumentResolverRegistry;
import mnv.io.web.handler.ControllerResponseSupport;
import mnv.io.web.handler.HandlerInvoker;
import mnv.io.web.resolver.ControllerMetadataResolver;
import mnv.io.web.resolver.HandlerMappingMetadata;

/** Resolves handler metadata for a controller and creates one {@link HandlerInvoker} per handler method. */
public final class RouteRegistry {

    /**
     * Each registry creates its own resolver here rather than receiving one.
     */
    private final ControllerMetadataResolver metadataResolver = new ControllerMetadataResolver();
    private final RequestArgumentResolverRegistry argumentRegistry;

    public RouteRegistry(RequestArgumentResolverRegistry argumentRegistry) {
        this.argumentRegistry = argumentRegistry;
    }

    /**
     * Routes come back in the resolver's order. They are not sorted or checked for duplicates
     * here, so callers must do both.
     */
    public List<RouteDefinition> collect(Object controller) {
        List<RouteDefinition> routes = new ArrayList<>();
        for (HandlerMappingMetadata metadata : metadataResolver.resolve(controller)) {
            ControllerResponseSupport.assertAllowedReturnType(
                    metadata.controllerType(),
                    metadata.handlerMethod(),
                    "RestController method"
            );
            routes.add(new RouteDefinition(
                    metadata,
                    new HandlerInvoker(controller, metadata.handlerMethod(), argumentRegistry)
            ));
        }
        return routes;
    }
}
