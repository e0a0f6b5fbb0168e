// Stand-in for IAIK IXSIL iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data: holds the X509Data that
// go into the signature's KeyInfo, and gives the verifier key from their first certificate.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class KeyProviderImplX509Data {

  private final List<X509Data> x509Data = new ArrayList<X509Data>();

  public KeyProviderImplX509Data(Document doc) {
  }

  public void insertX509DataAt(X509Data data, int index) throws KeyProviderException {
    if (data == null) {
      throw new KeyProviderException("X509Data is null");
    }
    if (index < 0 || index > x509Data.size()) {
      throw new KeyProviderException("X509Data index out of range: " + index);
    }
    x509Data.add(index, data);
  }

  /** The X509Data in order. */
  public List<X509Data> getX509Data() {
    return x509Data;
  }

  /** The public key of the first certificate; KeyProviderException where there is none. */
  public PublicKey getVerifierKey() throws KeyProviderException {
    for (X509Data data : x509Data) {
      for (X509Certificate certificate : data.getCertificates()) {
        PublicKey key = certificate.getPublicKey();
        if (key == null) {
          throw new KeyProviderException("certificate without public key");
        }
        return key;
      }
    }
    throw new KeyProviderException("no certificate to take the verifier key from");
  }
}
