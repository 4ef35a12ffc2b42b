/*
 * Copies process environment variables into the config store as nested keys. Each name is
 * lower-cased with underscores turned into dots, and is kept only if it contains a dot and its
 * first segment passes the filters. Its text is then converted to a boolean, number, array or
 * string before store.setNested. Applied and skipped counts are logged.
 */
package mnv.io.config;

import io.vertx.core.json.JsonArray;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Applies environment variable overrides to {@link ConfigStore}.
 */
@Slf4j
final class ConfigEnvOverride
{
	/**
	 * Top-level sections that environment variables may override, consulted only when no whitelist
	 * pattern is set.
	 */
	private static final Set<String> ENV_WHITELIST = ConcurrentHashMap.newKeySet();
	private static final Set<String> ENV_BLACKLIST = ConcurrentHashMap.newKeySet();
	/**
	 * When non-null, this regex is matched against the raw variable name and alone decides, after
	 * the blacklist check.
	 */
	private static Pattern envWhitelistPattern;

	static
	{
		ENV_WHITELIST.add("server");
		ENV_WHITELIST.add("database");
		ENV_WHITELIST.add("datasource");
		ENV_WHITELIST.add("websocket");
		ENV_WHITELIST.add("static");
		ENV_WHITELIST.add("file");
		ENV_WHITELIST.add("scheduled");
		ENV_WHITELIST.add("management");
		ENV_WHITELIST.add("app");
	}

	private ConfigEnvOverride()
	{
	}

	static void apply(ConfigStore store)
	{
		Map<String, String> env = System.getenv();
		int applied = 0;
		int skipped = 0;
		for (Map.Entry<String, String> entry : env.entrySet())
		{
			String envKey = entry.getKey();
			String envValue = entry.getValue();
			String normalized = normalizeEnvKey(envKey);
			// Names with no underscore, such as PATH or HOME, become a single segment and are
			// skipped.
			if (!normalized.contains("."))
			{
				skipped++;
				continue;
			}
			if (!shouldApplyEnvVar(envKey, normalized))
			{
				skipped++;
				log.debug("Skipping ENV var (not in whitelist or in blacklist): {}", envKey);
				continue;
			}
			Object converted = parseValue(envValue);
			try
			{
				store.setNested(normalized, converted);
				applied++;
				log.debug("Applied ENV override: {} = {}", normalized, converted);
			}
			catch (IllegalArgumentException e)
			{
				// A rejected key is logged and counted as skipped instead of stopping the loop.
				log.warn("Failed to apply ENV override {}: {}", normalized, e.getMessage());
				skipped++;
			}
		}
		if (applied > 0)
		{
			log.info("Applied {} environment variable overrides ({} skipped)", applied, skipped);
		}
	}

	private static String normalizeEnvKey(String envKey)
	{
		// Example: SERVER_PORT becomes server.port.
		return envKey.toLowerCase(Locale.ROOT).replace("_", ".");
	}

	private static boolean shouldApplyEnvVar(String originalKey, String normalizedKey)
	{
		int dotIndex = normalizedKey.indexOf('.');
		if (dotIndex <= 0)
		{
			return false;
		}
		String firstPart = normalizedKey.substring(0, dotIndex);
		if (firstPart.isEmpty())
		{
			return false;
		}
		if (ENV_BLACKLIST.contains(firstPart))
		{
			return false;
		}
		if (envWhitelistPattern != null)
		{
			return envWhitelistPattern.matcher(originalKey).matches();
		}
		if (ENV_WHITELIST.isEmpty())
		{
			return true;
		}
		return ENV_WHITELIST.contains(firstPart);
	}

	/**
	 * Tries types in order: blank gives null, then true or false in any case, then int, long,
	 * double, then comma lists, else the raw string. For example, 8080 becomes an Integer,
	 * 3000000000 a Long, and 0.5 a Double.
	 */
	private static Object parseValue(String value)
	{
		if (value == null || value.isBlank())
		{
			return null;
		}
		if (value.equalsIgnoreCase("true"))
		{
			return true;
		}
		if (value.equalsIgnoreCase("false"))
		{
			return false;
		}
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ignored)
		{
			// fall through
		}
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException ignored)
		{
			// fall through
		}
		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException ignored)
		{
			// fall through
		}
		if (value.contains(","))
		{
			String[] parts = value.split(",");
			JsonArray array = new JsonArray();
			for (String part : parts)
			{
				String trimmed = part.trim();
				if (!trimmed.isEmpty())
				{
					// Each item is parsed again and empty items are dropped, so "1, true,,x"
					// becomes [1, true, "x"].
					array.add(parseValue(trimmed));
				}
			}
			return array;
		}
		return value;
	}
}
