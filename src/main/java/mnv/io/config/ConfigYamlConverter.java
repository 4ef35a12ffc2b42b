package mnv.io.config;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Converts SnakeYAML maps and lists into Vert.x JSON types.
 */
final class ConfigYamlConverter
{
	private ConfigYamlConverter()
	{
	}

	/**
	 * @return null when the loaded document is not a mapping
	 */
	static JsonObject toJsonObject(Object yaml)
	{
		if (!(yaml instanceof Map<?, ?> map))
		{
			return null;
		}
		JsonObject json = new JsonObject();
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
		}
		return json;
	}

	private static Object toJsonValue(Object value)
	{
		if (value instanceof Map<?, ?>)
		{
			return toJsonObject(value);
		}
		if (value instanceof Collection<?> items)
		{
			JsonArray array = new JsonArray();
			for (Object item : items)
			{
				array.add(toJsonValue(item));
			}
			return array;
		}
		// YAML timestamps are kept as ISO-8601 text.
		if (value instanceof Date date)
		{
			return date.toInstant().toString();
		}
		return value;
	}
}
