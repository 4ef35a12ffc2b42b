package apps.web;

import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mnv.io.web.context.RequestContext;
import mnv.io.web.interceptor.Interceptor;
import mnv.io.web.interceptor.InterceptorMapping;
import mnv.io.web.interceptor.WebInterceptor;

/** J7: a global and a path-mapped interceptor recording their calls. */
public final class Interceptors {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private Interceptors() {
    }

    @Interceptor(index = 1)
    public static class Global implements WebInterceptor {

        public boolean preHandle(RoutingContext ctx) {
            CALLS.add("global.pre");
            return ctx.request().getHeader("X-Block") == null;
        }

        public void postHandle(RoutingContext ctx) {
            CALLS.add("global.post");
        }

        public void afterCompletion(RoutingContext ctx, Throwable error) {
            CALLS.add("global.after");
        }
    }

    @Interceptor(index = 2)
    @InterceptorMapping("/users/**")
    public static class Users implements WebInterceptor {

        public boolean preHandle(RoutingContext ctx) {
            CALLS.add("users.pre audited=" + RequestContext.of(ctx).hasMarker(Audited.class));
            return true;
        }

        public void postHandle(RoutingContext ctx) {
            CALLS.add("users.post");
        }

        public void afterCompletion(RoutingContext ctx, Throwable error) {
            CALLS.add("users.after");
        }
    }
}
