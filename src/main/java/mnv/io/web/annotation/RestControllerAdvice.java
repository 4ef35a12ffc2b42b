/*
 * Runtime-retained type annotation carrying package, type and order attributes for advice beans.
 */
package mnv.io.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DI bean as controller advice.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestControllerAdvice {

    /**
     * Empty by default, as is assignableTypes, so an unset advice lists no packages or types.
     */
    String[] basePackages() default {};

    Class<?>[] assignableTypes() default {};

    int order() default 0;
}
