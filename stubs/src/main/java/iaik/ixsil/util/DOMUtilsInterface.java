// Stand-in for IAIK IXSIL iaik.ixsil.util.DOMUtilsInterface: the interface with the twelve methods
// this project's DOMUtilsImpl implements.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

public interface DOMUtilsInterface {

  Element schemaValidateSignatureElement(Element signatureDOMElem, String schemaURI,
      String schemaLocations) throws DOMUtilsException;

  void replaceSignatureElement(Element oldSigElem, Element newSigElem);

  Document createDocumentFromScratch();

  DocumentTraversal getDocumentTraversal(Document doc);

  Document createDocumentFromXMLInstance(InputStream xmlDocStream, URI baseURI, int validate,
      String noNamespaceSchemaLocation, String schemaLocation) throws DOMUtilsException;

  Element getChildElementByTagNameNS(Element parent, String namespaceURI, String localName,
      int instance);

  String getCharacterData(Element parent);

  boolean checkExpandedElementName(Element element, String targetNameSpaceURI,
      String targetLocalName);

  void setAttribute(Element element, String namespaceURI, String namespacePrefix,
      String localName, String attrValue);

  NodeList listToNodeList(List list);

  void registerID(Document owningDoc, Element candidate, String idValue) throws DOMUtilsException;

  void unregisterID(Document owningDoc, String idValue) throws DOMUtilsException;
}
