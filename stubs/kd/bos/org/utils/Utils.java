package kd.bos.org.utils;

import java.util.List;

/**
 * Stand-in for the host platform's list helpers.
 */
public class Utils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(List<?> list) {
        return !isListEmpty(list);
    }
}
