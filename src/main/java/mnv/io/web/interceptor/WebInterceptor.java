package mnv.io.web.interceptor;

import io.vertx.ext.web.RoutingContext;

/**
 * Lifecycle hooks for HTTP MVC controller handlers.
 */
public interface WebInterceptor {

  /**
   * Runs before the route handler.
   *
   * @return {@code true} to continue; {@code false} to stop with HTTP 403 JSON.
   */
  default boolean preHandle(RoutingContext ctx){
    // Returning false skips later preHandle calls and the handler, but afterCompletion still runs
    // for every interceptor in that list.
    return true;
  }

  /**
   * Runs after the route handler; interceptors are invoked in reverse order.
   */
  default void postHandle(RoutingContext ctx){}

  /**
   * Runs when the response has ended.
   *
   * @param error optional failure for {@code ctx}, if any
   */
  default void afterCompletion(RoutingContext ctx, Throwable error){}
}
