/*
 * Calls one handler method for an incoming message and turns the outcome into a reply. Arguments
 * come from EventHandlerSupport.resolveArgs. A returned Future is answered when it completes, and
 * any other return value is answered at once. A thrown exception or a failed Future becomes
 * message.fail with code 500 and the unwrapped cause's message.
 */
package mnv.io.eventbus;

import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.lang.reflect.Method;

import mnv.io.util.Exceptions;

final class EventHandlerInvoker {
    private EventHandlerInvoker() {
    }

    static void invoke(Object bean, Method method, Message<Object> message) {
        try {
            // Applied on each call so that non-public handler methods can be invoked.
            method.setAccessible(true);
            var args = EventHandlerSupport.resolveArgs(method, message);
            var result = method.invoke(bean, args);
            if (result instanceof Future<?> future) {
                future
                    .onSuccess(body -> replyIfRequested(message, body))
                    .onFailure(err -> message.fail(500, Exceptions.unwrap(err).getMessage()));
                // The Future's callbacks own the reply, so returning here avoids a second reply.
                return;
            }
            replyIfRequested(message, result);
        } catch (Exception e) {
            message.fail(500, Exceptions.unwrap(e).getMessage());
        }
    }

    private static void replyIfRequested(Message<Object> message, Object body) {
        // replyAddress is null for publish and for plain sends, so the result is dropped; for
        // requests a void handler replies with null.
        if (message.replyAddress() != null) {
            message.reply(EventBusPayload.encode(body));
        }
    }
}
