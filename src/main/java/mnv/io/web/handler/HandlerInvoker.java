/*
 * Wraps one controller method for a route. At construction it makes the method accessible, builds
 * one ParameterBinding per parameter and records whether body parsing is needed. On each request,
 * handle resolves the arguments, invokes the method, normalizes the result, runs post-handle
 * interceptors and then writes the response. An IllegalStateException is written directly as a
 * JSON 500, while other failures go to the advice registry first and otherwise to ctx.fail.
 */
package mnv.io.web.handler;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import lombok.extern.slf4j.Slf4j;

import mnv.io.exception.MnVXException;
import mnv.io.util.Exceptions;
import mnv.io.web.HttpResponse;
import mnv.io.web.annotation.RequestBody;
import mnv.io.web.context.RequestArgumentResolverRegistry;
import mnv.io.web.interceptor.InterceptorChain;
import mnv.io.web.multipart.MultipartSupport;
import mnv.io.web.resolver.HttpResponseResolver;

/**
 * Invokes a controller method with resolved parameters and writes the response.
 */
@Slf4j
public final class HandlerInvoker {

    private final Object controller;
    private final Method method;
    private final ParameterBinding[] bindings;
    private final boolean needsBodyHandler;

    public HandlerInvoker(Object controller, Method method,
                          RequestArgumentResolverRegistry argumentRegistry) {
        this.controller = controller;
        this.method = method;
        this.method.setAccessible(true);
        // Bindings are built once, so any error raised while building them surfaces when this
        // invoker is created rather than on a request.
        this.bindings = ParameterBinding.from(method, argumentRegistry);
        this.needsBodyHandler = needsBodyHandler(method);
    }

    public boolean needsBodyHandler() {
        return needsBodyHandler;
    }

    public String descriptor() {
        return controller.getClass().getSimpleName() + "#" + method.getName();
    }

    private static boolean needsBodyHandler(Method method) {
        for (Parameter param : method.getParameters()) {
            if (param.isAnnotationPresent(RequestBody.class)) {
                return true;
            }
            if (MultipartSupport.isMultipartParameter(param)) {
                return true;
            }
        }
        return false;
    }

    public void handle(RoutingContext ctx, HttpResponseResolver responseResolver,
                       ExceptionHandlerRegistry exceptionRegistry) {
        try {
            Object[] args = resolveArgs(ctx);
            Object result = method.invoke(controller, args);
            HttpResponse<?> response = ControllerResponseSupport.fromResult(
                result, descriptor(), method.getReturnType());
            // Runs only after invocation and result normalization have succeeded, and before
            // writing. A failure in either step skips post-handle here.
            InterceptorChain.invokePostHandle(ctx);
            responseResolver.write(ctx, response, exceptionRegistry);
        } catch (IllegalStateException e) {
            // The ended check avoids writing a second response when one was already sent.
            if (ctx.response().ended()) {
                return;
            }
            JsonObject payload = new JsonObject()
                .put("error", e.getMessage())
                .put("status", 500);
            ctx.response()
                .setStatusCode(500)
                .putHeader("Content-Type", "application/json")
                .end(payload.encode());
        } catch (Exception e) {
            // tryHandle unwraps again, so passing the already unwrapped cause gives the same
            // match.
            Throwable cause = Exceptions.unwrap(e);
            log.error("Handler {} failed", descriptor(), cause);
            if (exceptionRegistry.tryHandle(ctx, cause, responseResolver)) {
                return;
            }
            // For example, an MnVXException carrying status 404 gives ctx.fail(404, cause), and
            // any other error gives 500.
            int status = cause instanceof MnVXException mnvx ? mnvx.getStatus() : 500;
            ctx.fail(status, cause);
        }
    }

    private Object[] resolveArgs(RoutingContext ctx) {
        Object[] args = new Object[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            // Bindings resolve in parameter order, and the first one that throws, for example a
            // missing required param, aborts the call.
            args[i] = bindings[i].resolve(ctx);
        }
        return args;
    }
}
