// Stand-in for IAIK IXSIL's transform type: the common type of TransformImplXPath and
// TransformImplCanonicalXML, which SignerReference.insertTransformAt takes. Each hands on to a
// javax.xml.crypto.dsig Transform.
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public abstract class TransformImpl {

  /** The JDK transform this one stands for. */
  public abstract Transform newTransform(XMLSignatureFactory factory)
      throws GeneralSecurityException;
}
