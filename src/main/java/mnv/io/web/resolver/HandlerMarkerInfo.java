package mnv.io.web.resolver;

import java.util.Map;

/**
 * A {@link HandlerMarker}-style annotation present on a controller or handler method.
 *
 * <p>
 * Collected by {@link HandlerMarkerCollector} during mapping resolution and attached to
 * {@link HandlerMappingMetadata}.
 *
 * <p>
 * Example: {@code @Auditable} on a method produces
 * {@code new HandlerMarkerInfo("com.example.Auditable", Map.of("action", "create"))}.
 *
 * @param type       fully qualified name of the meta-annotated annotation type
 * @param attributes annotation values other than their declared defaults
 */
public record HandlerMarkerInfo(String type, Map<String, Object> attributes) {
}
