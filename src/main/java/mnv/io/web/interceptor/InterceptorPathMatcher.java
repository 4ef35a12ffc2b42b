package mnv.io.web.interceptor;

import mnv.io.util.PathUtils;

/**
 * Supports Spring-style path patterns for interceptors.
 */
public final class InterceptorPathMatcher {

  private InterceptorPathMatcher(){}

  public static boolean matchesAny(String routePath, String[] patterns){
    // No patterns means match every route.
    if(patterns == null || patterns.length == 0){
      return true;
    }

    String normalizedRoute = PathUtils.normalize(routePath);

    for(String pattern : patterns){
      if(pattern != null && !pattern.isBlank() && matches(normalizedRoute, pattern)){
        return true;
      }
    }
    return false;
  }

  private static boolean matches(String routePath, String pattern){
    String normalized = PathUtils.normalize(pattern.trim());

    if(normalized.endsWith("/**")){
      String prefix = normalized.substring(0, normalized.length() - 3);
      return routePath.equals(prefix) || routePath.startsWith(prefix + "/");
    }

    if(normalized.endsWith("/*")){
      String prefix = normalized.substring(0, normalized.length() - 2);
      if(!routePath.startsWith(prefix)){
        return false;
      }
      String rest = routePath.substring(prefix.length());
      // Exactly one segment after the prefix: "/segment"
      return rest.isEmpty() || (rest.startsWith("/") && rest.indexOf('/', 1) < 0);
    }

    // A wildcard anywhere but at the end never matches.
    if(normalized.contains("*")){
      return false;
    }

    return routePath.equals(normalized);
  }
}
