/*
 * Stand-in for the platform's Log.
 */
package kd.bos.logging;

public interface Log {

    /**
     * Each {} in the format is replaced by the next argument.
     */
    void info(String format, Object... args);
}
