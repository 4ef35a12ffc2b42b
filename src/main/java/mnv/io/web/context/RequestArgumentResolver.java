package mnv.io.web.context;

import java.lang.reflect.Parameter;

/**
 * Resolver for handler parameters carrying an annotation that is meta-annotated with
 * {@link mnv.io.annotation.RequestArgument @RequestArgument}.
 */
public interface RequestArgumentResolver {

    /**
     * Checked for a parameter before {@link #resolve} is called.
     *
     * @param parameter handler method parameter
     * @return {@code true} when this resolver handles {@code parameter}
     */
    boolean supports(Parameter parameter);

    /**
     * Resolves the parameter value from the current request.
     *
     * @param ctx       mnvx request context for this HTTP exchange
     * @param parameter same parameter passed to {@link #supports}
     * @return argument to pass to the handler
     */
    Object resolve(RequestContext ctx, Parameter parameter);
}
