/*
 * Wraps one exception-handling method of an advice bean so the registry can filter it by routing
 * scope, rank it by how closely its declared exception types fit a thrown error, and invoke it to
 * write the response. The order is read from the scope annotation once, at construction. handle
 * reports failure by returning false instead of throwing, so the caller can fall back to its own
 * error path.
 */
package mnv.io.web.handler;

import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import mnv.io.util.Exceptions;
import mnv.io.web.HttpResponse;
import mnv.io.web.annotation.RestControllerAdvice;
import mnv.io.web.resolver.HttpResponseResolver;
import mnv.io.web.resolver.RouteMetadata;

/**
 * One {@link ExceptionHandler} method on a {@link RestControllerAdvice} bean.
 */
@Slf4j
public final class AdviceMethod {

    private final Object adviceBean;
    private final Method method;
    /**
     * Any of these types can match; matchDepth keeps the deepest one that fits the error.
     */
    private final Class<? extends Throwable>[] exceptionTypes;
    private final RestControllerAdvice scope;
    private final int order;

    public AdviceMethod(Object adviceBean, Method method,
                        Class<? extends Throwable>[] exceptionTypes,
                        RestControllerAdvice scope) {
        this.adviceBean = adviceBean;
        this.method = method;
        this.exceptionTypes = exceptionTypes;
        this.scope = scope;
        this.order = scope.order();
        // Done once here so a non-public handler method can be invoked on every request without
        // repeating the access change.
        this.method.setAccessible(true);
    }

    public int order() {
        return order;
    }

    public boolean appliesTo(RoutingContext ctx) {
        // When the route has no known controller type, AdviceScope lets every advice apply.
        return AdviceScope.applies(scope, RouteMetadata.controllerType(ctx));
    }

    /**
     * Returns match quality: higher inheritance depth wins; -1 when no type matches.
     */
    public int matchDepth(Throwable error) {
        // Stays -1 when no declared type fits, and the registry then skips this handler.
        int best = -1;
        for (Class<? extends Throwable> type : exceptionTypes) {
            if (type.isInstance(error)) {
                best = Math.max(best, typeDepth(type));
            }
        }
        return best;
    }

    private static int typeDepth(Class<?> type) {
        int depth = 0;
        // Depth counts classes from the given type up to Throwable, not counting Throwable itself.
        // For example, Exception gives 1, RuntimeException gives 2 and IllegalArgumentException
        // gives 3, while Throwable gives 0 and so still counts as a match.
        for (Class<?> current = type; current != null && current != Throwable.class; current = current.getSuperclass()) {
            depth++;
        }
        return depth;
    }

    public boolean handle(RoutingContext ctx, Throwable error, HttpResponseResolver resolver) {
        try {
            Object[] args = AdviceParameterBinder.resolve(method, ctx, error);
            // If the advice method itself throws, invoke wraps that in InvocationTargetException,
            // which the catch below handles together with the null-result IllegalStateException
            // from fromResult.
            Object result = method.invoke(adviceBean, args);
            String descriptor = adviceBean.getClass().getSimpleName() + "#" + method.getName();
            HttpResponse<?> response = ControllerResponseSupport.fromResult(
                result, descriptor, method.getReturnType());
            resolver.write(ctx, response);
            return true;
        } catch (ReflectiveOperationException | IllegalStateException e) {
            log.warn("Exception advice {}#{} failed: {}",
                adviceBean.getClass().getSimpleName(), method.getName(), Exceptions.summary(e),
                Exceptions.unwrap(e));
            // A false return leaves the response unwritten, so the caller falls back to its
            // default error handling.
            return false;
        }
    }
}
