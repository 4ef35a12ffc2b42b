/*
 * Checks an active profile name for letters, digits, dashes and underscores only; null or blank
 * means no profile and passes.
 */
package mnv.io.config;

import java.util.regex.Pattern;

/**
 * Active profile name validation.
 */
final class ConfigProfiles
{
	private static final Pattern PROFILE_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

	private ConfigProfiles()
	{
	}

	static void validate(String profile)
	{
		if (profile == null || profile.isBlank())
		{
			return;
		}
		if (!PROFILE_PATTERN.matcher(profile).matches())
		{
			// Example: dev-1 passes, ../prod throws.
			throw new IllegalArgumentException("Invalid profile name: '" + profile
					+ "'. Profile names must contain only alphanumeric characters, dashes, and underscores.");
		}
	}
}
