package mnv.io.web.resolver;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Resolved Spring-style mapping for one handler: {@code HTTP method + path pattern}.
 * <p>
 * Produced by {@link ControllerMetadataResolver} from
 * {@link mnv.io.web.annotation.GetMapping}, {@link mnv.io.web.annotation.PostMapping}, etc.
 */
public record HandlerMappingMetadata(
		Class<?> controllerType,
		Method handlerMethod,
		String httpMethod,
		String path,
		String[] params,
		String[] headers,
		String[] consumes,
		String[] produces,
		String name,
		/** Handler-level markers ({@link mnv.io.annotation.HandlerMarker} meta-annotations). */
		List<HandlerMarkerInfo> markers) {
}
