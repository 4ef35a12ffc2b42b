/*
 * Checks @EventHandler methods when beans are built and turns an incoming event-bus message into
 * the handler's argument array. validate throws BeanCreationException for a method with more than
 * one parameter, an unsupported parameter or return type, or a blank address. resolveArgs relies
 * on those checks and maps the message body to the type of the single parameter. Both use
 * isSupportedReplyType, so any concrete, non-array, non-Future class counts as a POJO for
 * parameters and for replies.
 */
package mnv.io.eventbus;

import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import mnv.io.exception.BeanCreationException;

/**
 * Shared validation, argument resolution, and reply-type checks for {@code @EventHandler} targets.
 */
final class EventHandlerSupport {

    private EventHandlerSupport() {}

    static void validate(final Method method, final String resolvedAddress) {
        final var location = method.getDeclaringClass().getSimpleName() + "#" + method.getName();
        final var params = method.getParameters();
        if (params.length > 1) {
            throw new BeanCreationException("@EventHandler "
                    + location + " supports at most one parameter, got "
                    + params.length);
        }
        if (params.length == 1 && !isSupportedParam(params[0].getType())) {
            throw new BeanCreationException("@EventHandler "
                    + location + " parameter "
                    + params[0].getType().getName()
                    + " is not supported. Use Message, JsonObject,"
                    + " String, Object, or a POJO/record.");
        }
        final var returnType = method.getReturnType();
        // Future return types are let through here even though isSupportedReplyType rejects them,
        // so void and Future are the two special shapes.
        if (returnType != void.class
                && !Future.class.isAssignableFrom(returnType)
                && !isSupportedReplyType(returnType)) {
            throw new BeanCreationException(
                    "@EventHandler " + location + " return type " + returnType.getName()
                            + " is not supported. Use void, Future,"
                            + " or a POJO/record/JsonObject.");
        }
        // The address is checked last, so a method with both a bad signature and a blank address
        // reports the signature error.
        if (resolvedAddress == null || resolvedAddress.isBlank()) {
            throw new BeanCreationException(
                    "@EventHandler on " + location + " has a blank address");
        }
    }

    static Object[] resolveArgs(final Method method, final Message<Object> msg) {
        final var params = method.getParameters();
        if (params.length == 0) {
            return new Object[0];
        }
        final Class<?> paramType = params[0].getType();
        final Object body = msg.body();
        final Object arg;
        // Message parameters receive the message wrapped in EncodingMessage rather than the raw
        // msg.
        if (Message.class.isAssignableFrom(paramType)) {
            arg = new EncodingMessage(msg);
        } else if (paramType.equals(JsonObject.class)) {
            // A body that is already a JsonObject is passed through as is; anything else goes
            // through JsonObject.mapFrom.
            arg = body instanceof JsonObject json ? json : JsonObject.mapFrom(body);
        } else if (paramType.equals(String.class) || paramType.equals(Object.class)) {
            // String and Object parameters receive the body with no conversion.
            arg = body;
        } else {
            arg = EventBusPayload.decode(body, paramType);
        }
        return new Object[] {arg};
    }

    private static boolean isSupportedParam(final Class<?> type) {
        if (Message.class.isAssignableFrom(type)
                || type.equals(JsonObject.class)
                || type.equals(String.class)
                || type.equals(Object.class)) {
            return true;
        }
        return isSupportedReplyType(type);
    }

    private static boolean isSupportedReplyType(final Class<?> type) {
        // Rejects primitives, interfaces, arrays and Future types; for example int, List and
        // String[] fail while String passes.
        return !type.isPrimitive()
                && !type.isInterface()
                && !type.isArray()
                && !Future.class.isAssignableFrom(type);
    }
}
