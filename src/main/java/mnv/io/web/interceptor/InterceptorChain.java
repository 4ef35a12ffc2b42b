/*
 * Runs interceptors around request handling in two layers: a router-wide handler for global
 * interceptors and a per-route wrapper for path-mapped ones. Each layer stores its list in the
 * routing context and registers an end handler for afterCompletion. It then calls preHandle in
 * list order and answers 403 JSON on the first false. invokePostHandle reads both stored lists
 * back and runs the route list before the global one, each in reverse.
 */
package mnv.io.web.interceptor;

import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import mnv.io.util.Exceptions;
import mnv.io.web.resolver.HandlerMappingMetadata;
import mnv.io.web.resolver.RouteMetadata;

/**
 * Composes interceptors around route handlers and global router handlers.
 */
public final class InterceptorChain {

  /**
   * Context keys under which each layer stores its list, so invokePostHandle can find it later.
   */
  static final String INTERCEPTORS_KEY = "mnvx.interceptors";
  static final String GLOBAL_INTERCEPTORS_KEY = "mnvx.globalInterceptors";

  private InterceptorChain(){}

  public static void registerGlobal(
    Router router,
    List<WebInterceptor> interceptors
  ){
    if(interceptors.isEmpty()){
      return;
    }

    // Vert.x runs routes in the order they were added, so this catch-all handler has to be
    // registered before the route handlers for global preHandle to run first.
    router.route().handler(ctx -> {
      ctx.put(GLOBAL_INTERCEPTORS_KEY, interceptors);
      // The end handler is added before any preHandle, so afterCompletion still runs for requests
      // that an interceptor rejects.
      attachAfterCompletion(ctx, interceptors);

      for(WebInterceptor interceptor : interceptors){
        // The first false skips the remaining preHandle calls, but every interceptor in the list
        // still gets afterCompletion.
        if(!interceptor.preHandle(ctx)){
          shortCircuit(ctx);
          return;
        }
      }

      ctx.next();
    });
  }

  public static Handler<RoutingContext> wrap(
    Handler<RoutingContext> next,
    List<WebInterceptor> interceptors,
    HandlerMappingMetadata metadata
  ){
    // With no route interceptors the metadata is still attached, so later code sees route metadata
    // either way.
    if(interceptors.isEmpty()){
      return ctx -> {
        RouteMetadata.attach(ctx, metadata);
        next.handle(ctx);
      };
    }

    return ctx -> {
      RouteMetadata.attach(ctx, metadata);
      ctx.put(INTERCEPTORS_KEY, interceptors);
      attachAfterCompletion(ctx, interceptors);

      for(WebInterceptor interceptor : interceptors){
        if(!interceptor.preHandle(ctx)){
          shortCircuit(ctx);
          return;
        }
      }

      next.handle(ctx);
    };
  }

  public static void invokePostHandle(RoutingContext ctx){
    // A layer that did not run leaves its key unset; the null that comes back is treated as an
    // empty list.
    List<WebInterceptor> routeInterceptors = ctx.get(INTERCEPTORS_KEY);
    invokePostHandleList(routeInterceptors, ctx);

    List<WebInterceptor> global = ctx.get(GLOBAL_INTERCEPTORS_KEY);
    invokePostHandleList(global, ctx);
  }

  private static void invokePostHandleList(
    List<WebInterceptor> interceptors,
    RoutingContext ctx
  ){
    if(interceptors == null || interceptors.isEmpty()){
      return;
    }
    for(int i = interceptors.size() - 1; i >= 0; i--){
      interceptors.get(i).postHandle(ctx);
    }
  }

  private static void shortCircuit(RoutingContext ctx){
    // If an interceptor has already ended the response itself, its status and body are kept.
    if(ctx.response().ended()){
      return;
    }

    JsonObject body = new JsonObject()
      .put("error", "Forbidden")
      .put("status", 403);

    ctx.response()
      .setStatusCode(403)
      .putHeader("Content-Type", "application/json")
      .end(body.encode());
  }

  private static void attachAfterCompletion(
    RoutingContext ctx,
    List<WebInterceptor> interceptors
  ){
    ctx.addEndHandler(v -> runAfterCompletion(ctx, interceptors));
  }

  private static void runAfterCompletion(
    RoutingContext ctx,
    List<WebInterceptor> interceptors
  ){
    // The failure is unwrapped once and the same value goes to every interceptor; it is null when
    // the context has no failure.
    Throwable error = ctx.failure();
    if(error != null){
      error = Exceptions.unwrap(error);
    }

    // Each call is isolated, so one throwing interceptor does not stop the others from running.
    for(int i = interceptors.size() - 1; i >= 0; i--){
      try{
        interceptors.get(i).afterCompletion(ctx, error);
      }catch(Exception ignored){
        // Interceptors must not break response completion.
      }
    }
  }
}
