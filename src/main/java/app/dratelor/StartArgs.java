package app.dratelor;

/**
 * Arguments handed to LoadListener.onStart; the app's module takes none.
 */
public class StartArgs {
}
