package eu.ixnolix.atv.common;

/**
 * Every catch in this package calls here, so failures show only as the callers' default return
 * values.
 */
public class Logger {

    // Logging is disabled; errors are silently ignored.
    public static void logError(Throwable e) {
    }

    // Logging is disabled; messages are discarded.
    public static void log(String s) {
    }
}
