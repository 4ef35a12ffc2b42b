package mnv.io.web.router;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Finds the handler methods a controller or advice class declares itself. */
public final class RouteMethodCollector {

    private RouteMethodCollector() {
    }

    /**
     * Compiler-made bridge and synthetic methods are skipped. Sorting by name and signature gives
     * the same order on every start, since reflection order is unspecified.
     */
    public static List<Method> collect(Class<?> type, Predicate<Method> filter) {
        return Arrays.stream(type.getDeclaredMethods())
                .filter(method -> !method.isBridge() && !method.isSynthetic())
                .filter(filter)
                .sorted(Comparator.comparing(Method::getName).thenComparing(Method::toGenericString))
                .toList();
    }
}
