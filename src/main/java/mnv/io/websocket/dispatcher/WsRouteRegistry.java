/*
 * Turns one bean into route definitions. A bean without @WebSocketController yields an empty list,
 * and a controller yields exactly one route, built from its class-level @WebSocketMapping and
 * class-level markers.
 */
package mnv.io.websocket.dispatcher;

import java.util.List;

import mnv.io.exception.BeanCreationException;
import mnv.io.util.PathUtils;
import mnv.io.web.resolver.HandlerMarkerCollector;
import mnv.io.websocket.annotation.WebSocketController;
import mnv.io.websocket.annotation.WebSocketMapping;
import mnv.io.websocket.handler.WsHandlerInvoker;
import mnv.io.websocket.support.WebSocketPaths;

public final class WsRouteRegistry {

    public List<WsRouteDefinition> collect(Object controller) {
        Class<?> type = controller.getClass();
        if (!type.isAnnotationPresent(WebSocketController.class)) {
            return List.of();
        }

        // A controller without a mapping fails bean creation instead of being skipped without
        // notice.
        if (!type.isAnnotationPresent(WebSocketMapping.class)) {
            throw new BeanCreationException(
                    "WebSocketController must declare @WebSocketMapping: " + type.getName());
        }
        WebSocketMapping mapping = type.getAnnotation(WebSocketMapping.class);
        String path = PathUtils.firstNonBlank(mapping.path(), mapping.value());
        // A blank resolved path also fails bean creation, so no route is ever registered on an
        // empty pattern.
        if (path.isBlank()) {
            throw new BeanCreationException(
                    "@WebSocketMapping path is required on " + type.getName());
        }
        // The raw path is kept as mappingPath, while this normalized form is the path the
        // dispatcher routes and logs.
        String routePath = WebSocketPaths.normalizeMapping(path);

        return List.of(new WsRouteDefinition(
                path,
                routePath,
                new WsHandlerInvoker(controller),
                HandlerMarkerCollector.collectFromClass(type)));
    }
}
