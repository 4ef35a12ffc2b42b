package mnv.io.exception;

/**
 * 400 Bad Request — use within route handlers when the client input is missing or malformed.
 *
 * <pre>{@code
 * throw new BadRequestException("Invalid page number");
 * }</pre>
 */
public final class BadRequestException extends MnVXException {

    public BadRequestException(final String message) {
        super(400, message);
    }

    public BadRequestException(final String message, final Throwable cause) {
        super(400, message, cause);
    }
}
