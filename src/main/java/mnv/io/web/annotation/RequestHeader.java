package mnv.io.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a request header to a method parameter.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestHeader {

    /** Name of the value to bind; may be empty only for a {@code Map} parameter. */
    String value() default "";

    /** A missing required value gives 400. */
    boolean required() default true;

    /** Used when the value is missing; empty means no default. */
    String defaultValue() default "";
}
