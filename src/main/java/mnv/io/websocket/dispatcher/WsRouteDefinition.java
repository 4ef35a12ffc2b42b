package mnv.io.websocket.dispatcher;

import java.util.List;

import mnv.io.web.resolver.HandlerMarkerInfo;
import mnv.io.websocket.handler.WsHandlerInvoker;

/**
 * mappingPath keeps the annotation value as written; routePath is its normalized form.
 */
public record WsRouteDefinition(
        String mappingPath,
        String routePath,
        WsHandlerInvoker invoker,
        List<HandlerMarkerInfo> markers) {
}
