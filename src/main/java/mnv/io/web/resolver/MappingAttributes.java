package mnv.io.web.resolver;

import mnv.io.web.annotation.RequestMethod;

/**
 * Mapping values read from one class- or method-level mapping annotation, before the two levels
 * are combined.
 */
record MappingAttributes(
		RequestMethod[] methods,
		String[] paths,
		String[] params,
		String[] headers,
		String[] consumes,
		String[] produces,
		String name) {

	static MappingAttributes empty() {
		return new MappingAttributes(new RequestMethod[0], new String[0], new String[0], new String[0],
				new String[0], new String[0], "");
	}
}
