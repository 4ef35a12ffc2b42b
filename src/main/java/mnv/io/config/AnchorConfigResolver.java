/*
 * Finds a config file for an anchor class, trying in turn the class's own package, then the jar or
 * directory tree it was loaded from, then the classpath root; the first hit wins and null means
 * none.
 */
package mnv.io.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves YAML resources co-located with a config anchor class.
 */
final class AnchorConfigResolver
{
	private AnchorConfigResolver()
	{
	}

	static URL resolve(Class<?> anchor, String filename)
	{
		URL packageLocal = anchor.getResource(filename);
		if (packageLocal != null)
		{
			return packageLocal;
		}
		URL moduleLocal = fromAnchorModule(anchor, filename);
		if (moduleLocal != null)
		{
			return moduleLocal;
		}
		return anchor.getResource("/" + filename);
	}

	private static URL fromAnchorModule(Class<?> anchor, String filename)
	{
		// Example: a.b.App becomes "/a/b/App.class", which locates the code source holding the
		// anchor.
		String classResource = "/" + anchor.getName().replace('.', '/') + ".class";
		// The class file's own URL shows where the anchor was loaded from, as a jar: or file: URL.
		URL classUrl = anchor.getResource(classResource);
		if (classUrl == null)
		{
			return null;
		}
		if ("jar".equals(classUrl.getProtocol()))
		{
			return fromJar(classUrl, filename);
		}
		if ("file".equals(classUrl.getProtocol()))
		{
			return fromFileSystem(classUrl, filename);
		}
		return null;
	}

	private static URL fromJar(URL classUrl, String filename)
	{
		String path = classUrl.getPath();
		// A path like file:/x/app.jar!/a/b/App.class splits at '!', giving
		// jar:file:/x/app.jar!/application.yml.
		int sep = path.indexOf('!');
		if (sep <= 0)
		{
			return null;
		}
		try
		{
			return new URL("jar:" + path.substring(0, sep) + "!/" + filename);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	private static URL fromFileSystem(URL classUrl, String filename)
	{
		try
		{
			Path classFile = Paths.get(classUrl.toURI());
			Path dir = classFile.getParent();
			// Walks up from the class file's folder to the filesystem root, and the nearest
			// matching file wins.
			while (dir != null)
			{
				Path candidate = dir.resolve(filename);
				if (Files.isRegularFile(candidate))
				{
					return candidate.toUri().toURL();
				}
				dir = dir.getParent();
			}
		}
		catch (Exception ignored)
		{
			// fall through
		}
		return null;
	}
}
