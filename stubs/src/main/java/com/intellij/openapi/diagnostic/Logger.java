// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.diagnostic;

/**
 * Writes each message with its level and category to the console.
 */
public class Logger {
    private final String category;

    private Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger(cl.getName());
    }

    public void debug(String message) {
        if (Boolean.getBoolean("idea.log.debug")) {
            log("DEBUG", message, null);
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }

    private void log(String level, String message, Throwable t) {
        System.out.println(level + " - " + category + " - " + message + (t == null ? "" : " " + t));
    }
}
