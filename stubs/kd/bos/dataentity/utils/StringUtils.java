package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helpers. An object is blank when it is null or its
 * text is blank.
 */
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
