/*
 * Determines which exception types an exception-handler method covers. An explicit annotation
 * value wins, otherwise the type of the first Throwable-typed parameter is used, and if there is
 * neither, startup fails with BeanCreationException.
 */
package mnv.io.web.handler;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import mnv.io.exception.BeanCreationException;

final class ExceptionHandlerSupport {

    private ExceptionHandlerSupport() {
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Throwable>[] resolveTypes(Method method,
                                                       Class<? extends Throwable>[] declared) {
        if (declared.length > 0) {
            return declared;
        }
        Parameter[] parameters = method.getParameters();
        for (Parameter param : parameters) {
            if (Throwable.class.isAssignableFrom(param.getType())) {
                // Only the first Throwable parameter counts. For example, (RoutingContext ctx,
                // IOException e) gives {IOException}.
                return new Class[]{param.getType().asSubclass(Throwable.class)};
            }
        }
        throw new BeanCreationException(
            method.getDeclaringClass().getSimpleName() + "#" + method.getName()
                + ": @ExceptionHandler must declare value() or a Throwable parameter");
    }
}
