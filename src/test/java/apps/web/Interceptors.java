package apps.web;

import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mnv.io.web.context.RequestContext;
import mnv.io.web.interceptor.Interceptor;
import mnv.io.web.interceptor.InterceptorMapping;
import mnv.io.web.interceptor.WebInterceptor;

/** A global and a path-mapped interceptor recording their calls on requests marked X-Trace. */
public final class Interceptors {

    /**
     * Written from request threads by both interceptors, hence the copy-on-write list.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private Interceptors() {
    }

    /** Only traced requests count, so a late end handler of another test's request is not seen. */
    private static void record(RoutingContext ctx, String call) {
        if (ctx.request().getHeader("X-Trace") != null) {
            CALLS.add(call);
        }
    }

    @Interceptor(index = 1)
    public static class Global implements WebInterceptor {

        public boolean preHandle(RoutingContext ctx) {
            record(ctx, "global.pre");
            // Any X-Block header, whatever its value, makes this false and stops the request
            // before its handler.
            return ctx.request().getHeader("X-Block") == null;
        }

        public void postHandle(RoutingContext ctx) {
            record(ctx, "global.post");
        }

        public void afterCompletion(RoutingContext ctx, Throwable error) {
            record(ctx, "global.after");
        }
    }

    @Interceptor(index = 2)
    @InterceptorMapping("/users/**")
    public static class Users implements WebInterceptor {

        public boolean preHandle(RoutingContext ctx) {
            // RequestContext.of exposes the matched handler's markers. POST /users is @Audited and
            // records true, while GET /users/me records false.
            record(ctx, "users.pre audited=" + RequestContext.of(ctx).hasMarker(Audited.class));
            return true;
        }

        public void postHandle(RoutingContext ctx) {
            record(ctx, "users.post");
        }

        public void afterCompletion(RoutingContext ctx, Throwable error) {
            // Logged whether or not error is set, so a failing request still leaves an after
            // entry.
            record(ctx, "users.after");
        }
    }
}
