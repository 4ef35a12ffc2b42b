/*
 * Enumerates seven HTTP request methods, from GET through OPTIONS.
 */
package mnv.io.web.annotation;

/**
 * HTTP request methods.
 */
public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS
}
