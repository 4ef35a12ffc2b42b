/*
 * Turns each annotated controller parameter into a ParameterBinding lambda in two phases. When the
 * binding is built, annotation names and Map/value conflicts are checked once, and
 * misconfiguration throws IllegalArgumentException. The returned lambda then reads the request on
 * each call and throws BadRequestException when required input is absent or invalid. An unnamed
 * Map-typed parameter binds the whole source (path params, query, headers, cookies or parts)
 * instead of one entry.
 */
package mnv.io.web.handler;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mnv.io.exception.BadRequestException;
import mnv.io.web.annotation.CookieValue;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.RequestBody;
import mnv.io.web.annotation.RequestHeader;
import mnv.io.web.annotation.RequestParam;
import mnv.io.web.annotation.RequestPart;
import mnv.io.web.multipart.MultipartSupport;
import mnv.io.web.resolver.ParamConverter;

/**
 * Stateless binders for Spring MVC-style parameter annotations on controller methods.
 */
final class ControllerParameterBinders {

    private ControllerParameterBinders() {
    }

    static ParameterBinding pathVariable(Parameter param, String methodName) {
        PathVariable ann = param.getAnnotation(PathVariable.class);
        Class<?> type = param.getType();
        String explicit = ann.value();
        // Only an unnamed Map binds all path params. A Map with an explicit name falls through to
        // the single-value lookup below.
        if (Map.class.isAssignableFrom(type) && (explicit == null || explicit.isBlank())) {
            return ctx -> ctx.pathParams();
        }
        // A blank name is rejected for non-Map types. The reflective parameter name is used only
        // in the error message, never as a fallback name.
        String name = requireExplicitName(explicit, param.getName(), type, "PathVariable", methodName);
        return ctx -> {
            String value = ctx.pathParam(name);
            if (value == null) {
                throw new BadRequestException("Missing path variable: " + name);
            }
            // Path variables are always converted as required with no default, because a missing
            // one has already thrown just above.
            return ParamConverter.convert(value, type, true, "");
        };
    }

    static ParameterBinding queryParam(Parameter param, String methodName) {
        RequestParam ann = param.getAnnotation(RequestParam.class);
        Class<?> type = param.getType();
        String explicit = ann.value();
        // Unlike path variables, a named Map query parameter is rejected when the binding is
        // built.
        if (Map.class.isAssignableFrom(type) && explicit != null && !explicit.isBlank()) {
            throw new IllegalArgumentException(
                "For Map query param, omit @RequestParam.value to bind all query params. Parameter="
                    + param.getName() + " in " + methodName);
        }
        String name = requireExplicitName(explicit, param.getName(), type, "RequestParam", methodName);
        boolean required = ann.required();
        String defaultValue = ann.defaultValue();
        return ctx -> {
            var query = ctx.queryParams();
            // The Map branch ignores both required and defaultValue.
            if (Map.class.isAssignableFrom(type)) {
                return ParamConverter.toSingleValueMap(query);
            }
            if (List.class.isAssignableFrom(type)) {
                List<String> values = ParamConverter.toList(query, name);
                // For List parameters defaultValue is never applied. A missing optional list
                // yields the empty list from toList.
                if (values.isEmpty() && required) {
                    throw new BadRequestException("Missing query param: " + name);
                }
                return values;
            }
            // A single value is read from multipart form attributes first, then the query string,
            // then getParam.
            String value = resolveQueryValue(ctx, name);
            Object converted = ParamConverter.convert(value, type, required, defaultValue);
            // Re-checking null after conversion ensures that a missing required value yields a 400
            // naming the parameter.
            if (converted == null && required) {
                throw new BadRequestException("Missing query param: " + name);
            }
            return converted;
        };
    }

    static ParameterBinding requestPart(Parameter param, String methodName) {
        Class<?> type = param.getType();
        String name;
        boolean required;
        // Annotations are checked in precedence order: @RequestPart first, then @RequestParam,
        // then neither. With no annotation the name is blank, so only a Map type passes
        // requireExplicitName, with name "" and required forced to true.
        if (param.isAnnotationPresent(RequestPart.class)) {
            RequestPart ann = param.getAnnotation(RequestPart.class);
            String explicit = ann.value();
            if (Map.class.isAssignableFrom(type) && explicit != null && !explicit.isBlank()) {
                throw new IllegalArgumentException(
                    "For Map part, omit @RequestPart.value to bind all parts. Parameter="
                        + param.getName() + " in " + methodName);
            }
            name = requireExplicitName(explicit, param.getName(), type, "RequestPart", methodName);
            required = ann.required();
        } else if (param.isAnnotationPresent(RequestParam.class)) {
            RequestParam ann = param.getAnnotation(RequestParam.class);
            String explicit = ann.value();
            if (Map.class.isAssignableFrom(type)) {
                if (explicit != null && !explicit.isBlank()) {
                    throw new IllegalArgumentException(
                        "For Map part, omit @RequestParam.value to bind all parts. Parameter="
                            + param.getName() + " in " + methodName);
                }
                // An empty name tells MultipartSupport to bind all parts, matching the error
                // message above.
                name = "";
            } else {
                name = requireExplicitName(explicit, param.getName(), type, "RequestParam(RequestPart)", methodName);
            }
            required = ann.required();
        } else {
            name = requireExplicitName("", param.getName(), type, "RequestPart", methodName);
            required = true;
        }
        return ctx -> MultipartSupport.resolvePart(ctx, name, type, required);
    }

    static ParameterBinding requestHeader(Parameter param, String methodName) {
        RequestHeader ann = param.getAnnotation(RequestHeader.class);
        Class<?> type = param.getType();
        String explicit = ann.value();
        if (Map.class.isAssignableFrom(type) && explicit != null && !explicit.isBlank()) {
            throw new IllegalArgumentException(
                "For Map request header, omit @RequestHeader.value to bind all headers. Parameter="
                    + param.getName() + " in " + methodName);
        }
        String name = requireExplicitName(explicit, param.getName(), type, "RequestHeader", methodName);
        boolean required = ann.required();
        String defaultValue = ann.defaultValue();
        return ctx -> {
            // Vert.x request header lookups are case-insensitive, so the configured name's letter
            // case does not matter.
            var headers = ctx.request().headers();
            if (Map.class.isAssignableFrom(type)) {
                return ParamConverter.toSingleValueMap(headers);
            }
            if (List.class.isAssignableFrom(type)) {
                // Unlike query lists, a header list is returned without a required check, so a
                // missing required header gives an empty list rather than a 400.
                return ParamConverter.toList(headers, name);
            }
            String value = headers.get(name);
            Object converted = ParamConverter.convert(value, type, required, defaultValue);
            if (converted == null && required) {
                throw new BadRequestException("Missing request header: " + name);
            }
            return converted;
        };
    }

    static ParameterBinding cookieValue(Parameter param, String methodName) {
        CookieValue ann = param.getAnnotation(CookieValue.class);
        Class<?> type = param.getType();
        String explicit = ann.value();
        if (Map.class.isAssignableFrom(type) && explicit != null && !explicit.isBlank()) {
            throw new IllegalArgumentException(
                "For Map cookie, omit @CookieValue.value to bind all cookies. Parameter="
                    + param.getName() + " in " + methodName);
        }
        String name = requireExplicitName(explicit, param.getName(), type, "CookieValue", methodName);
        boolean required = ann.required();
        String defaultValue = ann.defaultValue();
        return ctx -> {
            if (Map.class.isAssignableFrom(type)) {
                // LinkedHashMap keeps cookie order. If two cookies share a name, the later put
                // overwrites the earlier one.
                Map<String, String> map = new LinkedHashMap<>();
                for (var cookie : ctx.request().cookies()) {
                    map.put(cookie.getName(), cookie.getValue());
                }
                return map;
            }
            var cookie = ctx.request().getCookie(name);
            // An absent cookie becomes null so that convert can apply defaultValue or the required
            // check can fail.
            String value = cookie != null ? cookie.getValue() : null;
            Object converted = ParamConverter.convert(value, type, required, defaultValue);
            if (converted == null && required) {
                throw new BadRequestException("Missing cookie: " + name);
            }
            return converted;
        };
    }

    static ParameterBinding requestBody(Parameter param) {
        RequestBody ann = param.getAnnotation(RequestBody.class);
        Class<?> type = param.getType();
        boolean required = ann.required();
        return ctx -> {
            JsonObject json;
            try {
                // A body that cannot be read as a JSON object, for example malformed text, becomes
                // a 400 instead of a server error.
                json = ctx.body().asJsonObject();
            } catch (RuntimeException e) {
                throw new BadRequestException("Invalid JSON body", e);
            }
            if (json == null) {
                if (required) {
                    throw new BadRequestException("Request body is required");
                }
                return null;
            }
            // Uses exact equality, so only a JsonObject parameter receives the raw object. Every
            // other type, including subclasses, goes through mapTo.
            if (type.equals(JsonObject.class)) {
                return json;
            }
            try {
                return json.mapTo(type);
            } catch (RuntimeException e) {
                throw new BadRequestException("Cannot map request body to " + type.getSimpleName(), e);
            }
        };
    }

    /**
     * Resolves a single field: multipart form attribute first, then query string, then any request param.
     */
    private static String resolveQueryValue(RoutingContext ctx, String name) {
        // For example, on a multipart request with form field id=7 and query ?id=3 this returns
        // "7". On a non-multipart request the query value wins.
        if (MultipartSupport.isMultipartRequest(ctx)) {
            String formValue = ctx.request().formAttributes().get(name);
            if (formValue != null) {
                return formValue;
            }
        }
        String queryValue = ctx.queryParams().get(name);
        if (queryValue != null) {
            return queryValue;
        }
        return ctx.request().getParam(name);
    }

    private static String requireExplicitName(String explicit, String paramName, Class<?> type,
                                              String annotationKind, String methodName) {
        // Blank counts as absent. Map types get "" so that callers can treat the binding as "bind
        // everything".
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        if (Map.class.isAssignableFrom(type)) {
            return "";
        }
        throw new IllegalArgumentException(
            annotationKind + ".value is required for parameter '" + paramName + "' in " + methodName);
    }
}
