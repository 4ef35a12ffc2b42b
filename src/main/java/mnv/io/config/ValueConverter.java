/*
 * Converts a string to the requested target type. Text targets get the value as given, while
 * numeric, boolean, big-number, UUID and enum targets are parsed after trimming. Null input gives
 * null for every type. Failures surface as IllegalArgumentException or its subclass
 * NumberFormatException, which is why ParamConverter can catch the one type and answer 400.
 */
package mnv.io.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Converts configuration and request text to a target type.
 */
public final class ValueConverter {

    private ValueConverter() {}

    /**
     * @throws NumberFormatException for malformed numbers
     * @throws IllegalArgumentException for other text that does not fit the type, or an
     *                                  unsupported type
     */
    public static Object convert(final String value, final Class<?> type) {
        // Null comes back even for primitive targets, so callers binding to int or boolean must
        // supply a zero value themselves, as ParamConverter does.
        if (value == null) {
            return null;
        }
        // Text-like targets keep the untrimmed value, so " a " stays " a ".
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            return value;
        }
        // Only non-text targets see the trimmed text, so " 42 " converts to 42 for int.
        final String text = value.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        }
        if (type == short.class || type == Short.class) {
            return Short.parseShort(text);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.parseByte(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only true or false in any case is accepted, so "yes" or "1" is rejected instead of
            // silently becoming false.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.parseBoolean(text);
            }
            throw new IllegalArgumentException("Not a boolean: '" + value + "'");
        }
        if (type == char.class || type == Character.class) {
            // The length check uses the untrimmed value, so " x" is rejected.
            if (value.length() != 1) {
                throw new IllegalArgumentException("Not a single character: '" + value + "'");
            }
            return value.charAt(0);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == BigInteger.class) {
            return new BigInteger(text);
        }
        if (type == UUID.class) {
            return UUID.fromString(text);
        }
        // Enum names match without regard to case: "fast" finds a constant named FAST.
        if (type.isEnum()) {
            for (final Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("No " + type.getSimpleName() + " constant '" + value + "'");
        }
        // Any other type, such as a date type, is rejected here.
        throw new IllegalArgumentException("Unsupported target type " + type.getName());
    }
}
