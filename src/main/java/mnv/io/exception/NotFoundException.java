package mnv.io.exception;

/**
 * 404 Not Found — use within route handlers when a requested resource does not exist.
 *
 * <pre>{@code
 * throw new NotFoundException("User not found");
 * }</pre>
 */
public final class NotFoundException extends MnVXException {

    /**
     * Always yields status 404 in the default failure response.
     */
    public NotFoundException(final String message) {
        super(404, message);
    }
}
