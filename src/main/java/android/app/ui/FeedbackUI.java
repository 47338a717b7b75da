package android.app.ui;

/**
 * The feedback conversation's parts.
 */
public class FeedbackUI {

    /** Who wrote a message: the developer answers, the user asks. */
    public enum SenderType {
        developer, user
    }
}
