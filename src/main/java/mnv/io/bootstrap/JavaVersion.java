/*
 * Rejects runtimes whose feature release is below 21 by throwing an IllegalStateException.
 */
package mnv.io.bootstrap;

/**
 * Ensures the framework runs on Java 21 or newer.
 */
public final class JavaVersion {

    private static final int MIN_FEATURE = 21;

    private JavaVersion() {
    }

    public static void requireSupported() {
        // feature() is the major release number, e.g. 17 on a Java 17 runtime, which fails since
        // 17 < 21.
        int feature = Runtime.version().feature();
        if (feature < MIN_FEATURE) {
            throw new IllegalStateException(
                    "MnVX requires Java " + MIN_FEATURE + " or newer (current: " + feature + ")"
            );
        }
    }
}
