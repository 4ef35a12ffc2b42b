/*
 * Deep-merges one config tree into another in place, so values loaded later override earlier ones
 * key by key.
 */
package mnv.io.config;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Deep merge for YAML-derived {@link JsonObject} configuration trees.
 */
final class ConfigMerger
{
	private ConfigMerger()
	{
	}

	/**
	 * Example: target {server:{port:80,host:a}} merged with {server:{port:90}} gives
	 * {server:{port:90,host:a}}.
	 */
	static void merge(JsonObject target, JsonObject source)
	{
		if (source == null || source.isEmpty())
		{
			return;
		}
		for (String key : source.fieldNames())
		{
			Object sourceValue = source.getValue(key);
			switch (sourceValue)
			{
				// An explicit null removes the key, while arrays replace the old value whole.
				case null -> target.remove(key);
				case JsonObject sourceObj ->
						{
							JsonObject targetObj = target.getJsonObject(key, new JsonObject());
							merge(targetObj, sourceObj);
							target.put(key, targetObj);
						}
				case JsonArray ignored -> target.put(key, sourceValue);
				case Map<?, ?> ignoredMap ->
						{
							JsonObject nested = ConfigYamlConverter.toJsonObject(sourceValue);
							JsonObject targetObj = target.getJsonObject(key, new JsonObject());
							merge(targetObj, nested);
							target.put(key, targetObj);
						}
				default -> target.put(key, sourceValue);
			}
		}
	}
}
