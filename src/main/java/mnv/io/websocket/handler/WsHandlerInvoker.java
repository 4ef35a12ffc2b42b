/*
 * Wraps one WebSocket controller object and calls its annotated lifecycle methods by reflection.
 * The constructor finds one method per event annotation and rejects array return types for the
 * open, message and binary handlers. Each public event method goes through invoke, which builds
 * arguments by parameter type, calls the handler and passes the result to
 * WsHandlerSupport.complete. That step waits on a returned Future before running the caller's
 * onComplete callback. Failures from a handler, thrown or from a failed Future, are sent to the
 * controller's error handler, and onComplete still runs on both paths.
 */
package mnv.io.websocket.handler;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import lombok.extern.slf4j.Slf4j;

import mnv.io.util.Exceptions;
import mnv.io.websocket.annotation.OnBinary;
import mnv.io.websocket.annotation.OnClose;
import mnv.io.websocket.annotation.OnError;
import mnv.io.websocket.annotation.OnMessage;
import mnv.io.websocket.annotation.OnOpen;
import mnv.io.websocket.session.WsSession;

@Slf4j
public final class WsHandlerInvoker {

    /**
     * Controller instance that every handler method is invoked on; the Method fields below are
     * null when no method carries that annotation.
     */
    private final Object controller;
    private final Method onOpen;
    private final Method onMessage;
    private final Method onBinary;
    private final Method onClose;
    private final Method onError;

    public WsHandlerInvoker(Object controller) {
        this.controller = controller;
        this.onOpen = findEvent(OnOpen.class);
        this.onMessage = findEvent(OnMessage.class);
        this.onBinary = findEvent(OnBinary.class);
        this.onClose = findEvent(OnClose.class);
        this.onError = findEvent(OnError.class);
        validate();
    }

    public void open(WsSession session, Runnable onComplete) {
        invoke(onOpen, session, null, null, null, onComplete);
    }

    public void message(WsSession session, String message, Runnable onComplete) {
        invoke(onMessage, session, message, null, null, onComplete);
    }

    public void binary(WsSession session, Buffer message, Runnable onComplete) {
        invoke(onBinary, session, null, message, null, onComplete);
    }

    /**
     * Close and error have no caller continuation, so an empty callback is passed.
     */
    public void close(WsSession session) {
        invoke(onClose, session, null, null, null, () -> {
        });
    }

    public void error(WsSession session, Throwable error) {
        invoke(onError, session, null, null, error, () -> {
        });
    }

    public boolean hasBinaryHandler() {
        return onBinary != null;
    }

    /**
     * Simple class name, used to label validation failures.
     */
    public String descriptor() {
        return controller.getClass().getSimpleName();
    }

    /**
     * Only open, message and binary are checked here.
     */
    private void validate() {
        if (onOpen != null) {
            WsHandlerSupport.assertAllowed(onOpen, descriptor());
        }
        if (onMessage != null) {
            WsHandlerSupport.assertAllowed(onMessage, descriptor());
        }
        if (onBinary != null) {
            WsHandlerSupport.assertAllowed(onBinary, descriptor());
        }
    }

    /**
     * Only methods declared on the controller's own class are searched, not inherited ones. The
     * first match wins, and getDeclaredMethods has no fixed order, so two methods with the same
     * annotation give an unspecified choice.
     */
    private Method findEvent(Class<? extends Annotation> annotation) {
        for (Method method : controller.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                // Lets private handler methods be invoked.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private void invoke(Method method, WsSession session, String text, Buffer binary, Throwable error, Runnable onComplete) {
        if (method == null) {
            onComplete.run();
            return;
        }
        try {
            // An IllegalArgumentException from buildArgs is not a ReflectiveOperationException, so
            // it leaves this method uncaught and onComplete does not run.
            Object result = method.invoke(controller, buildArgs(method, session, text, binary, error));
            // A failed Future from the handler goes to this controller's error handler before
            // onComplete.
            WsHandlerSupport.complete(result, onComplete, cause -> error(session, cause));
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the handler arrives wrapped in InvocationTargetException.
            // It is logged and routed to this controller's error handler, unless that handler
            // threw it; onComplete still runs so the caller's flow is not stalled.
            log.warn("WebSocket handler failed on {}#{}: {}",
                    controller.getClass().getSimpleName(), method.getName(),
                    Exceptions.summary(e), Exceptions.unwrap(e));
            if (method != onError) {
                error(session, Exceptions.unwrap(e));
            }
            onComplete.run();
        }
    }

    /**
     * Arguments are filled by parameter type, not position, so handlers can declare any subset in
     * any order. For example, (JsonObject body, WsSession s) on a text message gets the parsed
     * text, then the session. A String or JsonObject parameter on open gets null or an empty
     * object.
     */
    private Object[] buildArgs(Method method, WsSession session, String text, Buffer binary, Throwable error) {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> type = params[i].getType();
            // Subtypes of WsSession are accepted, and the same session instance is passed to them.
            if (WsSession.class.isAssignableFrom(type)) {
                args[i] = session;
            } else if (type == String.class) {
                args[i] = text;
            } else if (type == JsonObject.class) {
                args[i] = parseJson(text);
            } else if (type == Buffer.class) {
                args[i] = binary;
            } else if (Throwable.class.isAssignableFrom(type)) {
                args[i] = error;
            } else {
                throw new IllegalArgumentException("Unsupported WebSocket parameter: " + type.getName());
            }
        }
        return args;
    }

    /**
     * Never returns null. Null or blank text gives an empty object, and text that fails to decode
     * is wrapped, so "hello" becomes {"raw":"hello"}.
     */
    private static JsonObject parseJson(String text) {
        if (text == null || text.isBlank()) {
            return new JsonObject();
        }
        try {
            return new JsonObject(text);
        } catch (DecodeException e) {
            return new JsonObject().put("raw", text);
        }
    }
}
