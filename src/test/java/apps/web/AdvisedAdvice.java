/*
 * Exception advice limited to AdvisedController. An IllegalArgumentException reaches the first
 * handler, which answers 422 with the request path. Any other exception falls to the catch-all,
 * which echoes the error message.
 */
package apps.web;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import mnv.io.web.HttpResponse;
import mnv.io.web.annotation.ExceptionHandler;
import mnv.io.web.annotation.RestControllerAdvice;

/** Applies to AdvisedController only; the most specific handler wins. */
@RestControllerAdvice(assignableTypes = AdvisedController.class)
public class AdvisedAdvice {

    @ExceptionHandler
    public HttpResponse<JsonObject> illegal(IllegalArgumentException error, RoutingContext ctx) {
        return HttpResponse.of(Future.succeededFuture(
                new JsonObject().put("handler", "illegal").put("path", ctx.request().path())), 422);
    }

    @ExceptionHandler(Exception.class)
    public JsonObject any(Exception error) {
        return new JsonObject().put("handler", "any").put("error", error.getMessage());
    }
}
