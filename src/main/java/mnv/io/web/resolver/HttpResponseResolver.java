/*
 * Writes a handler's asynchronous HttpResponse to the Vert.x response once its future completes.
 * On success the status comes from the HttpResponse. The body is sent as encoded JSON, as plain
 * text, or through the shared JSON mapper. On failure the unwrapped cause goes first to an
 * optional ExceptionHandlerRegistry and otherwise becomes a JSON error body. Each step checks
 * whether the response has already ended and leaves an ended response untouched.
 */
package mnv.io.web.resolver;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import lombok.extern.slf4j.Slf4j;

import mnv.io.exception.MnVXException;
import mnv.io.json.JsonMapper;
import mnv.io.util.Exceptions;
import mnv.io.web.HttpResponse;
import mnv.io.web.handler.ExceptionHandlerRegistry;

/**
 * Resolves {@link HttpResponse} returned from handlers.
 * <p>
 * Success bodies use {@link HttpResponse#contentType()} or the route's default content type.
 * Empty bodies with status 200 return {@code 204 No Content}.
 * Failures consult {@link ExceptionHandlerRegistry}, then fall back to JSON errors.
 */
@Slf4j
public final class HttpResponseResolver {

	/** Resolve asynchronous {@link HttpResponse} and write to the Vert.x response. */
	public void write(RoutingContext ctx, HttpResponse<?> result) {
		// With no registry, every failure goes straight to the JSON error body.
		write(ctx, result, null);
	}

	public void write(RoutingContext ctx, HttpResponse<?> result, ExceptionHandlerRegistry errorHandlers) {
		if (ctx.response().ended()) {
			return;
		}

		result.future()
				.onSuccess(body -> {
					// Checked again inside each callback because the response may end while the
					// future is still pending.
					if (ctx.response().ended()) {
						return;
					}
					sendSuccess(ctx, result, body);
				})
				.onFailure(err -> {
					if (ctx.response().ended()) {
						return;
					}
					// Handlers and status mapping see the unwrapped cause rather than its wrapper.
					Throwable root = Exceptions.unwrap(err);
					if (errorHandlers != null && errorHandlers.tryHandle(ctx, root, this)) {
						return;
					}
					sendError(ctx, result, root);
				});
	}

	private void sendSuccess(RoutingContext ctx, HttpResponse<?> result, Object body) {
		int status = result.status();
		// A null body with status 200 sends 204, while a null body with another status keeps it,
		// e.g. 201 with no content. Status 204 ends without a body even when one was given.
		if (status == 204 || body == null) {
			ctx.response().setStatusCode(status == 200 ? 204 : status).end();
			return;
		}

		ctx.response()
				.setStatusCode(status)
				.putHeader("Content-Type", resolveContentType(ctx, result));

		// JsonObject and String bodies are written directly; anything else goes through the shared
		// mapper. A mapping failure switches the status to 500 with a fixed error body.
		try {
			if (body instanceof JsonObject json) {
				ctx.response().end(json.encode());
			} else if (body instanceof String s) {
				ctx.response().end(s);
			} else {
				ctx.response().end(JsonMapper.get().writeValueAsString(body));
			}
		} catch (Exception e) {
			log.error("Failed to serialize response", e);
			ctx.response().setStatusCode(500).end("{\"error\":\"serialization_failed\"}");
		}
	}

	private void sendError(RoutingContext ctx, HttpResponse<?> result, Throwable err) {
		int status = resolveErrorStatus(result, err);
		log.warn("HttpResponse failed (status={}): {}", status, err.getMessage());

		String message = err.getMessage() != null ? err.getMessage() : "error";
		JsonObject payload = new JsonObject()
				.put("error", message)
				.put("status", status);

		ctx.response()
				.setStatusCode(status)
				.putHeader("Content-Type", "application/json")
				.end(payload.encode());
	}

	private static String resolveContentType(RoutingContext ctx, HttpResponse<?> result) {
		String explicit = result.contentType();
		if (explicit != null && !explicit.isBlank()) {
			return explicit;
		}
		return RouteMetadata.defaultContentType(ctx);
	}

	/**
	 * MnVXException carries its own status, and IllegalArgumentException maps to 400. Otherwise an
	 * error status of 400 or above on the response is reused and anything lower becomes 500. For
	 * example, a 200 response that fails with a plain RuntimeException gives 500.
	 */
	private static int resolveErrorStatus(HttpResponse<?> result, Throwable err) {
		if (err instanceof MnVXException mnvx) {
			return mnvx.getStatus();
		}
		if (err instanceof IllegalArgumentException) {
			return 400;
		}
		int status = result.status();
		return status >= 400 ? status : 500;
	}
}
