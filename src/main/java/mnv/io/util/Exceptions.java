package mnv.io.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Shared helpers for extracting human-readable messages from nested failures.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Walks {@link InvocationTargetException} wrappers to the root cause.
     */
    public static Throwable unwrap(Throwable error) {
        Throwable current = error;
        // Stops at a wrapper that has no cause and returns that wrapper rather than null.
        while (current instanceof InvocationTargetException ite && ite.getCause() != null) {
            current = ite.getCause();
        }
        return current;
    }

    /**
     * Returns a non-null summary: the root cause's message, or its class name when the message is blank.
     */
    public static String summary(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        Throwable root = unwrap(error);
        String message = root.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        // A null or blank message falls back to the simple class name, for example
        // "NullPointerException".
        return root.getClass().getSimpleName();
    }
}
