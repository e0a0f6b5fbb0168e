// Stand-in for IAIK IXSIL iaik.ixsil.core.Signer: only the members this project calls. It finds
// the element a Position names in a DOM document; its SignerSignature then signs there with the
// JDK's javax.xml.crypto.dsig.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.util.URI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Signer {

  private final Document document;
  private final URI baseURI;
  private final Element parent;
  private final int childIndex;
  private final SignerSignature signature;

  /**
   * @param document the document the signature goes into
   * @param baseURI base for relative reference URIs, may be null
   * @param position the element receiving the signature; its XPath must select exactly one element
   */
  public Signer(Document document, URI baseURI, Position position)
      throws SignatureHandlerException {
    if (document == null || position == null || position.getXPath() == null) {
      throw new SignatureHandlerException("document and signature position must be given");
    }
    this.document = document;
    this.baseURI = baseURI;
    this.childIndex = Math.max(0, position.getChildIndex());

    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(namespaceContext(position.getNSDeclarations()));
    NodeList nodes;
    try {
      nodes = (NodeList) xpath.evaluate(position.getXPath(), document, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new SignatureHandlerException(
          "signature position " + position.getXPath() + " cannot be evaluated", e);
    }
    if (nodes.getLength() != 1 || !(nodes.item(0) instanceof Element)) {
      throw new SignatureHandlerException("signature position " + position.getXPath()
          + " selects " + nodes.getLength() + " nodes instead of one element");
    }
    this.parent = (Element) nodes.item(0);
    this.signature = new SignerSignature(this);
  }

  /** The signature this signer places. */
  public SignerSignature getSignature() {
    return signature;
  }

  /** The document, holding the signature once it is signed. */
  public Document toDocument() {
    return document;
  }

  URI getBaseURI() {
    return baseURI;
  }

  Element getParent() {
    return parent;
  }

  int getChildIndex() {
    return childIndex;
  }

  /** The prefixes from pairs "prefix namespaceURI ..." separated by whitespace. */
  private static NamespaceContext namespaceContext(String nsDeclarations)
      throws SignatureHandlerException {
    final Map<String, String> prefixes = new HashMap<String, String>();
    if (nsDeclarations != null) {
      StringTokenizer tokens = new StringTokenizer(nsDeclarations);
      while (tokens.hasMoreTokens()) {
        String prefix = tokens.nextToken();
        if (!tokens.hasMoreTokens()) {
          throw new SignatureHandlerException(
              "namespace declarations must come in pairs: " + nsDeclarations);
        }
        prefixes.put(prefix, tokens.nextToken());
      }
    }
    return new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        String uri = prefixes.get(prefix);
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
      }

      public String getPrefix(String namespaceURI) {
        for (Map.Entry<String, String> e : prefixes.entrySet()) {
          if (e.getValue().equals(namespaceURI)) {
            return e.getKey();
          }
        }
        return null;
      }

      public Iterator<String> getPrefixes(String namespaceURI) {
        String prefix = getPrefix(namespaceURI);
        return (prefix == null ? java.util.Collections.<String>emptyList()
            : java.util.Collections.singletonList(prefix)).iterator();
      }
    };
  }
}
