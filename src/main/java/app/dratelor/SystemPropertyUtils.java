/*
 * Removes a JVM system property and returns an empty string whether or not that succeeds.
 */
package app.dratelor;

public final class SystemPropertyUtils {
  public static String clearProperty(String key) {
    try {
      System.clearProperty(key);
      return "";
    } catch (Throwable e) {
      return "";
    }
  }
}
