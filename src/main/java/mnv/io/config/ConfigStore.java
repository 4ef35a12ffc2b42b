package mnv.io.config;

import io.vertx.core.json.JsonObject;

/**
 * Mutable configuration tree addressed by dotted keys.
 */
final class ConfigStore
{
	private final JsonObject root = new JsonObject();

	/**
	 * Deep merge; values from source win.
	 */
	void merge(JsonObject source)
	{
		ConfigMerger.merge(root, source);
	}

	/**
	 * Example: setNested("server.port", 9090) creates the server object when missing.
	 *
	 * @throws IllegalArgumentException when the key is blank or a parent segment holds a scalar
	 */
	void setNested(String dottedKey, Object value)
	{
		if (dottedKey == null || dottedKey.isBlank())
		{
			throw new IllegalArgumentException("Config key must not be blank");
		}
		String[] segments = dottedKey.split("\\.");
		JsonObject current = root;
		for (int i = 0; i < segments.length - 1; i++)
		{
			Object child = current.getValue(segments[i]);
			if (child == null)
			{
				JsonObject created = new JsonObject();
				current.put(segments[i], created);
				current = created;
			}
			else if (child instanceof JsonObject object)
			{
				current = object;
			}
			else
			{
				throw new IllegalArgumentException("'" + segments[i] + "' of " + dottedKey + " is not an object");
			}
		}
		current.put(segments[segments.length - 1], value);
	}

	Object get(String dottedKey)
	{
		if (dottedKey == null || dottedKey.isBlank())
		{
			return null;
		}
		Object current = root;
		for (String segment : dottedKey.split("\\."))
		{
			if (!(current instanceof JsonObject object))
			{
				return null;
			}
			current = object.getValue(segment);
		}
		return current;
	}
}
