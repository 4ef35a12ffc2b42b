/*
 * Advice scoped to apps.web.other with order 1. It maps NotFoundException to a body naming itself
 * "early", competing with LateAdvice at order 5.
 */
package apps.web.other;

import io.vertx.core.json.JsonObject;

import mnv.io.exception.NotFoundException;
import mnv.io.web.annotation.ExceptionHandler;
import mnv.io.web.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackages = "apps.web.other", order = 1)
public class EarlyAdvice {

    @ExceptionHandler(NotFoundException.class)
    public JsonObject missing() {
        return new JsonObject().put("handler", "early");
    }
}
