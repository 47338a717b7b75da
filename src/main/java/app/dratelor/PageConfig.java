package app.dratelor;

/**
 * The refresh layout as its parts see it: whether its content may scroll.
 */
public interface PageConfig {

    void setScrollEnabled(boolean enabled);

    boolean isScrollable();
}
