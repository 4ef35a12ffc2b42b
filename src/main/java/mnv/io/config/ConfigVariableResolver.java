package mnv.io.config;

/**
 * Resolves value placeholders in YAML source text.
 */
final class ConfigVariableResolver
{
	private ConfigVariableResolver()
	{
	}

	/**
	 * Placeholders resolve against values merged so far, so a file can reference keys from files
	 * loaded before it.
	 */
	static String resolveInContent(String content, ConfigStore store)
	{
		return ValuePlaceholderResolver.resolveInContent(content, store);
	}
}
