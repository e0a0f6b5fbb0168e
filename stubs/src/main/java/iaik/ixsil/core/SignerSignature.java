// Stand-in for IAIK IXSIL iaik.ixsil.core.SignerSignature: only the members this project calls.
// sign() has the JDK's javax.xml.crypto.dsig (XMLSignatureFactory "DOM") build and sign a
// dsig:Signature element at the Signer's position; a KeyInfo with the key manager's X509Data goes
// into it, also when the key manager is set after signing.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignerSignature {

  /** The namespace prefix of the signature's elements. */
  private static final String PREFIX = "dsig";

  private final Signer signer;
  private final SignerSignedInfo signedInfo = new SignerSignedInfo();
  private String id;
  private KeyManagerImpl keyManager;
  private Element signatureElement;

  SignerSignature(Signer signer) {
    this.signer = signer;
  }

  /** The Id attribute of the Signature element. */
  public void setId(String id) {
    this.id = id;
  }

  public SignerSignedInfo getSignerSignedInfo() {
    return signedInfo;
  }

  /** Sets the key information; once signed, its KeyInfo is added to the Signature element. */
  public void setKeyManager(KeyManagerImpl keyManager) throws SignatureException {
    if (keyManager == null) {
      throw new SignatureException("key manager is null");
    }
    this.keyManager = keyManager;
    if (signatureElement == null) {
      return;
    }
    for (Node n = signatureElement.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("KeyInfo".equals(n.getLocalName()) && XMLSignature.XMLNS.equals(n.getNamespaceURI())) {
        signatureElement.removeChild(n);
        break;
      }
    }
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    KeyInfo keyInfo = keyManager.newKeyInfo(factory.getKeyInfoFactory());
    if (keyInfo == null) {
      return;
    }
    try {
      keyInfo.marshal(new DOMStructure(signatureElement), newContext(signedInfo.getSignerKey(),
          signatureElement, null));
    } catch (MarshalException | GeneralSecurityException e) {
      throw new SignatureException("adding KeyInfo failed: " + e.getMessage(), e);
    }
  }

  /**
   * Builds the Signature element, computes its references' digests and the signature value with
   * the signature algorithm's key, and puts it into the document at the Signer's position (a
   * signature made before is replaced).
   */
  public void sign() throws SignatureException {
    Element parent = signer.getParent();
    if (signatureElement != null && signatureElement.getParentNode() != null) {
      signatureElement.getParentNode().removeChild(signatureElement);
      signatureElement = null;
    }
    Node nextSibling = parent.getChildNodes().item(signer.getChildIndex());
    try {
      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      KeyInfo keyInfo =
          keyManager == null ? null : keyManager.newKeyInfo(factory.getKeyInfoFactory());
      XMLSignature signature = factory.newXMLSignature(signedInfo.newSignedInfo(factory),
          keyInfo, null, id, null);
      signature.sign(newContext(signedInfo.getSignerKey(), parent, nextSibling));
    } catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
      throw new SignatureException("signing failed: " + e.getMessage(), e);
    }
    signatureElement = (Element) (nextSibling != null ? nextSibling.getPreviousSibling()
        : parent.getLastChild());
  }

  /** The Signature element, null before sign(). */
  public Element getSignatureDOMElement() {
    return signatureElement;
  }

  private DOMSignContext newContext(PrivateKey key, Node parent, Node nextSibling) {
    DOMSignContext context = nextSibling == null ? new DOMSignContext(key, parent)
        : new DOMSignContext(key, parent, nextSibling);
    context.setDefaultNamespacePrefix(PREFIX);
    if (signer.getBaseURI() != null) {
      context.setBaseURI(signer.getBaseURI().toString());
    }
    return context;
  }
}
