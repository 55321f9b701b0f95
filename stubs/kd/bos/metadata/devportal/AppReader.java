package kd.bos.metadata.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's app reader: keeps app id and number pairs in memory.
 */
public class AppReader {
    private static final Map<String, String> appNumbers = new ConcurrentHashMap<>();

    public static void updateAppNumberAndIdCache(String id, String number) {
        appNumbers.put(id, number);
    }
}
