/*
 * Logging entry points taking a name and a message; each body is empty, so calls do nothing.
 */
package com.caldavia.support;

public class AppLogger {

    // Logging hooks; intentionally empty.

    public static void log(String name, String message) {

    }

    public static void debug(String name, String message) {

    }

    public static void logError(String name, String message) {

    }
}
