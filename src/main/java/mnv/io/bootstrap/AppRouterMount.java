/*
 * Creates the application router and, when a context path is configured, a root router that
 * forwards everything under that path to it; callers get the router to serve HTTP from, the router
 * to add routes to, and the path.
 */
package mnv.io.bootstrap;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ContextPathResolver;

/**
 * Builds the HTTP router tree and mounts the application under an optional context path.
 */
@Slf4j
public final class AppRouterMount {

    public record MountedRouters(Router httpRouter, Router applicationRouter, String contextPath) {
    }

    private AppRouterMount() {
    }

    public static MountedRouters create(Vertx vertx) {
        Router appRouter = Router.router(vertx);
        String contextPath = ContextPathResolver.resolve();

        // With no context path, one router plays both roles and the path is empty.
        if (contextPath.isEmpty()) {
            return new MountedRouters(appRouter, appRouter, "");
        }

        Router rootRouter = Router.router(vertx);
        rootRouter.route(contextPath + "/*").subRouter(appRouter);
        log.info("Application mounted at context-path {}", contextPath);
        return new MountedRouters(rootRouter, appRouter, contextPath);
    }
}
