// Stand-in for IAIK IXSIL iaik.ixsil.util.DOMUtils: only listToNodeList, which XPathUtilsImpl calls.
package iaik.ixsil.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtils {

  private DOMUtils() {
  }

  /** A NodeList over the list's Node elements (null gives an empty list); the list is not copied. */
  public static NodeList listToNodeList(final List list) {
    final List nodes = list == null ? new ArrayList() : list;
    return new NodeList() {
      public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.get(index) : null;
      }

      public int getLength() {
        return nodes.size();
      }
    };
  }
}
