package app.dratelor;

/**
 * A resource that can get ready to be drawn ahead of time.
 */
public interface Preparable {

    void prepareToDraw();
}
