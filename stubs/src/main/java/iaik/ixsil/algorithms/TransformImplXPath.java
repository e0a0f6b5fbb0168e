// Stand-in for IAIK IXSIL iaik.ixsil.algorithms.TransformImplXPath: the XPath filtering transform
// with its expression and namespace declarations, handed on to javax.xml.crypto.dsig.
package iaik.ixsil.algorithms;

import iaik.ixsil.util.URI;

import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

public class TransformImplXPath extends TransformImpl {

  private String xPath;
  private final Map<String, String> nsDeclarations = new LinkedHashMap<String, String>();

  /** Declares a prefix the expression uses; a null or empty prefix is ignored. */
  public void addNSDeclaration(String prefix, URI namespace) {
    if (prefix != null && prefix.length() > 0 && namespace != null) {
      nsDeclarations.put(prefix, namespace.toString());
    }
  }

  public void setXPath(String xPath) {
    this.xPath = xPath;
  }

  public Transform newTransform(XMLSignatureFactory factory) throws GeneralSecurityException {
    if (xPath == null) {
      throw new GeneralSecurityException("XPath transform without expression");
    }
    return factory.newTransform(Transform.XPATH,
        new XPathFilterParameterSpec(xPath, nsDeclarations));
  }
}
