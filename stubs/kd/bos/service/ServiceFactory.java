package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's service lookup: what java.util.ServiceLoader finds for the
 * interface, one instance per interface, or null when nothing is registered.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            service = ServiceLoader.load(type).findFirst().orElse(null);
            if (service != null) {
                services.putIfAbsent(type, service);
                service = services.get(type);
            }
        }
        return type.cast(service);
    }
}
