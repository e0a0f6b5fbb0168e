// Stand-in for IAIK IXSIL iaik.ixsil.util.XPathUtilsInterface: the abstract class with the four
// abstract methods this project's XPathUtilsImpl overrides.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathUtilsInterface {

  public abstract void setupContext(String xPathExpr, Node contextNode,
      String additionalNSPrefixes, NodeList hereNodeSet) throws XPathUtilsException;

  public abstract NodeList selectNodeSet(Node node) throws XPathUtilsException;

  public abstract boolean selectBoolean(Node node) throws XPathUtilsException;

  public abstract Element selectElement(Node node) throws XPathUtilsException;
}
