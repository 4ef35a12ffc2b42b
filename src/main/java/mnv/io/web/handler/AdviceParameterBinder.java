/*
 * Builds the argument array for an exception-handler method by matching each parameter's declared
 * type against the three values available at error time: the routing context, a request context
 * built from it, and the thrown error. Any other parameter type throws BeanCreationException when
 * the handler is called, not when it is registered.
 */
package mnv.io.web.handler;

import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import mnv.io.exception.BeanCreationException;
import mnv.io.web.context.RequestContext;

/**
 * Resolves {@link ExceptionHandler} method parameters (error + request context).
 */
final class AdviceParameterBinder {

    private AdviceParameterBinder() {
    }

    static Object[] resolve(Method method, RoutingContext ctx, Throwable error) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Argument positions mirror parameter positions, and a method with no parameters gets
            // an empty array.
            args[i] = resolveOne(parameters[i], ctx, error);
        }
        return args;
    }

    private static Object resolveOne(Parameter param, RoutingContext ctx, Throwable error) {
        Class<?> type = param.getType();
        // Checks run in this order. A parameter declared as a broad supertype such as Object
        // matches none of them and is rejected below.
        if (RoutingContext.class.isAssignableFrom(type)) {
            return ctx;
        }
        if (RequestContext.class.isAssignableFrom(type)) {
            return RequestContext.of(ctx);
        }
        if (Throwable.class.isAssignableFrom(type)) {
            // A handler that declares several exception types may name a narrower parameter. For
            // example, with value {IOException, TimeoutException} and a parameter of type
            // IOException, a TimeoutException error is not assignable and fails here.
            if (type.isInstance(error)) {
                return error;
            }
            throw new BeanCreationException(
                "Advice parameter " + type.getSimpleName()
                    + " is not assignable from thrown " + error.getClass().getSimpleName());
        }
        throw new BeanCreationException(
            "Unsupported @ExceptionHandler parameter type: " + type.getName()
                + " (supported: Throwable subtype, RoutingContext, RequestContext)");
    }
}
