package mnv.io.exception;

import lombok.Getter;

/**
 * Base runtime exception that carries an HTTP status code.
 */
@Getter
public class MnVXException extends RuntimeException {

    /**
     * Used as the HTTP status when no advice handles the exception.
     */
    private final int status;

    public MnVXException(final int status, final String message) {
        super(message);
        this.status = status;
    }

    public MnVXException(final int status, final String message, final Throwable cause) {
        super(message, cause);
        this.status = status;
    }
}
