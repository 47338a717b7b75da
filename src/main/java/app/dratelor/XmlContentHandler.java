/*
 * Receives XML parse events: document start and end, element start and end with a container,
 * character runs and a locator element.
 */
package app.dratelor;

import com.hp.hpl.sparta.ParseException;

public interface XmlContentHandler
{

  void setLocator(DocElement element);

  void startElement(DocContainer container) throws ParseException;

  void characters(char[] c, int p, int s) throws ParseException;

  void endDocument() throws ParseException;

  void startDocument() throws ParseException;

  void endElement(DocContainer container) throws ParseException;

}
