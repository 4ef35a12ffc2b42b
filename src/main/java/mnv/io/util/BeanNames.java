package mnv.io.util;

/**
 * Bean naming rules: an explicit name wins, otherwise the simple class name with a lower-case
 * first letter, so UserService becomes "userService".
 */
public final class BeanNames {

    private BeanNames() {
    }

    public static String resolve(String explicit, Class<?> type) {
        if (explicit != null && !explicit.isBlank()) {
            return explicit.trim();
        }
        return defaultName(type);
    }

    public static String defaultName(Class<?> type) {
        String simple = type.getSimpleName();
        return Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
    }
}
