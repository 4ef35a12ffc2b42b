/*
 * Unchecked exception that carries only a message, with no status or cause.
 */
package mnv.io.exception;

public class NoSuchBeanException extends RuntimeException {
    public NoSuchBeanException(final String message) {
        super(message);
    }
}
