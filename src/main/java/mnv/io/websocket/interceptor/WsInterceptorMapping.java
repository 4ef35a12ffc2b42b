package mnv.io.websocket.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Path patterns matched against the WebSocket route path.
 * Empty = global / all WebSocket routes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WsInterceptorMapping {

    /**
     * Matched against the route path, not the request path. Omitting the annotation is treated the
     * same as an empty array.
     */
    String[] value() default {};
}
