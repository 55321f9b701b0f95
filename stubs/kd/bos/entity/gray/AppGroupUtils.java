package kd.bos.entity.gray;

/**
 * Stand-in for the host platform's gray group helper: the current app group is the system
 * property appgroup, "defaultGroup" when unset.
 */
public class AppGroupUtils {
    public static String getCurrentAppGroup() {
        return System.getProperty("appgroup", "defaultGroup");
    }

    public static boolean isGrayGroup() {
        return !"defaultGroup".equals(getCurrentAppGroup());
    }

    public static String getAppGroupTableName(String appGroup, String tableName) {
        return "defaultGroup".equals(appGroup) ? tableName : tableName + "_" + appGroup;
    }
}
