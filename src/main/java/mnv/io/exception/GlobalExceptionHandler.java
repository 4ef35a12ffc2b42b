/*
 * Router failure handler that unwraps the failure, lets the exception handler registry try first,
 * and otherwise writes a JSON body of the form {error, status} with optional details. The status
 * starts from the context's status code or 500, and writeDefault overrides it for MnVXException,
 * IllegalArgumentException and ConstraintViolationException. The handler's single
 * HttpResponseResolver is passed to every registry call.
 */
package mnv.io.exception;

import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import lombok.extern.slf4j.Slf4j;

import mnv.io.util.Exceptions;
import mnv.io.web.handler.ExceptionHandlerRegistry;
import mnv.io.web.resolver.HttpResponseResolver;

/**
 * Terminal failure handler: resolves exceptions via the registered exception handler advices,
 * then falls back to standard JSON formatting (404, 401, 400 validation, etc.).
 *
 * <pre>
 * GlobalExceptionHandler.register(router, exceptionHandlerRegistry);
 * </pre>
 */
@Slf4j
public final class GlobalExceptionHandler implements Handler<RoutingContext> {

    private final ExceptionHandlerRegistry adviceRegistry;
    private final HttpResponseResolver responseResolver = new HttpResponseResolver();

    public GlobalExceptionHandler(final ExceptionHandlerRegistry adviceRegistry) {
        this.adviceRegistry = adviceRegistry;
    }

    @Override
    public void handle(final RoutingContext ctx) {
        final Throwable err = Exceptions.unwrap(ctx.failure());
        // A context with no failure is passed on to the next handler unchanged.
        if (err == null) {
            ctx.next();
            return;
        }

        // Vert.x reports -1 when the route failed with an exception rather than a status code,
        // hence the 500 fallback.
        int status = ctx.statusCode() > 0 ? ctx.statusCode() : 500;
        log.debug("Handling failure on {} (status={}): {}",
                ctx.request().path(), status, err.getMessage());

        // When an advice handles the failure, it owns the response and nothing more is written
        // here.
        if (adviceRegistry.tryHandle(ctx, err, responseResolver)) {
            return;
        }

        writeDefault(ctx, err, status);
    }

    /** Fallback when no registered advice handles the failure. */
    private void writeDefault(final RoutingContext ctx, final Throwable err, int status) {
        JsonArray validationErrors = null;

        // An MnVXException supplies its own status; for example NotFoundException yields 404 and
        // UnauthorizedException 401.
        if (err instanceof MnVXException mnvx) {
            status = mnvx.getStatus();
        } else if (err instanceof IllegalArgumentException) {
            status = 400;
        } else if (err instanceof ConstraintViolationException cve) {
            status = 400;
            validationErrors = new JsonArray();
            for (final ConstraintViolation<?> violation : cve.getConstraintViolations()) {
                final String fieldPath = violation.getPropertyPath().toString();
                // Only the last property-path segment is kept as the field name, so a path like
                // register.arg0.email becomes email.
                final int dotIdx = fieldPath.lastIndexOf('.');
                final String field = dotIdx >= 0 ? fieldPath.substring(dotIdx + 1) : fieldPath;
                validationErrors.add(new JsonObject()
                        .put("field", field)
                        .put("message", violation.getMessage()));
            }
        }

        // If the response has already ended, writing again would fail, so the fallback stops here.
        if (ctx.response().ended()) {
            return;
        }

        final String message = err.getMessage() != null ? err.getMessage() : "error";
        final JsonObject body = new JsonObject()
                .put("error", message)
                .put("status", status);

        // Violations replace the exception message with the fixed text Validation Failed; an
        // exception with an empty violation set keeps the plain message body.
        if (validationErrors != null && !validationErrors.isEmpty()) {
            body.put("error", "Validation Failed");
            body.put("details", validationErrors);
        }

        ctx.response()
                .setStatusCode(status)
                .putHeader("Content-Type", "application/json")
                .end(body.encode());
    }

    /** Registers the handler as failure handler for all routes. */
    public static void register(final Router router, final ExceptionHandlerRegistry registry) {
        // router.route() matches every path, so a failure on any route reaches this handler.
        router.route().failureHandler(new GlobalExceptionHandler(registry));
    }
}
