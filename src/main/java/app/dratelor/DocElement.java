package app.dratelor;

/**
 * A source of an XML document, as XmlContentHandler.setLocator receives it.
 */
public interface DocElement {

    DocFactory defaultFactory = new DocFactory() {
    };
}
