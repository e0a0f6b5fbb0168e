// Stand-in for IAIK IXSIL iaik.ixsil.core.SignerReference: a reference's URI, transforms and
// digest method, made into a javax.xml.crypto.dsig Reference when the signature is signed.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.TransformImpl;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SignerReference {

  private final List<TransformImpl> transforms = new ArrayList<TransformImpl>();
  private URI uri;
  private DigestAlgorithmImplSHA1 digestAlgorithm;

  SignerReference() {
  }

  /** Inserts a transform at index (0 .. getTransformsNumber()). */
  public void insertTransformAt(TransformImpl transform, int index) throws ReferenceException {
    if (transform == null) {
      throw new ReferenceException("transform is null");
    }
    if (index < 0 || index > transforms.size()) {
      throw new ReferenceException("transform index out of range: " + index);
    }
    transforms.add(index, transform);
  }

  public int getTransformsNumber() {
    return transforms.size();
  }

  /** The reference URI; "" is the whole document the signature is in. */
  public void setURI(URI uri) {
    this.uri = uri;
  }

  public void setDigestAlgorithm(DigestAlgorithmImplSHA1 digestAlgorithm)
      throws ReferenceException {
    if (digestAlgorithm == null) {
      throw new ReferenceException("digest algorithm is null");
    }
    this.digestAlgorithm = digestAlgorithm;
  }

  Reference newReference(XMLSignatureFactory factory) throws GeneralSecurityException {
    if (digestAlgorithm == null) {
      throw new GeneralSecurityException("reference without digest algorithm");
    }
    List<Transform> jdkTransforms = new ArrayList<Transform>();
    for (TransformImpl transform : transforms) {
      jdkTransforms.add(transform.newTransform(factory));
    }
    return factory.newReference(uri == null ? null : uri.toString(),
        factory.newDigestMethod(digestAlgorithm.getURI(), null),
        jdkTransforms.isEmpty() ? null : jdkTransforms, null, null);
  }
}
