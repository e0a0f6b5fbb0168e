// Stand-in for IAIK IXSIL iaik.ixsil.core.Position: where Signer places the signature: the element
// an XPath expression selects (with its namespace declarations) and the child index to insert at.
package iaik.ixsil.core;

public class Position {

  private final String xPath;
  private final String nsDeclarations;
  private final int childIndex;

  /**
   * @param xPath selects the one element that receives the signature
   * @param nsDeclarations space separated pairs "prefix namespaceURI ..." the expression uses
   * @param childIndex the signature becomes the child node at this index (0 = first child); an
   *     index past the last child appends it
   */
  public Position(String xPath, String nsDeclarations, int childIndex) {
    this.xPath = xPath;
    this.nsDeclarations = nsDeclarations;
    this.childIndex = childIndex;
  }

  String getXPath() {
    return xPath;
  }

  String getNSDeclarations() {
    return nsDeclarations;
  }

  int getChildIndex() {
    return childIndex;
  }
}
