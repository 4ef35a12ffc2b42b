package mnv.io.web.router;

import mnv.io.web.handler.HandlerInvoker;
import mnv.io.web.resolver.HandlerMappingMetadata;

/**
 * Immutable route registration: resolved {@link HandlerMappingMetadata} plus a bound {@link HandlerInvoker}.
 *
 * <p>Built by {@link RouteRegistry#collect(Object)}. The invoker is bound to one controller instance,
 * so each route knows which bean and method to call per request.</p>
 */
public record RouteDefinition(HandlerMappingMetadata metadata, HandlerInvoker invoker) {

    public String httpMethod() {
        return metadata.httpMethod();
    }

    public String path() {
        return metadata.path();
    }

    /**
     * Decided by the bound invoker, not by the mapping metadata.
     */
    public boolean needsBodyHandler() {
        return invoker.needsBodyHandler();
    }
}
