package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log factory: one java.util.logging logger per class.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
