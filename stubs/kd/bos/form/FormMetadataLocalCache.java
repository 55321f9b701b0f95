package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.RuntimeMetaType;

/**
 * Stand-in for the host platform's local form metadata cache: an in-process map.
 */
public class FormMetadataLocalCache {
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    public static String getFormConfig(String formId) {
        return cache.get("config." + formId);
    }

    public static void putFormConfig(String formId, String config) {
        cache.put("config." + formId, config);
    }

    public static String getRuntimeMetaTypeMeta(String formId, RuntimeMetaType type, String key) {
        return cache.get(formId + "." + type + "." + key);
    }

    public static void cacheRuntimeMetaTypeMeta(String formId, RuntimeMetaType type, String key, String meta) {
        cache.put(formId + "." + type + "." + key, meta);
    }
}
