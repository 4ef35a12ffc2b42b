/*
 * Holds the return-type rule shared by controller and exception-handler methods, and the
 * conversion of their invocation results into HttpResponse. Array return types are the only ones
 * rejected, checked at registration through assertAllowedReturnType, while fromResult runs on
 * every call.
 */
package mnv.io.web.handler;

import io.vertx.core.Future;

import java.lang.reflect.Method;

import mnv.io.exception.BeanCreationException;
import mnv.io.web.HttpResponse;

/**
 * Shared return-type rules and result normalization for controller and advice methods.
 */
public final class ControllerResponseSupport {

    private ControllerResponseSupport() {
    }

    public static boolean isAllowedReturnType(Class<?> returnType) {
        return !returnType.isArray();
    }

    public static void assertAllowedReturnType(Class<?> ownerType, Method method, String role) {
        if (isAllowedReturnType(method.getReturnType())) {
            return;
        }
        throw new BeanCreationException(
            role + " " + ownerType.getSimpleName() + "#" + method.getName()
                + " must not return an array type, got " + method.getReturnType().getSimpleName());
    }

    /**
     * Passing void.class makes a null result become noContent instead of an error.
     */
    public static HttpResponse<?> fromResult(Object result, String descriptor) {
        return fromResult(result, descriptor, void.class);
    }

    /**
     * Normalizes handler/advice invocation results to {@link HttpResponse}.
     * Null is allowed only when the declared return type is {@code void}.
     */
    public static HttpResponse<?> fromResult(Object result, String descriptor, Class<?> returnType) {
        // Cases are checked in order: an HttpResponse passes through unchanged, a Future is
        // wrapped, null depends on the declared type, and anything else becomes ok(result).
        // Because the boxed Void type is not void.class, a null returned from a method declared as
        // Void or Object throws.
        if (result instanceof HttpResponse<?> response) {
            return response;
        }
        if (result instanceof Future<?> future) {
            return HttpResponse.of(future);
        }
        if (result == null) {
            if (returnType == void.class) {
                return HttpResponse.noContent();
            }
            // Callers catch this: HandlerInvoker turns it into a JSON 500 response, and
            // AdviceMethod returns false.
            throw new IllegalStateException(
                descriptor + " returned null; use HttpResponse.noContent(), HttpResponse.ok(...), or throw MnVXException");
        }
        return HttpResponse.ok(result);
    }
}
