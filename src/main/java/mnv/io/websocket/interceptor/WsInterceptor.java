package mnv.io.websocket.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link WsChannelInterceptor} bean. Lower {@link #index()} runs first on
 * pre-hooks and last on post-hooks (outer → inner).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WsInterceptor {

    /**
     * Ties on equal index are ordered by bean name, so order is deterministic.
     */
    int index() default 0;
}
