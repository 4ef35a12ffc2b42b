package mnv.io.web.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares which request paths an interceptor applies to.
 *
 * <ul>
 *   <li>Omit this annotation for global interceptors (all routes).</li>
 *   <li>{@code /path} — exact match</li>
 *   <li>{@code /path/*} — prefix plus one segment</li>
 *   <li>{@code /path/**} — prefix plus any subpath</li>
 * </ul>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InterceptorMapping {

  /**
   * An empty array is treated like an absent annotation: the interceptor becomes global. Blank
   * entries never match; the others are trimmed and normalized.
   */
  String[] value() default {};
}
