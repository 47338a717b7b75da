package app.dratelor;

import java.io.IOException;
import java.io.Writer;

/**
 * A node of a parsed XML document: it writes its content and hashes it, and invalidate() drops
 * the cached hash after the content changes.
 */
public abstract class XmlNode {
    private int hash = 0;

    abstract void writeContent(Writer writer) throws IOException;

    abstract void writeCData(Writer writer) throws IOException;

    protected abstract int contentHash();

    @Override
    public int hashCode() {
        if (hash == 0) {
            hash = contentHash();
        }
        return hash;
    }

    void invalidate() {
        hash = 0;
    }

    /**
     * Writes the text with the five XML special characters escaped.
     */
    static void writeEscaped(Writer writer, String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '&': writer.write("&amp;"); break;
                case '"': writer.write("&quot;"); break;
                case '\'': writer.write("&#39;"); break;
                default: writer.write(c);
            }
        }
    }
}
