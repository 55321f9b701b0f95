package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: gives the text as written, formatted with
 * the args when there are any.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
