package app.dratelor;

final class StringChecker {

    /**
     * True for null and for the empty text.
     */
    static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The log text as it is sent.
     */
    static String prepare(String text) {
        return text;
    }
}
