package kd.bos.session;

/**
 * Stand-in for the host platform's tenant settings: the JVM system property of that name.
 */
public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
