package mnv.io.config;

import org.yaml.snakeyaml.Yaml;

/**
 * Application configuration: {@code application.yml}, the active profile's file and environment
 * overrides, merged into one tree and read by dotted keys such as {@code server.port}.
 */
public final class ConfigLoader
{
	/**
	 * Replaced whole by each load, so readers never see a half-merged tree. Before any load it is
	 * empty and every getter answers its default.
	 */
	private static volatile ConfigStore store = new ConfigStore();

	private ConfigLoader()
	{
	}

	/**
	 * Order: base files, then profile files, then environment variables; later sources win.
	 */
	public static void load(String profile, Class<?> anchor)
	{
		ConfigProfiles.validate(profile);
		Yaml yaml = YamlParserFactory.create();
		ConfigStore loaded = new ConfigStore();
		ConfigYamlLoader.loadBaseFiles(loaded, yaml, anchor);
		if (profile != null && !profile.isBlank())
		{
			ConfigYamlLoader.loadProfileFiles(loaded, yaml, profile, anchor);
		}
		ConfigEnvOverride.apply(loaded);
		store = loaded;
		// The cached context path follows the configuration just loaded.
		ContextPathResolver.reset();
	}

	/**
	 * @return the JsonObject, JsonArray or scalar at the dotted key, or null when absent
	 */
	public static Object get(String key)
	{
		return store.get(key);
	}

	public static String getString(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : String.valueOf(value);
	}

	public static int getInt(String key, int defaultValue)
	{
		Object value = get(key);
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof Number number)
		{
			return number.intValue();
		}
		return Integer.parseInt(String.valueOf(value).trim());
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		Object value = get(key);
		if (value == null)
		{
			return defaultValue;
		}
		if (value instanceof Boolean bool)
		{
			return bool;
		}
		return Boolean.parseBoolean(String.valueOf(value).trim());
	}
}
