package mnv.io.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventHandler {
    /**
     * Has no default, so every use must name an address explicitly.
     */
    String address();

    /**
     * If true, the handler is registered for local delivery only.
     */
    boolean localOnly() default false;
}
