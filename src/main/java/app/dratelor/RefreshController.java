package app.dratelor;

/**
 * What a refresh layout lets its header and footer ask of it. The first three return the
 * controller so that calls can be chained.
 */
public interface RefreshController {

    RefreshController reset(int value);

    RefreshController release();

    RefreshController setEnabled(boolean enabled);

    void applyState(int value);

    void applyRelease();

    void applyEnabled(boolean enabled);

    PageConfig getPageConfig();
}
