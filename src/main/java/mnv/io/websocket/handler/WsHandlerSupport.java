/*
 * Holds static helpers for the handler invoker: return-type validation at construction time, and
 * completing a handler call that may return a Vert.x Future.
 */
package mnv.io.websocket.handler;

import io.vertx.core.Future;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import mnv.io.exception.BeanCreationException;

final class WsHandlerSupport {

    private WsHandlerSupport() {
    }

    static boolean isAllowedReturnType(Class<?> type) {
        // Only array return types are rejected.
        if (type.isArray()) {
            return false;
        }
        return true;
    }

    /**
     * Throws BeanCreationException naming the controller, the method and the rejected return type.
     */
    static void assertAllowed(Method method, String controllerName) {
        if (isAllowedReturnType(method.getReturnType())) {
            return;
        }
        throw new BeanCreationException(controllerName + "#" + method.getName()
                + " must not return an array type, got " + method.getReturnType().getSimpleName());
    }

    /**
     * A Future result defers onComplete until it settles, and on failure onError runs first. Any
     * other result, including null from a void method, completes immediately.
     */
    static void complete(Object result, Runnable onComplete, Consumer<Throwable> onError) {
        if (result instanceof Future<?> future) {
            future.onComplete(ar -> {
                if (ar.failed()) {
                    onError.accept(ar.cause());
                }
                onComplete.run();
            });
            return;
        }
        onComplete.run();
    }
}
