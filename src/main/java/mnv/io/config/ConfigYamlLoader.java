/*
 * Reads the base and profile YAML files, resolves placeholders in their text, parses them and
 * merges each into the store. With an anchor class, files are located through
 * AnchorConfigResolver; without one, through ConfigLoader's class loader. For each name the .yaml
 * file is merged before the .yml one, so a key set in both ends up with the .yml value.
 */
package mnv.io.config;

import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads {@code application.yml} / {@code application-{profile}.yml} from classpath or anchor module.
 */
@Slf4j
final class ConfigYamlLoader
{
	private ConfigYamlLoader()
	{
	}

	static void loadBaseFiles(ConfigStore store, Yaml yaml, Class<?> anchor)
	{
		if (anchor == null)
		{
			loadFile(store, yaml, "application.yaml");
			loadFile(store, yaml, "application.yml");
			return;
		}
		loadAnchorFile(store, yaml, anchor, "application.yaml");
		loadAnchorFile(store, yaml, anchor, "application.yml");
	}

	static void loadProfileFiles(ConfigStore store, Yaml yaml, String profile, Class<?> anchor)
	{
		if (anchor == null)
		{
			loadFile(store, yaml, "application-" + profile + ".yaml");
			loadFile(store, yaml, "application-" + profile + ".yml");
			return;
		}
		loadAnchorFile(store, yaml, anchor, "application-" + profile + ".yaml");
		loadAnchorFile(store, yaml, anchor, "application-" + profile + ".yml");
	}

	private static void loadAnchorFile(ConfigStore store, Yaml yaml, Class<?> anchor, String filename)
	{
		URL url = AnchorConfigResolver.resolve(anchor, filename);
		if (url == null)
		{
			log.debug("Anchor config not found: {} (anchor={})", filename, anchor.getName());
			return;
		}
		// The label names the file and the anchor, such as application.yml@App, for the log lines.
		loadUrl(store, yaml, url, filename + "@" + anchor.getSimpleName());
	}

	private static void loadFile(ConfigStore store, Yaml yaml, String filename)
	{
		try
		{
			try (InputStream is = ConfigLoader.class.getClassLoader().getResourceAsStream(filename))
			{
				// A missing file is normal and only logged at debug level.
				if (is == null)
				{
					log.debug("Config file not found: {} (skipping)", filename);
					return;
				}
				loadStream(store, yaml, is, filename);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to load YAML config: {}", filename, e);
			// Any read or parse error aborts config loading with an unchecked exception.
			throw new RuntimeException("Failed to load YAML config: " + filename, e);
		}
	}

	private static void loadUrl(ConfigStore store, Yaml yaml, URL url, String label)
	{
		try
		{
			try (InputStream is = url.openStream())
			{
				loadStream(store, yaml, is, label);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to load YAML config: {}", label, e);
			throw new RuntimeException("Failed to load YAML config: " + label, e);
		}
	}

	private static void loadStream(ConfigStore store, Yaml yaml, InputStream is, String label) throws Exception
	{
		String yamlContent = new String(is.readAllBytes());
		// Placeholders are resolved before parsing, against values already merged into the store
		// by earlier files.
		yamlContent = ConfigVariableResolver.resolveInContent(yamlContent, store);

		Object loaded = yaml.load(yamlContent);
		// An empty document parses to null and is skipped without touching the store.
		if (loaded == null)
		{
			log.debug("Config file is empty: {}", label);
			return;
		}
		JsonObject yamlConfig = ConfigYamlConverter.toJsonObject(loaded);
		if (yamlConfig == null || yamlConfig.isEmpty())
		{
			log.debug("Config file has no content: {}", label);
			return;
		}
		store.merge(yamlConfig);
		log.info("Loaded config file: {}", label);
	}
}
