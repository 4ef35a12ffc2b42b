package mnv.io.web.context;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Optional;

import mnv.io.annotation.RequestArgument;

/**
 * Detects request argument markers on handler method parameters.
 */
public final class RequestArgumentSupport {

    private RequestArgumentSupport() {}

    /**
     * Whether the parameter carries an annotation meta-annotated with {@link RequestArgument @RequestArgument}.
     */
    public static boolean hasRequestArgument(Parameter parameter) {
        return findRequestArgumentAnnotation(parameter).isPresent();
    }

    /**
     * First annotation on the parameter that is meta-annotated with {@link RequestArgument @RequestArgument}.
     */
    public static Optional<Annotation> findRequestArgumentAnnotation(Parameter parameter) {
        for (Annotation annotation : parameter.getAnnotations()) {
            // Only one level is checked: the annotation's own type must carry @RequestArgument.
            // With several marked annotations, the first returned by getAnnotations is used.
            if (annotation.annotationType().isAnnotationPresent(RequestArgument.class)) {
                return Optional.of(annotation);
            }
        }
        return Optional.empty();
    }
}
