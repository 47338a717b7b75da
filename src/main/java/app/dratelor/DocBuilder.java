/*
 * Builds a document tree from parser callbacks. startElement attaches each element to the open
 * container, or to the TextBuffer at top level, then makes it current; endElement moves current
 * back to its parent. Text chunks become CdataNode children of current.
 */
package app.dratelor;

class DocBuilder implements XmlContentHandler, TextNodeSource {

    private DocContainer current = null;
    private final TextBuffer buffer = new TextBuffer();
    private final DocFactory factory;
    private DocElement document = null;

    public DocBuilder() {
        this(null);
    }

    public DocBuilder(DocFactory docFactory) {
        // A null factory falls back to DocElement.defaultFactory, so factory is never null.
        factory = docFactory == null ? DocElement.defaultFactory : docFactory;
    }

    @Override
    public String toString() {
        if (document != null) {
            return new StringBuffer().append("BuildDoc: ").append(document.toString()).toString();
        }
        // Returns null, not a string, until setLocator has stored a document.
        return null;
    }

    public TextBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void setLocator(DocElement element) {
        document = element;
        buffer.append(element.toString());
    }

    @Override
    public void startElement(DocContainer element) {
        if (current == null) {
            buffer.appendContainer(element);
        } else {
            current.addChild((XmlNode) element);
        }
        current = element;
    }

    // Consecutive character chunks are merged into the last text node.
    @Override
    public void characters(char[] chars, int start, int len) {
        // Assumes startElement has opened an element, since current is used here without a null
        // check.
        DocContainer parent = this.current;
        if (parent.getLastChild() instanceof CdataNode) {
            ((CdataNode) parent.getLastChild()).append(chars, start, len);
        } else {
            parent.addNode(new CdataNode(new String(chars, start, len)));
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endElement(DocContainer element) {
        current = current.getParent();
    }
}
