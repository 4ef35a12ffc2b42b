/*
 * Decides whether an advice bean applies to the controller that served a request. When
 * assignableTypes is non-empty it fully replaces basePackages. With neither set, or with no known
 * controller type, the advice applies everywhere.
 */
package mnv.io.web.handler;

import mnv.io.web.annotation.RestControllerAdvice;

/**
 * Evaluates {@link RestControllerAdvice} routing scope (Spring-like {@code basePackages} /
 * {@code assignableTypes}).
 */
final class AdviceScope {

    private AdviceScope() {
    }

    static boolean applies(RestControllerAdvice advice, Class<?> controllerType) {
        if (controllerType == null) {
            return true;
        }
        if (advice.assignableTypes().length > 0) {
            for (Class<?> type : advice.assignableTypes()) {
                if (type.isAssignableFrom(controllerType)) {
                    return true;
                }
            }
            return false;
        }
        if (advice.basePackages().length > 0) {
            String pkg = controllerType.getPackageName();
            for (String base : advice.basePackages()) {
                if (base == null || base.isBlank()) {
                    continue;
                }
                // The appended dot limits matches to whole package segments. For example, base
                // "com.acme" matches "com.acme" and "com.acme.web" but not "com.acmex". Blank
                // entries are skipped above.
                if (pkg.equals(base) || pkg.startsWith(base + ".")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
