package mnv.io.web.resolver;

import io.vertx.core.MultiMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mnv.io.config.ValueConverter;
import mnv.io.exception.BadRequestException;

/**
 * Converts request text (path variables, query params, headers, cookies) to handler parameter
 * types.
 */
public final class ParamConverter {

    private ParamConverter() {
    }

    /**
     * A missing or empty value falls back to defaultValue when one is given. Otherwise it gives
     * null, or the zero value for an optional primitive, and the caller decides whether that is
     * missing input.
     *
     * @throws BadRequestException when the text does not convert to the type
     */
    public static Object convert(String value, Class<?> type, boolean required, String defaultValue) {
        String text = value;
        if (text == null || text.isEmpty()) {
            if (defaultValue == null || defaultValue.isEmpty()) {
                return !required && type.isPrimitive() ? zeroValue(type) : null;
            }
            text = defaultValue;
        }
        try {
            return ValueConverter.convert(text, type);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid value '" + text + "' for type " + type.getSimpleName(), e);
        }
    }

    /**
     * One value per name (the first), in the map's order.
     */
    public static Map<String, String> toSingleValueMap(MultiMap values) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : values.names()) {
            map.put(name, values.get(name));
        }
        return map;
    }

    public static List<String> toList(MultiMap values, String name) {
        return List.copyOf(values.getAll(name));
    }

    private static Object zeroValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        return ValueConverter.convert("0", type);
    }
}
