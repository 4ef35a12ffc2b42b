package mnv.io.config;

import mnv.io.exception.BeanCreationException;
import mnv.io.util.PathUtils;

/**
 * Resolves {@code server.context-path} (and {@code server.servlet.context-path}).
 *
 * <p>Both keys are accepted, preferring {@code server.context-path} when set.
 *
 * <p>Example: {@code context-path: /api/v1} → {@code GET /api/v1/users}
 */
public final class ContextPathResolver
{

	/**
	 * Volatile for cross-thread visibility. Racing threads may both run load(), which gives the
	 * same result.
	 */
	private static volatile String cached;

	private ContextPathResolver()
	{
	}

	/**
	 * Normalized context path (empty = root, e.g. {@code /api/v1}).
	 */
	public static String resolve()
	{
		String value = cached;
		if (value == null)
		{
			value = load();
			cached = value;
		}
		return value;
	}

	/**
	 * Clears the cached path, so the next resolve reads the configuration again.
	 */
	static void reset()
	{
		cached = null;
	}

	private static String load()
	{
		String path = firstConfigured();
		String normalized = normalize(path);
		validate(normalized);
		return normalized;
	}

	/**
	 * A blank server.context-path falls back to the servlet-style key.
	 */
	private static String firstConfigured()
	{
		String primary = ConfigLoader.getString("server.context-path", "");
		if (primary != null && !primary.isBlank())
		{
			return primary;
		}
		return ConfigLoader.getString("server.servlet.context-path", "");
	}

	/**
	 * Normalize user-supplied context path: no trailing slash, empty for root.
	 */
	public static String normalize(String path)
	{
		// Example: " /api/v1/ " becomes "/api/v1"; null, blank or "/" becomes "", meaning root.
		if (path == null || path.isBlank() || "/".equals(path.trim()))
		{
			return "";
		}
		String normalized = PathUtils.normalize(path.trim());
		if (normalized.length() > 1 && normalized.endsWith("/"))
		{
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * An empty path means root and is always valid.
	 */
	private static void validate(String path)
	{
		if (path.isEmpty())
		{
			return;
		}
		if (!path.startsWith("/"))
		{
			throw new BeanCreationException(
					"server.context-path must start with '/': " + path);
		}
		if (path.contains("//"))
		{
			throw new BeanCreationException(
					"server.context-path must not contain '//': " + path);
		}
	}

	/**
	 * Strip context path from an incoming request path.
	 *
	 * @param requestPath absolute HTTP path including context
	 * @return application router path (starting with {@code /}), or unchanged when no context
	 */
	public static String stripFromRequest(String requestPath)
	{
		// With context "/api/v1": "/api/v1" becomes "/", "/api/v1/users" becomes "/users", and
		// "/api/v1x" or "/other" come back unchanged.
		String path = PathUtils.normalize(requestPath);
		String context = resolve();
		if (context.isEmpty() || !path.startsWith(context))
		{
			return path;
		}
		String relative = path.substring(context.length());
		if (relative.isEmpty())
		{
			return "/";
		}
		// Only strip on a segment boundary ("/api" must not match "/apix")
		if (!relative.startsWith("/"))
		{
			return path;
		}
		return PathUtils.normalize(relative);
	}

	/**
	 * Prefix a relative path with the context path.
	 *
	 * @param relativePath path under the controller root, starting with {@code /}
	 * @return absolute path for Vert.x router registration
	 */
	public static String toAbsolutePath(String relativePath)
	{
		// With context "/api": "/" gives "/api" with no trailing slash, and "/users" is joined
		// under "/api". Without a context, an empty path gives "/".
		String relative = PathUtils.normalize(relativePath);
		String context = resolve();
		if (context.isEmpty())
		{
			return relative.isEmpty() ? "/" : relative;
		}
		if (relative.isEmpty() || "/".equals(relative))
		{
			return context;
		}
		return PathUtils.join(context, relative);
	}

}
