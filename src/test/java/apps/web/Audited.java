/*
 * Runtime marker usable on methods and types, itself marked with @HandlerMarker. The Users
 * interceptor asks whether the current handler carries it.
 */
package apps.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import mnv.io.annotation.HandlerMarker;

@HandlerMarker
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Audited {
}
