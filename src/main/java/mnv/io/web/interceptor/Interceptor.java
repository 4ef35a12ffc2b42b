package mnv.io.web.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link WebInterceptor} bean for HTTP MVC request processing.
 *
 * <pre>{@code
 * @Interceptor(index = 10)
 * @InterceptorMapping("/api/admin/**")
 * public class AdminAuthInterceptor implements WebInterceptor { }
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Interceptor {

  /** Lower values run first; ties are broken by bean name. */
  int index() default 0;
}
