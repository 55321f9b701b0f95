package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform's per-thread cache, which the host clears when a request ends.
 */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return values.get().get(key);
    }

    /**
     * Suppliers may read this cache themselves, so the value is put after the supplier returns.
     */
    public static Object get(String key, Supplier<?> supplier) {
        Object value = get(key);
        if (value == null) {
            value = supplier.get();
            put(key, value);
        }
        return value;
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    public static void clear() {
        values.get().clear();
    }
}
