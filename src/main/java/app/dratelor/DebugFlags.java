/*
 * Global, mutable switches for debug and verbose logging; both start off.
 */
package app.dratelor;

/**
 * 调试标志
 */
public class DebugFlags {
    public static boolean debugLogging = false;

    public static boolean verboseLogging = false;
}
