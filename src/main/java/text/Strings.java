/*
 * String helpers shared by the activity, the messaging service and the push callbacks.
 */
package text;

public final class Strings {

    // Keeps at most max characters.
    public static String truncate(int max, String value) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    // Null, empty and whitespace-only values are blank.
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
