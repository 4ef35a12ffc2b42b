package mnv.io.exception;

/**
 * Wiring or start-up failure: missing, ambiguous or circular beans and invalid declarations.
 * It is an IllegalStateException, so callers that guard invocation with that type also catch it.
 */
public class BeanCreationException extends IllegalStateException {

    public BeanCreationException(final String message) {
        super(message);
    }

    public BeanCreationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
