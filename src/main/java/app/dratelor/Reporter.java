package app.dratelor;

/**
 * Told whether the content is at its top and whether it can scroll, as the app bar moves.
 */
public interface Reporter {

    void report(boolean top, boolean canScroll);
}
