/*
 * Replaces ${name} and ${name:default} placeholders in text, looking each name up in environment
 * variables and system properties first, then in a config source, then in the default. The public
 * resolve method uses ConfigLoader and turns unknown names into empty text, and resolveInContent
 * does the same against a given ConfigStore. resolveForInjection is the strict path for @Value: an
 * unresolved name throws BeanCreationException, and the result is converted to the field type by
 * ValueConverter. A default that itself holds ${...} is resolved again with the same lookup and
 * the same strictness.
 */
package mnv.io.config;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import mnv.io.exception.BeanCreationException;

@Slf4j
public final class ValuePlaceholderResolver {

    /**
     * Matches ${name} or ${name:default}. The name cannot contain ':' or '}', and the default text
     * stops at the first '}' outside a nested ${...}, as in ${name:${other}}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::((?:\\$\\{[^}]*}|[^}])*))?}");

    private ValuePlaceholderResolver() {}

    public static String resolve(final String expression) {
        return resolve(expression, ConfigLoader::get);
    }

    static String resolveInContent(final String content, final ConfigStore config) {
        // Null or blank content is returned unchanged, so whitespace-only text keeps its
        // whitespace.
        if (content == null || content.isBlank()) {
            return content;
        }
        return resolve(content, config::get);
    }

    public static Object resolveForInjection(final String expression, final Class<?> targetType) {
        final String resolved = resolveRequired(expression);
        try {
            return ValueConverter.convert(resolved, targetType);
        } catch (NumberFormatException e) {
            throw new BeanCreationException("Cannot convert @Value '" + expression + "' (resolved='" + resolved + "') to " + targetType.getSimpleName(), e);
        }
    }

    private static String resolveRequired(final String expression) {
        if (expression == null) {
            throw new BeanCreationException("@Value expression must not be null");
        }
        // Text without ${ is a literal and skips the matcher, so @Value("8080") yields 8080 before
        // conversion.
        if (!expression.contains("${")) {
            return expression;
        }
        return resolve(expression, ConfigLoader::get, true);
    }

    private static String resolve(final String expression, final Function<String, Object> configLookup) {
        return resolve(expression, configLookup, false);
    }

    private static String resolve(final String expression, final Function<String, Object> configLookup, final boolean required) {
        final Matcher matcher = PLACEHOLDER.matcher(expression);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // The name is trimmed, so ${ port } looks up port. The default is kept untrimmed; it
            // is null when there is no colon and an empty string for ${name:}.
            final String varName = matcher.group(1).trim();
            final String defaultValue = matcher.group(2);
            final String resolved = resolveVariable(varName, defaultValue, configLookup, required);
            // quoteReplacement stops $ and \ in resolved values from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolved));
        }
        // Copies the text after the last placeholder, so "a${x}b" keeps its trailing b.
        matcher.appendTail(result);
        return result.toString();
    }

    private static String resolveVariable(
        final String varName,
        final String defaultValue,
        final Function<String, Object> configLookup,
        final boolean required
    ) {
        // A name made only of spaces, as in ${ :x}, trims to blank and goes straight to the
        // default.
        if (varName.isBlank()) {
            return defaultOrFail(defaultValue, varName, required);
        }
        final String envValue = lookupEnv(varName);
        if (envValue != null) {
            log.debug("Resolved ${} (ENV)", varName);
            return envValue;
        }
        final Object configValue = configLookup.apply(varName);
        if (configValue != null) {
            final String text = String.valueOf(configValue);
            log.debug("Resolved ${} (config)", varName);
            return text;
        }
        if (defaultValue != null) {
            // For ${a:${b:5}} with a unset, the default "${b:5}" is resolved again, giving b's
            // value or 5.
            if (defaultValue.contains("${")) {
                return resolve(defaultValue, configLookup, required);
            }
            log.debug("Resolved ${}: {} (default)", varName, defaultValue);
            return defaultValue;
        }
        if (required) {
            throw new BeanCreationException("Unresolved @Value placeholder ${" + varName + "}; set config key or provide :default");
        }
        // This is reached only in non-strict mode, so a missing key silently becomes empty text.
        log.warn("Variable ${} not found and no default value provided, using empty string", varName);
        return "";
    }

    private static String lookupEnv(final String varName) {
        // Only names shaped like environment variables, an uppercase letter followed by uppercase
        // letters, digits or underscores, are checked here, so a dotted key like server.port goes
        // straight to config; for a matching name, a system property is used when no environment
        // variable exists.
        if (!varName.matches("^[A-Z][A-Z0-9_]*$")) {
            return null;
        }
        final String env = System.getenv(varName);
        if (env != null) {
            return env;
        }
        return System.getProperty(varName);
    }

    private static String defaultOrFail(final String defaultValue, final String varName, final boolean required) {
        if (defaultValue != null) {
            return defaultValue;
        }
        if (required) {
            throw new BeanCreationException("Invalid empty placeholder ${} in @Value");
        }
        return "";
    }
}
