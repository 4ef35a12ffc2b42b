package mnv.io.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to denote a class as a source of bean definitions.
 * Methods annotated with {@link Bean} inside a configuration class
 * provide beans for the container.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Configuration {

    /**
     * Optional bean name.
     */
    String value() default "";
}
