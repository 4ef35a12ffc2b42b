/*
 * Builds WebSocket routes from every bean that carries @WebSocketController, once, during
 * construction. On register it binds each route's Vert.x path pattern to one shared upgrade
 * handler, together with that route's interceptor list. The session manager, room registry and
 * metrics come from the application context and are shared with the upgrade handler, so closeAll
 * reaches every live session and room. Routes exist before register runs, so register can be
 * called after construction without extra setup.
 */
package mnv.io.websocket.dispatcher;

import io.vertx.ext.web.Router;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ContextPathResolver;
import mnv.io.context.ApplicationContext;
import mnv.io.util.PathUtils;
import mnv.io.websocket.annotation.WebSocketController;
import mnv.io.websocket.config.WebSocketSettings;
import mnv.io.websocket.interceptor.WsChannelInterceptor;
import mnv.io.websocket.interceptor.WsInterceptorRegistry;
import mnv.io.websocket.metrics.WsMetrics;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSessionManager;

/**
 * Scans WS controllers and registers Vert.x upgrade handlers on the router.
 */
@Slf4j
public final class WebSocketDispatcher {

    private final WsRouteRegistry routeRegistry = new WsRouteRegistry();
    private final WsSessionManager sessionManager;
    private final WsRoomRegistry roomRegistry;
    private final WsMetrics metrics;
    private final WsUpgradeHandler upgradeHandler;
    private final List<WsRouteDefinition> routes = new ArrayList<>();

    /**
     * The session, room and metrics beans must already be in the context, because they are fetched
     * before routes are collected.
     */
    public WebSocketDispatcher(ApplicationContext context) {
        this.sessionManager = context.getBean(WsSessionManager.class);
        this.roomRegistry = context.getBean(WsRoomRegistry.class);
        this.metrics = context.getBean(WsMetrics.class);
        this.upgradeHandler = new WsUpgradeHandler(sessionManager, roomRegistry, metrics);
        collectRoutes(context);
    }

    public WsSessionManager getSessionManager() {
        return sessionManager;
    }

    public WsMetrics getMetrics() {
        return metrics;
    }

    public WsRoomRegistry getRoomRegistry() {
        return roomRegistry;
    }

    public void register(Router router, WsInterceptorRegistry interceptorRegistry) {
        for (WsRouteDefinition route : routes) {
            String vertxPath = PathUtils.toVertxRoutePattern(route.routePath());
            // The interceptor list is resolved once per route at registration and captured by the
            // handler lambda, so every request on that path reuses the same list.
            List<WsChannelInterceptor> interceptors = interceptorRegistry.forRouteCombined(route.routePath());

            router.route(vertxPath).handler(ctx -> upgradeHandler.handle(ctx, route, interceptors));
            log.info("Mapped WebSocket {} -> {}",
                    ContextPathResolver.toAbsolutePath(route.routePath()),
                    route.invoker().descriptor());
        }
        log.info("Registered {} WebSocket route(s) (virtual-thread={})",
                routes.size(), WebSocketSettings.virtualThreadEnabled());
    }

    public void closeAll(String reason) {
        sessionManager.closeAll(reason);
        // Rooms are cleared after the sessions are asked to close, so no membership outlives the
        // shutdown.
        roomRegistry.clear();
        log.info("WebSocket sessions closed");
    }

    private void collectRoutes(ApplicationContext context) {
        // Clearing first keeps a repeated collection from registering duplicate routes.
        routes.clear();
        for (Object bean : context.getBeans().values()) {
            if (bean.getClass().isAnnotationPresent(WebSocketController.class)) {
                routes.addAll(routeRegistry.collect(bean));
            }
        }
    }
}
