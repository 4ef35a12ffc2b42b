package mnv.io.web.handler;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import lombok.extern.slf4j.Slf4j;

/**
 * Registers the global {@link BodyHandler} so JSON and multipart bodies are parsed for all routes
 * before later handlers and param binders run.
 */
@Slf4j
public final class BodyHandlerRegistrar {

    private static final BodyHandler BODY_PARSER = BodyHandler.create();

    private BodyHandlerRegistrar() {
    }

    public static void register(Router router) {
        // Order -100 places the parser ahead of default-ordered routes, so binders can read
        // ctx.body().
        router.route().order(-100).handler(BODY_PARSER);
        log.debug("BodyHandler registered (global, order=-100)");
    }
}
