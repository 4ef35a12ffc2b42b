package mnv.io.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark a verticle class to be deployed automatically
 * when the MnVXApplication starts.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MnVXVerticle {

    /**
     * Optional bean name.
     */
    String value() default "";

    /**
     * Number of verticle instances to deploy.
     */
    int instances() default 1;

    /**
     * Whether the verticle should be deployed as a worker verticle.
     */
    boolean worker() default false;

    /**
     * Deployment order.
     */
    int order() default 0;
}
