// Stand-in for IAIK IXSIL iaik.ixsil.algorithms.TransformImplCanonicalXML: the Canonical XML 1.0
// transform (without comments), handed on to javax.xml.crypto.dsig.
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

public class TransformImplCanonicalXML extends TransformImpl {

  public Transform newTransform(XMLSignatureFactory factory) throws GeneralSecurityException {
    return factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
  }
}
