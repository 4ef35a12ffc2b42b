/*
 * Custom parameter annotation with its own resolver. The nested Resolver is registered as a
 * component, claims every parameter that carries @CurrentUser, and supplies the X-User header
 * value for it.
 */
package apps.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Parameter;

import mnv.io.annotation.Component;
import mnv.io.annotation.RequestArgument;
import mnv.io.web.context.RequestArgumentResolver;
import mnv.io.web.context.RequestContext;

/** Binds the X-User header, or "anonymous". */
@RequestArgument
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CurrentUser {

    @Component
    class Resolver implements RequestArgumentResolver {

        public boolean supports(Parameter parameter) {
            // Only the annotation decides; the parameter's type is not checked.
            return parameter.isAnnotationPresent(CurrentUser.class);
        }

        public Object resolve(RequestContext ctx, Parameter parameter) {
            String user = ctx.header("X-User");
            // A missing header gives "anonymous"; any header value present, even an empty one, is
            // returned as is.
            return user == null ? "anonymous" : user;
        }
    }
}
