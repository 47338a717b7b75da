/*
 * Small string helpers: a null-or-empty check, a base-31 hash, and a pattern that matches runs of
 * tabs and line breaks.
 */
package app.dratelor;

import java.util.regex.Pattern;

public class StringUtils2 {
    public static final Pattern WHITESPACE_PATTERN = Pattern.compile("([\t\r\n])+");

    public static boolean isEmpty(String str) {
        return (str == null || str.length() <= 0);
    }

    public static int hash(String s) {
        int len = s.length();
        int h = 0;
        if (len > 0) {
            char val[] = s.toCharArray();
            for (int i = 0; i < val.length; i++) {
                // Same polynomial as String.hashCode, wrapping on overflow; for "ab" it gives
                // 31*97+98 = 3105. A null argument throws.
                h = 31 * h + val[i];
            }
        }
        return h;
    }

}
