package mnv.io.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps HTTP GET requests onto a handler method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GetMapping {

    /** Alias of {@link #path()}; used when not empty. */
    String[] value() default {};

    String[] path() default {};

    /** Conditions such as {@code "mode=fast"}, {@code "!debug"} or {@code "token"}. */
    String[] params() default {};

    /** Same syntax as {@link #params()}, matched against request headers. */
    String[] headers() default {};

    /** Accepted request Content-Type values; others get 415. */
    String[] consumes() default {};

    /** Response media types; an unmatched Accept header gets 406. */
    String[] produces() default {};
}
