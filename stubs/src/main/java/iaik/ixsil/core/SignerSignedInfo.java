// Stand-in for IAIK IXSIL iaik.ixsil.core.SignerSignedInfo: the canonicalization method, signature
// method (with its key) and references of a signature, made into a javax.xml.crypto.dsig SignedInfo.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.exceptions.SignedInfoException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

public class SignerSignedInfo {

  private CanonicalizationAlgorithmImplCanonicalXML canonicalizationAlgorithm;
  private SignatureAlgorithmImplRSA signatureAlgorithm;
  private final List<SignerReference> references = new ArrayList<SignerReference>();

  SignerSignedInfo() {
  }

  public void setCanonicalizationAlgorithm(CanonicalizationAlgorithmImplCanonicalXML algorithm)
      throws SignedInfoException {
    if (algorithm == null) {
      throw new SignedInfoException("canonicalization algorithm is null");
    }
    canonicalizationAlgorithm = algorithm;
  }

  public void setSignatureAlgorithm(SignatureAlgorithmImplRSA algorithm)
      throws SignedInfoException {
    if (algorithm == null) {
      throw new SignedInfoException("signature algorithm is null");
    }
    signatureAlgorithm = algorithm;
  }

  /** A new, empty reference; addReference adds it. */
  public SignerReference createReference() throws SignedInfoException {
    return new SignerReference();
  }

  public void addReference(SignerReference reference) throws SignedInfoException {
    if (reference == null) {
      throw new SignedInfoException("reference is null");
    }
    references.add(reference);
  }

  /** The key given to the signature algorithm. */
  PrivateKey getSignerKey() throws GeneralSecurityException {
    if (signatureAlgorithm == null || signatureAlgorithm.getSignerKey() == null) {
      throw new GeneralSecurityException("no signature algorithm with a signer key");
    }
    return signatureAlgorithm.getSignerKey();
  }

  SignedInfo newSignedInfo(XMLSignatureFactory factory) throws GeneralSecurityException {
    if (canonicalizationAlgorithm == null || signatureAlgorithm == null || references.isEmpty()) {
      throw new GeneralSecurityException(
          "canonicalization algorithm, signature algorithm and a reference are needed");
    }
    List<Reference> jdkReferences = new ArrayList<Reference>();
    for (SignerReference reference : references) {
      jdkReferences.add(reference.newReference(factory));
    }
    // Only the algorithm URIs reach the JDK factory, with null parameters, so the JDK's XML
    // signature API does the canonicalizing and signing, not the algorithm objects as in IXSIL.
    return factory.newSignedInfo(
        factory.newCanonicalizationMethod(canonicalizationAlgorithm.getURI(),
            (C14NMethodParameterSpec) null),
        factory.newSignatureMethod(signatureAlgorithm.getURI(), null),
        jdkReferences);
  }
}
