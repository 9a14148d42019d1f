/*
 * Prints to standard output, not through Log4j as LaunchWrapper does.
 */
package net.minecraft.launchwrapper;

/**
 * Stand-in for LaunchWrapper's LogWrapper, which no registry serves: formatted lines with their level.
 */
public class LogWrapper {
    public static void info(String format, Object... data) {
        log("INFO", format, data);
    }

    public static void severe(String format, Object... data) {
        log("SEVERE", format, data);
    }

    private static void log(String level, String format, Object... data) {
        System.out.println("[LaunchWrapper] [" + level + "] " + String.format(format, data));
    }
}
