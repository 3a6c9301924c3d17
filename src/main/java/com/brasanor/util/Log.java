package com.brasanor.util;

// Logging is disabled; these calls do nothing.
public class Log {

    /**
     * Callers still build the message strings, since only the body is empty.
     */
    public static void logVerbose(String tag, String message) {
    }

    public static void log(String tag, String message) {
    }
}
