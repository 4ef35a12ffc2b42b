/*
 * Collects exception-handler methods from every bean carrying the advice annotation in the
 * application context, then picks at most one of them for each failing request. Selection prefers
 * the handler whose matching type sits deepest in the class hierarchy and breaks ties by lower
 * advice order. collect must run before tryHandle, and each call to collect appends again to the
 * same list.
 */
package mnv.io.web.handler;

import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mnv.io.context.ApplicationContext;
import mnv.io.util.Exceptions;
import mnv.io.web.annotation.ExceptionHandler;
import mnv.io.web.annotation.RestControllerAdvice;
import mnv.io.web.resolver.HttpResponseResolver;
import mnv.io.web.router.RouteMethodCollector;

/**
 * Resolves {@link ExceptionHandler} methods by exception type, routing scope, and order.
 */
public final class ExceptionHandlerRegistry {

    /**
     * Filled by collect and read by tryHandle.
     */
    private final List<AdviceMethod> handlers = new ArrayList<>();

    public void collect(ApplicationContext context) {
        for (Object bean : context.getBeans().values()) {
            RestControllerAdvice adviceAnn = bean.getClass().getAnnotation(RestControllerAdvice.class);
            if (adviceAnn == null) {
                continue;
            }
            for (Method method : RouteMethodCollector.collect(bean.getClass(),
                m -> m.isAnnotationPresent(ExceptionHandler.class))) {
                // An array return type stops startup with BeanCreationException before the handler
                // is registered.
                ControllerResponseSupport.assertAllowedReturnType(
                    bean.getClass(), method, "@ExceptionHandler method");
                ExceptionHandler ann = method.getAnnotation(ExceptionHandler.class);
                Class<? extends Throwable>[] types =
                    ExceptionHandlerSupport.resolveTypes(method, ann.value());
                handlers.add(new AdviceMethod(bean, method, types, adviceAnn));
            }
        }
        // List.sort is stable, so handlers with equal order keep their collection order. With
        // equal depth and order the strict comparison in tryHandle keeps the first one found.
        handlers.sort(Comparator.comparingInt(AdviceMethod::order));
    }

    /**
     * @return true when a matching handler wrote the response; false otherwise
     */
    public boolean tryHandle(RoutingContext ctx, Throwable error, HttpResponseResolver resolver) {
        // Matching and the handler's error argument both use this unwrapped error, not the
        // original wrapper.
        Throwable root = Exceptions.unwrap(error);
        AdviceMethod best = null;
        int bestDepth = -1;
        int bestOrder = Integer.MAX_VALUE;
        for (AdviceMethod handler : handlers) {
            if (!handler.appliesTo(ctx)) {
                continue;
            }
            int depth = handler.matchDepth(root);
            if (depth < 0) {
                continue;
            }
            int order = handler.order();
            // For example, for an IllegalArgumentException, handler A declared for Exception
            // (depth 1, order 0) loses to handler B declared for IllegalArgumentException (depth
            // 3, order 10), because depth is compared before order.
            if (depth > bestDepth || (depth == bestDepth && order < bestOrder)) {
                bestDepth = depth;
                bestOrder = order;
                best = handler;
            }
        }
        // Returns false when nothing matched or the chosen handler failed. No second-best handler
        // is tried.
        return best != null && best.handle(ctx, root, resolver);
    }
}
