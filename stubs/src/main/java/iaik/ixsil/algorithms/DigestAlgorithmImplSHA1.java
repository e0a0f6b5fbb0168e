// Stand-in for IAIK IXSIL iaik.ixsil.algorithms.DigestAlgorithmImplSHA1: names SHA-1 as a
// reference's digest method.
package iaik.ixsil.algorithms;

import javax.xml.crypto.dsig.DigestMethod;

public class DigestAlgorithmImplSHA1 {

  /** The algorithm URI. */
  public String getURI() {
    return DigestMethod.SHA1;
  }
}
