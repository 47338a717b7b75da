package app.dratelor;

/**
 * The document DocBuilder builds: the source's text and the root element.
 */
public class TextBuffer {
    private final StringBuffer text = new StringBuffer();
    private DocContainer root;

    void append(String value) {
        text.append(value);
    }

    void appendContainer(DocContainer container) {
        root = container;
    }
}
