package apps.web.other;

import io.vertx.core.json.JsonObject;

import mnv.io.exception.NotFoundException;
import mnv.io.web.annotation.ExceptionHandler;
import mnv.io.web.annotation.RestControllerAdvice;

/** Same type and scope as EarlyAdvice; the lower order wins. */
@RestControllerAdvice(basePackages = "apps.web.other", order = 5)
public class LateAdvice {

    @ExceptionHandler(NotFoundException.class)
    public JsonObject missing() {
        return new JsonObject().put("handler", "late");
    }
}
