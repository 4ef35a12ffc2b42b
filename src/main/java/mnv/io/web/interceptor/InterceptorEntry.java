/*
 * Holds one interceptor with its ordering index, bean name and path patterns. The registry sorts
 * entries by index and then by name, and asks each entry whether a route path matches.
 */
package mnv.io.web.interceptor;

final class InterceptorEntry {

  private final WebInterceptor interceptor;
  private final int index;
  private final String[] pathPatterns;
  private final String beanName;

  InterceptorEntry(
    WebInterceptor interceptor,
    int index,
    String[] pathPatterns,
    String beanName
  ){
    this.interceptor = interceptor;
    this.index = index;
    this.pathPatterns = pathPatterns;
    this.beanName = beanName;
  }

  WebInterceptor interceptor(){
    return interceptor;
  }

  int index(){
    return index;
  }

  String beanName(){
    return beanName;
  }

  String[] pathPatterns(){
    return pathPatterns;
  }

  /**
   * An empty pattern array matches every route.
   */
  boolean matchesRoute(String routePath){
    return InterceptorPathMatcher.matchesAny(routePath, pathPatterns);
  }
}
