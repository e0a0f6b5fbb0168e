// Stand-in for IAIK IXSIL iaik.ixsil.algorithms.SignatureAlgorithmImplRSA: names rsa-sha1 as the
// signature method and holds the private key the signature is made with.
package iaik.ixsil.algorithms;

import java.security.PrivateKey;

import javax.xml.crypto.dsig.SignatureMethod;

public class SignatureAlgorithmImplRSA {

  private PrivateKey signerKey;

  public void setSignerKey(PrivateKey signerKey) {
    this.signerKey = signerKey;
  }

  /** The key given to setSignerKey, null before. */
  public PrivateKey getSignerKey() {
    return signerKey;
  }

  /** The algorithm URI. */
  public String getURI() {
    return SignatureMethod.RSA_SHA1;
  }
}
