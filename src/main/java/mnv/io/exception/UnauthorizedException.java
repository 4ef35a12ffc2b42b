package mnv.io.exception;

/**
 * 401 Unauthorized — use within route handlers when credentials are missing or invalid.
 *
 * <pre>{@code
 * throw new UnauthorizedException("Invalid credentials");
 * }</pre>
 */
public final class UnauthorizedException extends MnVXException {

    /**
     * Always yields status 401 in the default failure response.
     */
    public UnauthorizedException(final String message) {
        super(401, message);
    }
}
