/*
 * Common contract for header parts that report a version and render themselves as XML.
 */
package de.norrivia.util.xml;

public interface NorriviaI_Header {

  public String getVersion();


  public String toXML();

}
