package mnv.io.web.context;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;

/**
 * Holds all {@link RequestArgumentResolver} beans from the {@link mnv.io.context.ApplicationContext
 * ApplicationContext} and resolves parameters marked via {@link mnv.io.annotation.RequestArgument
 * @RequestArgument}.
 *
 * <ol>
 *   <li>{@link #collect(ApplicationContext)} — finds all resolver beans</li>
 *   <li>{@link #validate(Parameter, String)} — fails if a marked parameter has no resolver</li>
 *   <li>{@link #resolve(RequestContext, Parameter)} — binds a value for a parameter</li>
 * </ol>
 */
public final class RequestArgumentResolverRegistry {

    private final List<RequestArgumentResolver> resolvers = new ArrayList<>();

    /**
     * Registers every {@link RequestArgumentResolver} bean known to the container.
     *
     * @param context application context
     */
    public void collect(ApplicationContext context) {
        // Clearing first means a repeated call replaces the resolver list instead of appending
        // duplicates.
        resolvers.clear();
        for (Object bean : context.getBeansByType(RequestArgumentResolver.class)) {
            resolvers.add((RequestArgumentResolver) bean);
        }
    }

    /** {@code true} when the parameter is marked and at least one collected resolver can handle it. */
    public boolean supports(Parameter parameter) {
        // An unmarked parameter is reported as unsupported even if some resolver would accept it,
        // so it is left to other binding.
        if (!RequestArgumentSupport.hasRequestArgument(parameter)) {
            return false;
        }
        return resolvers.stream().anyMatch(r -> r.supports(parameter));
    }

    /**
     * Resolves a single parameter using the first matching resolver.
     *
     * @throws BeanCreationException when no resolver supports the parameter
     */
    public Object resolve(RequestContext ctx, Parameter parameter) {
        // Resolvers are tried in the order the container returned them, and the first match wins.
        // The marker is not checked here.
        for (RequestArgumentResolver resolver : resolvers) {
            if (resolver.supports(parameter)) {
                return resolver.resolve(ctx, parameter);
            }
        }
        // This is reached only when no collected resolver supports the parameter.
        throw new BeanCreationException(
                "No RequestArgumentResolver for parameter " + parameter.getType().getSimpleName());
    }

    /**
     * Checks a handler method parameter.
     *
     * <p>Parameters without a {@link mnv.io.annotation.RequestArgument @RequestArgument} marker are skipped.
     *
     * @throws BeanCreationException when a marked parameter has no resolver
     */
    public void validate(Parameter parameter, String methodName) {
        if (!RequestArgumentSupport.hasRequestArgument(parameter)) {
            return;
        }
        if (!supports(parameter)) {
            throw new BeanCreationException(
                    "Parameter '" + parameter.getName() + "' in " + methodName
                            + " uses @RequestArgument but no resolver supports it");
        }
    }
}
