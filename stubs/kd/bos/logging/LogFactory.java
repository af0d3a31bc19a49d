/*
 * Stand-in for the platform's LogFactory: logs through java.util.logging under the class's name.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (format, args) -> logger.info(() -> format(format, args));
    }

    private static String format(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(format, from, at).append(arg);
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }
}
