/*
 * Holds two mutable static switches, both off until code sets them.
 */
package app.dratelor;

public class DebugFlags2 {
    public static boolean enabled = false;
    public static boolean verbose = false;
}
