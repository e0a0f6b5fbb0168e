// Stand-in for IAIK IXSIL iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML: names
// Canonical XML 1.0 (without comments) as the SignedInfo canonicalization method.
package iaik.ixsil.algorithms;

import javax.xml.crypto.dsig.CanonicalizationMethod;

public class CanonicalizationAlgorithmImplCanonicalXML {

  /** The algorithm URI. */
  public String getURI() {
    return CanonicalizationMethod.INCLUSIVE;
  }
}
