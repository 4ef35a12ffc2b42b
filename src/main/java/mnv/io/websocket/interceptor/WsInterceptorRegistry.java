/*
 * Builds the ordered set of WebSocket interceptors from application beans. collect must run before
 * the lookup methods, which otherwise return empty lists. It keeps beans annotated with
 * @WsInterceptor, takes their paths from @WsInterceptorMapping and sorts them by index, then bean
 * name. Lookups split entries into global ones (no patterns) and route-specific ones matched
 * against a route path. Each lookup returns an immutable list that WsInterceptorChain can run.
 */
package mnv.io.websocket.interceptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;
import mnv.io.web.interceptor.InterceptorPathMatcher;

@Slf4j
public final class WsInterceptorRegistry {

    private final List<WsInterceptorEntry> entries = new ArrayList<>();

    public void collect(ApplicationContext context) {
        // Clearing first lets collect be called again without duplicating entries.
        entries.clear();
        for (Map.Entry<String, Object> entry : context.getBeans().entrySet()) {
            Object bean = entry.getValue();
            Class<?> type = bean.getClass();
            if (!type.isAnnotationPresent(WsInterceptor.class)) {
                continue;
            }
            if (!(bean instanceof WsChannelInterceptor interceptor)) {
                // A non-interceptor bean with the annotation aborts collection, leaving the
                // entries gathered so far.
                throw new BeanCreationException(type.getName()
                        + " is annotated with @WsInterceptor but does not implement "
                        + WsChannelInterceptor.class.getSimpleName());
            }
            WsInterceptor ann = type.getAnnotation(WsInterceptor.class);
            WsInterceptorMapping mapping = type.getAnnotation(WsInterceptorMapping.class);
            // No mapping annotation, or an empty one, registers the interceptor as global.
            String[] patterns = mapping != null ? mapping.value() : new String[0];
            entries.add(new WsInterceptorEntry(interceptor, ann.index(), patterns, entry.getKey()));
        }
        // Bean name breaks index ties deterministically. Beans z(-1), b(0) and a(0) sort as z, a,
        // b.
        entries.sort(Comparator.comparingInt(WsInterceptorEntry::index)
                .thenComparing(WsInterceptorEntry::beanName));
        for (WsInterceptorEntry entry : entries) {
            log.info("Registered WS interceptor index={} bean={} paths={}",
                    entry.index(), entry.beanName(),
                    entry.pathPatterns().length == 0 ? "[global]" : List.of(entry.pathPatterns()));
        }
    }

    public List<WsChannelInterceptor> globalInterceptors() {
        List<WsChannelInterceptor> globals = new ArrayList<>();
        for (WsInterceptorEntry entry : entries) {
            if (entry.pathPatterns().length == 0) {
                globals.add(entry.interceptor());
            }
        }
        return List.copyOf(globals);
    }

    public List<WsChannelInterceptor> forRoute(String routePath) {
        List<WsChannelInterceptor> matched = new ArrayList<>();
        for (WsInterceptorEntry entry : entries) {
            // Global entries are excluded here so forRouteCombined does not add them twice.
            if (entry.pathPatterns().length == 0) {
                continue;
            }
            if (!InterceptorPathMatcher.matchesAny(routePath, entry.pathPatterns())) {
                continue;
            }
            matched.add(entry.interceptor());
        }
        return List.copyOf(matched);
    }

    public List<WsChannelInterceptor> forRouteCombined(String routePath) {
        // Globals always come first, so a global with index 5 runs before a route interceptor with
        // index 0.
        List<WsChannelInterceptor> combined = new ArrayList<>(globalInterceptors());
        combined.addAll(forRoute(routePath));
        return List.copyOf(combined);
    }
}
