/*
 * Turns one controller object into a flat, immutable list of route mappings by combining its
 * class-level mapping attributes with those of each handler method. Objects whose class lacks
 * RestController yield no mappings. For each collected method that has a method-level mapping,
 * expand forms every pairing of HTTP method and joined path. It merges params, headers, consumes
 * and produces by concatenation and attaches the marker annotations found on the class and on the
 * method.
 */
package mnv.io.web.resolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mnv.io.util.PathUtils;
import mnv.io.web.annotation.RequestMethod;
import mnv.io.web.annotation.RestController;
import mnv.io.web.router.RouteMethodCollector;

/**
 * Scans {@link RestController} instances for Spring-style mapping annotations and builds
 * {@link HandlerMappingMetadata} for the router registry.
 */
public final class ControllerMetadataResolver {

	/** Resolve all handler mappings for a single controller instance. */
	public List<HandlerMappingMetadata> resolve(Object controller) {
		Class<?> type = controller.getClass();
		if (!type.isAnnotationPresent(RestController.class)) {
			return List.of();
		}
		MappingAttributes classLevel = RequestMappingParser.fromClass(type);
		List<HandlerMappingMetadata> result = new ArrayList<>();

		// RouteMethodCollector picks the candidate methods, but fromMethod can still return null,
		// and such methods are skipped.
		for (Method method : RouteMethodCollector.collect(type, RequestMappingParser::hasMethodMapping)) {
			MappingAttributes methodLevel = RequestMappingParser.fromMethod(method);
			if (methodLevel == null) {
				continue;
			}
			result.addAll(expand(classLevel, methodLevel, type, method));
		}
		return List.copyOf(result);
	}

	private static List<HandlerMappingMetadata> expand(
			MappingAttributes classLevel,
			MappingAttributes methodLevel,
			Class<?> controllerType,
			Method handlerMethod) {

		// All entries for one handler share the same condition arrays, name and markers; only the
		// HTTP method and path vary. For example, methods {GET, HEAD} with paths {/a, /b} give
		// four entries.
		RequestMethod[] httpMethods = resolveMethods(classLevel, methodLevel);
		String[] paths = resolvePaths(classLevel, methodLevel);
		String[] params = mergeConditions(classLevel.params(), methodLevel.params());
		String[] headers = mergeConditions(classLevel.headers(), methodLevel.headers());
		String[] consumes = mergeConditions(classLevel.consumes(), methodLevel.consumes());
		String[] produces = mergeConditions(classLevel.produces(), methodLevel.produces());
		// A blank method-level name falls back to the class-level name.
		String name = methodLevel.name().isBlank() ? classLevel.name() : methodLevel.name();
		List<HandlerMarkerInfo> markers = HandlerMarkerCollector.collect(controllerType, handlerMethod);

		List<HandlerMappingMetadata> result = new ArrayList<>();
		for (RequestMethod httpMethod : httpMethods) {
			for (String path : paths) {
				result.add(new HandlerMappingMetadata(
						controllerType,
						handlerMethod,
						httpMethod.name(),
						path,
						params,
						headers,
						consumes,
						produces,
						name,
						markers));
			}
		}
		return result;
	}

	/**
	 * Method-level verbs replace class-level ones rather than adding to them. When neither level
	 * sets any, the mapping defaults to GET.
	 */
	private static RequestMethod[] resolveMethods(MappingAttributes classLevel, MappingAttributes methodLevel) {
		if (methodLevel.methods().length > 0) {
			return methodLevel.methods();
		}
		if (classLevel.methods().length > 0) {
			return classLevel.methods();
		}
		return new RequestMethod[] { RequestMethod.GET };
	}

	/**
	 * Every class path is joined with every method path. For example, class {/api} with method
	 * {/x, /y} gives /api joined with /x and with /y. Since nonEmptyPaths never returns an empty
	 * array, at least one path always results.
	 */
	private static String[] resolvePaths(MappingAttributes classLevel, MappingAttributes methodLevel) {
		String[] classPaths = nonEmptyPaths(classLevel.paths());
		String[] methodPaths = nonEmptyPaths(methodLevel.paths());

		List<String> combined = new ArrayList<>();
		for (String base : classPaths) {
			for (String sub : methodPaths) {
				combined.add(PathUtils.join(base, sub));
			}
		}
		return combined.toArray(String[]::new);
	}

	/**
	 * Null, empty or all-blank input becomes a single empty string so the pairing in resolvePaths
	 * is never empty. Blank entries are dropped and the remaining ones are normalized.
	 */
	private static String[] nonEmptyPaths(String[] paths) {
		if (paths == null || paths.length == 0) {
			return new String[] { "" };
		}
		List<String> out = new ArrayList<>();
		for (String path : paths) {
			if (path != null && !path.isBlank()) {
				out.add(PathUtils.normalize(path));
			}
		}
		return out.isEmpty() ? new String[] { "" } : out.toArray(String[]::new);
	}

	/**
	 * Class conditions come first, then method conditions. When one side is empty, the other array
	 * is returned itself rather than copied.
	 */
	private static String[] mergeConditions(String[] classLevel, String[] methodLevel) {
		if (classLevel.length == 0) {
			return methodLevel;
		}
		if (methodLevel.length == 0) {
			return classLevel;
		}
		String[] merged = new String[classLevel.length + methodLevel.length];
		System.arraycopy(classLevel, 0, merged, 0, classLevel.length);
		System.arraycopy(methodLevel, 0, merged, classLevel.length, methodLevel.length);
		return merged;
	}
}
