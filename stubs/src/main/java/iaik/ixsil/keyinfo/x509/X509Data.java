// Stand-in for IAIK IXSIL iaik.ixsil.keyinfo.x509.X509Data: the certificates of one ds:X509Data
// element, added with insertHintAt.
package iaik.ixsil.keyinfo.x509;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class X509Data {

  private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();

  /** Inserts a certificate at index (clamped to the list). */
  public void insertHintAt(X509Certificate certificate, int index) {
    if (certificate == null) {
      throw new IllegalArgumentException("certificate is null");
    }
    certificates.add(Math.max(0, Math.min(index, certificates.size())), certificate);
  }

  /** The certificates in order. */
  public List<X509Certificate> getCertificates() {
    return certificates;
  }
}
