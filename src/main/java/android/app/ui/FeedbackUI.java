package android.app.ui;

/**
 * The feedback conversation's parts.
 */
public class FeedbackUI {

    /** Who wrote a message: the developer's messages are drawn on the developer's side. */
    public enum SenderType {
        developer
    }
}
