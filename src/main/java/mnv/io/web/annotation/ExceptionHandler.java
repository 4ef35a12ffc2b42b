package mnv.io.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link RestControllerAdvice} bean that handles the given exception types.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExceptionHandler {

    /** Handled types; when empty, the type of the first Throwable parameter. */
    Class<? extends Throwable>[] value() default {};
}
