/*
 * Holds one registered interceptor with the index, path patterns and bean name that the registry
 * sorts and filters on.
 */
package mnv.io.websocket.interceptor;

final class WsInterceptorEntry {

    private final WsChannelInterceptor interceptor;
    private final int index;
    /**
     * An empty array marks the interceptor as global.
     */
    private final String[] pathPatterns;
    private final String beanName;

    WsInterceptorEntry(WsChannelInterceptor interceptor, int index, String[] pathPatterns, String beanName) {
        this.interceptor = interceptor;
        this.index = index;
        this.pathPatterns = pathPatterns;
        this.beanName = beanName;
    }

    WsChannelInterceptor interceptor() {
        return interceptor;
    }

    int index() {
        return index;
    }

    String beanName() {
        return beanName;
    }

    String[] pathPatterns() {
        return pathPatterns;
    }
}
