// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.SignerInfo: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * One signer of a SignedData. The signature is made outside (over the DER SET of the
 * authenticated attributes) and handed over with setEncryptedDigest; this class only encodes it.
 */
public class SignerInfo {

    private final IssuerAndSerialNumber issuerAndSerialNumber;
    private final AlgorithmID digestAlgorithm;
    private final AlgorithmID digestEncryptionAlgorithm;
    private Attribute[] authenticatedAttributes;
    private byte[] encryptedDigest;

    /** The private key is not used: the signature comes from setEncryptedDigest. */
    public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
                      AlgorithmID digestEncryptionAlgorithm, PrivateKey privateKey) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digestAlgorithm = digestAlgorithm;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
    }

    public void setAuthenticatedAttributes(Attribute[] attributes) {
        authenticatedAttributes = attributes;
    }

    public void setEncryptedDigest(byte[] encryptedDigest) {
        this.encryptedDigest = encryptedDigest;
    }

    AlgorithmIdentifier getDigestAlgorithmIdentifier() {
        return digestAlgorithm.toAlgorithmIdentifier();
    }

    org.bouncycastle.asn1.cms.SignerInfo toBC() {
        DERSet attributes = null;
        if (authenticatedAttributes != null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Attribute a : authenticatedAttributes) {
                v.add(a.toASN1Primitive());
            }
            attributes = new DERSet(v);
        }
        return new org.bouncycastle.asn1.cms.SignerInfo(
            new SignerIdentifier(issuerAndSerialNumber.toBC()),
            digestAlgorithm.toAlgorithmIdentifier(),
            attributes,
            digestEncryptionAlgorithm.toAlgorithmIdentifier(),
            new DEROctetString(encryptedDigest == null ? new byte[0] : encryptedDigest),
            null);
    }
}
