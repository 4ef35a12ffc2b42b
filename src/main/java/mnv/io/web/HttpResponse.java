/*
 * Pairs a Vert.x body future with an HTTP status and an optional content type, as an immutable
 * value. The static factories cover common statuses with already-completed futures, or wrap a
 * caller's future at 200 or at a chosen status. status and contentType return modified copies.
 */
package mnv.io.web;

import io.vertx.core.Future;

import mnv.io.exception.MnVXException;

/**
 * Typed HTTP response: a body future with a status code and optional content type.
 *
 * @param <T> response body type
 */
public final class HttpResponse<T> {

    private final Future<T> future;
    private final int status;
    /**
     * Null unless set by fail, which uses application/json, or by contentType.
     */
    private final String contentType;

    private HttpResponse(Future<T> future, int status, String contentType) {
        this.future = future;
        this.status = status;
        this.contentType = contentType;
    }

    public Future<T> future() {
        return future;
    }

    public int status() {
        return status;
    }

    public String contentType() {
        return contentType;
    }

    public static <T> HttpResponse<T> ok(T body) {
        return new HttpResponse<>(Future.succeededFuture(body), 200, null);
    }

    public static <T> HttpResponse<T> created(T body) {
        return new HttpResponse<>(Future.succeededFuture(body), 201, null);
    }

    public static HttpResponse<Void> noContent() {
        // The body is a null Void, so the future succeeds with no value.
        return new HttpResponse<>(Future.succeededFuture(null), 204, null);
    }

    public static <T> HttpResponse<T> of(Future<T> future) {
        return new HttpResponse<>(future, 200, null);
    }

    public static <T> HttpResponse<T> of(Future<T> future, int status) {
        return new HttpResponse<>(future, status, null);
    }

    public static <T> HttpResponse<T> fail(int status, String message) {
        // The status is used twice: once in the response and once inside the MnVXException.
        return fail(status, new MnVXException(status, message));
    }

    public static <T> HttpResponse<T> fail(int status, Throwable cause) {
        return new HttpResponse<>(Future.failedFuture(cause), status, "application/json");
    }

    public HttpResponse<T> status(int status) {
        return new HttpResponse<>(future, status, contentType);
    }

    public HttpResponse<T> contentType(String contentType) {
        return new HttpResponse<>(future, status, contentType);
    }
}
