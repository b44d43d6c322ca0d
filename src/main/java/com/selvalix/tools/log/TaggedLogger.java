/*
 * Filters log calls by severity: each method compares its fixed level constant with the configured
 * minimum and forwards passing messages to printLine. Because printLine has an empty body, no call
 * produces output, whatever level is set.
 */
package com.selvalix.tools.log;

import java.text.SimpleDateFormat;

/**
 * Logger with a tag and a minimum level; output is currently discarded.
 */
public class TaggedLogger {

    public static final int LOG_TRACE = 0;
    public static final int LOG_DEBUG = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_ERROR = 4;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");

    /**
     * The only constructor always overwrites these defaults with its arguments.
     */
    private int level = LOG_INFO;
    private String tag = "null";

    public TaggedLogger(int level, String tag)  {
        this.level = level;
        this.tag = tag;
    }

    // output is disabled
    private void printLine(String level, String message, Object... params) {

    }

    public void trace(String message, Object... params) {
        // A message passes when its level constant is at least the configured level. With level
        // LOG_INFO (2), debug (1) and trace (0) are dropped, while warn (3) and error (4) pass.
        if (LOG_TRACE >= this.level) {
            this.printLine("TRACE", message, params);
        }
    }

    public void debug(String message, Object...params) {
        if (LOG_DEBUG >= this.level) {
            this.printLine("DEBUG", message, params);
        }
    }

    public void info(String message, Object... params) {
        if (LOG_INFO >= this.level) {
            this.printLine("INFO", message, params);
        }
    }

    public void error(String message, Object... params) {
        if (LOG_ERROR >= this.level) {
            this.printLine("ERROR", message, params);
        }
    }

    public void warn(String message, Object...params) {
        if (LOG_WARN >= this.level) {
            this.printLine("WARN", message, params);
        }
    }

}
