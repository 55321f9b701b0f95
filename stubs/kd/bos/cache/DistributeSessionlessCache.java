package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's distributed cache, kept in memory: entries grouped by type,
 * and plain keys that may be timed. A timed entry reads as absent once its seconds have passed;
 * a null value is not stored.
 */
public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public String get(String type, String key) {
        Map<String, String> entries = types.get(type);
        return entries == null ? null : entries.get(key);
    }

    public void put(String type, String key, String value) {
        if (value != null) {
            types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public void remove(String type, String key) {
        Map<String, String> entries = types.get(type);
        if (entries != null) {
            entries.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }

    public String get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        if (value != null) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public void remove(String... names) {
        for (String name : names) {
            types.remove(name);
            values.remove(name);
            expiries.remove(name);
        }
    }
}
