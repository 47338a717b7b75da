package app.dratelor;

/**
 * An element node that holds child nodes, as DocBuilder fills it.
 */
public interface DocContainer {

    void addChild(XmlNode child);

    void addNode(CdataNode text);

    XmlNode getLastChild();

    DocContainer getParent();
}
