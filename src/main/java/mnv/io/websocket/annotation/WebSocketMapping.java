package mnv.io.websocket.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Path of a {@link WebSocketController}, placed under {@code websocket.path} when that is set.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WebSocketMapping {

    /** Alias of {@link #path()}. */
    String value() default "";

    /** Wins over {@link #value()} when both are set. */
    String path() default "";
}
