/*
 * Gives the app static logging calls that all go through one shared TaggedLogger tagged FA at
 * debug level. Trace messages are therefore filtered out, while the other four levels are
 * forwarded.
 */
package com.selvalix.tools.log;

/**
 * Static logging facade backed by a shared tagged logger.
 */
public class FaLog {

    private static TaggedLogger log = new TaggedLogger(TaggedLogger.LOG_DEBUG, "FA");

    public static void info(String message, Object...params) {
        log.info(message, params);
    }

    public static void debug(String message, Object... params) {
        log.debug(message, params);
    }

    public static void warn(String message, Object...params) {
        log.warn(message, params);
    }

    public static void error(String message, Object...params) {
        log.error(message, params);
    }

    public static void trace(String message, Object...params) {
        log.trace(message, params);
    }

}
