package mnv.io.web.resolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mnv.io.annotation.HandlerMarker;

/**
 * Scans {@link HandlerMarker}-meta-annotated annotations on controller types and handler methods.
 *
 * <p>
 * <b>Deduplication:</b> the same annotation type is kept once, preferring the
 * first occurrence in scan order (controller type, then handler method).
 */
public final class HandlerMarkerCollector {

	private HandlerMarkerCollector() {
	}

	/**
	 * Class-level markers of a controller type only.
	 */
	public static List<HandlerMarkerInfo> collectFromClass(Class<?> controllerType) {
		Set<String> seen = new LinkedHashSet<>();
		List<HandlerMarkerInfo> markers = new ArrayList<>();
		collectFrom(controllerType, seen, markers);
		return List.copyOf(markers);
	}

	static List<HandlerMarkerInfo> collect(Class<?> controllerType, Method handlerMethod) {
		Set<String> seen = new LinkedHashSet<>();
		List<HandlerMarkerInfo> markers = new ArrayList<>();
		collectFrom(controllerType, seen, markers);
		// The class is scanned before the method, so when both carry the same marker type the
		// class-level one and its attributes win.
		collectFrom(handlerMethod, seen, markers);
		return List.copyOf(markers);
	}

	private static void collectFrom(AnnotatedElement element, Set<String> seen, List<HandlerMarkerInfo> markers) {
		// getAnnotations also returns @Inherited annotations from superclasses; one only counts if
		// its own type carries @HandlerMarker.
		for (Annotation annotation : element.getAnnotations()) {
			Class<? extends Annotation> type = annotation.annotationType();
			if (!type.isAnnotationPresent(HandlerMarker.class)) {
				continue;
			}
			String key = type.getName();
			// Deduplication is by fully qualified annotation type name.
			if (!seen.add(key)) {
				continue;
			}
			markers.add(new HandlerMarkerInfo(key, readAttributes(annotation)));
		}
	}

	/**
	 * Non-default annotation attributes for {@link HandlerMarkerInfo#attributes()}.
	 */
	private static Map<String, Object> readAttributes(Annotation annotation) {
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (Method method : annotation.annotationType().getDeclaredMethods()) {
			// Attribute accessors take no parameters; anything else declared is not an attribute.
			if (method.getParameterCount() != 0) {
				continue;
			}
			try {
				Object value = method.invoke(annotation);
				// Attributes left at their default are omitted, so a marker used with defaults
				// only yields an empty map.
				if (!isDefaultValue(method, value)) {
					attributes.put(method.getName(), value);
				}
			} catch (ReflectiveOperationException ignored) {
				// Skip unavailable attributes.
			}
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
		// insertion order above is not kept.
		return Map.copyOf(attributes);
	}

	/** {@code true} when {@code value} matches the annotation attribute default (omit from map). */
	private static boolean isDefaultValue(Method method, Object value) {
		Object defaultValue = method.getDefaultValue();
		if (defaultValue == null) {
			return value == null;
		}
		return Objects.deepEquals(defaultValue, value);
	}
}
