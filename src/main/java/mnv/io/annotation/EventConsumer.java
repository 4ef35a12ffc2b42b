/*
 * Type-level annotation kept at runtime for reflection, carrying an optional string value that
 * defaults to empty.
 */
package mnv.io.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventConsumer {
    String value() default "";
}
