/*
 * Turns mapping annotations on controller classes and handler methods into MappingAttributes
 * records. fromClass combines a RestController path value with any class-level RequestMapping.
 * fromMethod takes the first shortcut annotation it finds, in the order GET, POST, PUT, DELETE,
 * PATCH, and falls back to RequestMapping. Shortcut annotations are read reflectively by attribute
 * name, so their types need no shared interface. Paths taken from annotation values are passed
 * through PathUtils.normalize.
 */
package mnv.io.web.resolver;

import java.lang.reflect.Method;

import mnv.io.util.PathUtils;
import mnv.io.web.annotation.DeleteMapping;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.PatchMapping;
import mnv.io.web.annotation.PostMapping;
import mnv.io.web.annotation.PutMapping;
import mnv.io.web.annotation.RequestMapping;
import mnv.io.web.annotation.RequestMethod;
import mnv.io.web.annotation.RestController;

final class RequestMappingParser {

    private RequestMappingParser() {
    }

    /**
     * True when any of the six supported annotations is on the method; it builds and then discards
     * the full attributes to decide.
     */
    static boolean hasMethodMapping(Method method) {
        return fromMethod(method) != null;
    }

    /**
     * Returns empty attributes when the class carries neither annotation. With no RequestMapping,
     * it returns only the normalized RestController path. Otherwise it returns the RequestMapping
     * attributes with that path placed before each of their paths.
     */
    static MappingAttributes fromClass(Class<?> type) {
        String prefix = "";
        if (type.isAnnotationPresent(RestController.class)) {
            String value = type.getAnnotation(RestController.class).value();
            // A null or blank value leaves the prefix empty, so a bare RestController adds nothing
            // to handler paths.
            if (value != null && !value.isBlank()) {
                prefix = PathUtils.normalize(value);
            }
        }

        if (!type.isAnnotationPresent(RequestMapping.class)) {
            return prefix.isEmpty() ? MappingAttributes.empty() : pathsOnly(prefix);
        }

        MappingAttributes classMapping = fromRequestMapping(type.getAnnotation(RequestMapping.class));
        if (prefix.isEmpty()) {
            return classMapping;
        }
        return withPathPrefix(prefix, classMapping);
    }

    /**
     * If a method carries several mapping annotations, the first match in this sequence wins:
     * GetMapping plus PostMapping gives a GET-only mapping. A null result means the method is not
     * a handler.
     */
    static MappingAttributes fromMethod(Method method) {
        if (method.isAnnotationPresent(GetMapping.class)) {
            return fromComposed(method.getAnnotation(GetMapping.class), RequestMethod.GET);
        }
        if (method.isAnnotationPresent(PostMapping.class)) {
            return fromComposed(method.getAnnotation(PostMapping.class), RequestMethod.POST);
        }
        if (method.isAnnotationPresent(PutMapping.class)) {
            return fromComposed(method.getAnnotation(PutMapping.class), RequestMethod.PUT);
        }
        if (method.isAnnotationPresent(DeleteMapping.class)) {
            return fromComposed(method.getAnnotation(DeleteMapping.class), RequestMethod.DELETE);
        }
        if (method.isAnnotationPresent(PatchMapping.class)) {
            return fromComposed(method.getAnnotation(PatchMapping.class), RequestMethod.PATCH);
        }
        if (method.isAnnotationPresent(RequestMapping.class)) {
            return fromRequestMapping(method.getAnnotation(RequestMapping.class));
        }
        return null;
    }

    /**
     * Shortcut annotations fix the HTTP method and have no name, so name is always empty. Any
     * attribute the annotation type lacks reads as an empty array.
     */
    private static MappingAttributes fromComposed(Object mapping, RequestMethod fixedMethod) {
        String[] paths = readPaths(mapping);
        return new MappingAttributes(
                new RequestMethod[]{fixedMethod},
                paths,
                readStringArray(mapping, "params"),
                readStringArray(mapping, "headers"),
                readStringArray(mapping, "consumes"),
                readStringArray(mapping, "produces"),
                ""
        );
    }

    /**
     * RequestMapping may list several methods or none, and that array is passed through unchanged.
     */
    private static MappingAttributes fromRequestMapping(RequestMapping mapping) {
        return new MappingAttributes(
                mapping.method(),
                mergePaths(mapping.value(), mapping.path()),
                mapping.params(),
                mapping.headers(),
                mapping.consumes(),
                mapping.produces(),
                mapping.name()
        );
    }

    private static MappingAttributes pathsOnly(String path) {
        return new MappingAttributes(
                new RequestMethod[0],
                new String[]{path},
                new String[0],
                new String[0],
                new String[0],
                new String[0],
                ""
        );
    }

    /**
     * A prefix applied to a base with no paths becomes its only path. Otherwise each base path
     * becomes PathUtils.join(prefix, path): prefix /api with paths {/a, /b} gives join(/api,/a)
     * and join(/api,/b).
     */
    private static MappingAttributes withPathPrefix(String prefix, MappingAttributes base) {
        String[] basePaths = base.paths();
        if (basePaths.length == 0) {
            return new MappingAttributes(
                    base.methods(),
                    new String[]{prefix},
                    base.params(),
                    base.headers(),
                    base.consumes(),
                    base.produces(),
                    base.name()
            );
        }

        String[] merged = new String[basePaths.length];
        for (int i = 0; i < basePaths.length; i++) {
            merged[i] = PathUtils.join(prefix, basePaths[i]);
        }
        return new MappingAttributes(
                base.methods(),
                merged,
                base.params(),
                base.headers(),
                base.consumes(),
                base.produces(),
                base.name()
        );
    }

    /**
     * value takes precedence. When it has any entry, path is ignored entirely rather than merged
     * with it.
     */
    private static String[] mergePaths(String[] value, String[] path) {
        if (value.length > 0) {
            return normalizePaths(value);
        }
        return normalizePaths(path);
    }

    private static String[] readPaths(Object mapping) {
        String[] value = readStringArray(mapping, "value");
        if (value.length > 0) {
            return normalizePaths(value);
        }
        return normalizePaths(readStringArray(mapping, "path"));
    }

    /**
     * Calls a public no-argument method named after the attribute on the annotation instance. A
     * missing method or a failed call yields an empty array instead of an error. A String result
     * becomes a one-element array unless it is blank, and any other result type gives an empty
     * array.
     */
    private static String[] readStringArray(Object mapping, String attribute) {
        try {
            Object raw = mapping.getClass().getMethod(attribute).invoke(mapping);
            if (raw instanceof String[] strings) {
                return strings;
            }
            if (raw instanceof String single) {
                return single.isBlank() ? new String[0] : new String[]{single};
            }
        } catch (ReflectiveOperationException ignored) {
            // Optional attribute.
        }
        return new String[0];
    }

    /**
     * Null or empty input gives a new empty array. Otherwise the output keeps the input's order
     * and length, with one normalized path per entry.
     */
    private static String[] normalizePaths(String[] paths) {
        if (paths == null || paths.length == 0) {
            return new String[0];
        }
        String[] out = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            out[i] = PathUtils.normalize(paths[i]);
        }
        return out;
    }
}
