package mnv.io.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps requests onto a controller (prefix and shared conditions) or a handler method.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestMapping {

    /** Mapping name, reported in condition failures. */
    String name() default "";

    /** Alias of {@link #path()}; used when not empty. */
    String[] value() default {};

    String[] path() default {};

    /** HTTP methods; empty means the class-level methods, or GET. */
    RequestMethod[] method() default {};

    String[] params() default {};

    String[] headers() default {};

    String[] consumes() default {};

    String[] produces() default {};
}
