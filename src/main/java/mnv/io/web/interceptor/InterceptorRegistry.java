/*
 * Gathers interceptor beans from the application context into entries sorted by index and then by
 * bean name. It hands out two ordered, unmodifiable lists: the global interceptors, which have no
 * patterns, and the pattern-mapped interceptors that match a given route. collect must run before
 * either query, and calling it again replaces the earlier entries.
 */
package mnv.io.web.interceptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import mnv.io.context.ApplicationContext;
import mnv.io.exception.BeanCreationException;

/**
 * Collects {@link WebInterceptor} beans annotated with {@link Interceptor}.
 */
@Slf4j
public final class InterceptorRegistry {

  private final List<InterceptorEntry> entries = new ArrayList<>();

  public void collect(ApplicationContext context){
    // Clearing first means a repeated collect rebuilds the list instead of duplicating entries.
    entries.clear();

    for(Map.Entry<String, Object> entry : context.getBeans().entrySet()){
      Object bean = entry.getValue();
      Class<?> type = bean.getClass();

      if(!type.isAnnotationPresent(Interceptor.class)){
        continue;
      }

      // A class annotated with @Interceptor that does not implement the interface stops bean
      // creation rather than being skipped.
      if(!(bean instanceof WebInterceptor interceptor)){
        throw new BeanCreationException(
          type.getName() + " is annotated with @Interceptor but does not implement WebInterceptor"
        );
      }

      Interceptor ann = type.getAnnotation(Interceptor.class);
      InterceptorMapping mapping = type.getAnnotation(InterceptorMapping.class);
      // A missing mapping, or one with an empty value, yields no patterns, and that marks the
      // interceptor as global.
      String[] patterns = mapping != null ? mapping.value() : new String[0];

      entries.add(new InterceptorEntry(
        interceptor,
        ann.index(),
        patterns,
        entry.getKey()
      ));
    }

    // The bean-name tiebreak keeps the order deterministic whatever order the context's map
    // iterates in.
    entries.sort(
      Comparator.comparingInt(InterceptorEntry::index)
        .thenComparing(InterceptorEntry::beanName)
    );

    for(InterceptorEntry entry : entries){
      log.info(
        "Registered interceptor index={} bean={} paths={}",
        entry.index(),
        entry.beanName(),
        entry.pathPatterns().length == 0 ? "[global]" : List.of(entry.pathPatterns())
      );
    }
  }

  public List<WebInterceptor> globalInterceptors(){
    List<WebInterceptor> globals = new ArrayList<>();
    for(InterceptorEntry entry : entries){
      if(entry.pathPatterns().length == 0){
        globals.add(entry.interceptor());
      }
    }
    return List.copyOf(globals);
  }

  public List<WebInterceptor> forRoute(String routePath){
    List<WebInterceptor> matched = new ArrayList<>();
    for(InterceptorEntry entry : entries){
      // Global entries are skipped here because an empty pattern array matches every route, and
      // they already run through the router-wide handler.
      if(entry.pathPatterns().length == 0){
        continue;
      }
      if(entry.matchesRoute(routePath)){
        matched.add(entry.interceptor());
      }
    }
    return List.copyOf(matched);
  }
}
