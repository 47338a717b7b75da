/*
 * Represents a text node whose content sits in a mutable StringBuffer that grows by appended
 * character chunks. Equality, hashing, cloning and output all use the buffer's current string.
 */
package app.dratelor;

import java.io.IOException;
import java.io.Writer;

public class CdataNode extends XmlNode {
    private StringBuffer buffer;

    public CdataNode(String value) {
        buffer = new StringBuffer(value);
    }

    @Override
    public Object clone() {
        // The clone gets a new buffer built from the current text, so later appends to either node
        // leave the other unchanged.
        return new CdataNode(buffer.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CdataNode)) {
            return false;
        }
        CdataNode other = (CdataNode) obj;
        return this.buffer.toString().equals(other.buffer.toString());
    }

    public String getText() {
        return buffer.toString();
    }

    @Override
    void writeContent(Writer writer) throws IOException {
        writer.write(buffer.toString());
    }

    public void append(char[] characters, int start, int length) {
        buffer.append(characters, start, length);
        // Runs after every append because the content, and so contentHash, has just changed.
        invalidate();
    }

    @Override
    protected int contentHash() {
        return buffer.toString().hashCode();
    }

    // Short text is written escaped, longer text inside a CDATA section.
    @Override
    void writeCData(Writer writer) throws IOException {
        String content = buffer.toString();
        // Text of 0 to 49 characters is escaped; a 50-character string goes into a CDATA section
        // unescaped.
        if (content.length() < 50) {
            writeEscaped(writer, content);
        } else {
            writer.write("<![CDATA[");
            writer.write(content);
            writer.write("]]>");
        }
    }
}
