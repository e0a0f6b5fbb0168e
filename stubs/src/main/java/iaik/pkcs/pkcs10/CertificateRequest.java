// Stand-in for IAIK-JCE iaik.pkcs.pkcs10.CertificateRequest: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A PKCS#10 certification request. The caller signs getCertificateRequestInfo() itself and hands
 * the signature to setSignature.
 */
public class CertificateRequest {

    private final SubjectPublicKeyInfo publicKeyInfo;
    private final Name subject;
    private final List<Attribute> attributes = new ArrayList<>();
    private CertificationRequest signed;

    public CertificateRequest(PublicKey publicKey, Name subject) throws InvalidKeyException {
        try {
            this.publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        } catch (RuntimeException e) {
            throw new InvalidKeyException("public key cannot be encoded: " + e.getMessage(), e);
        }
        this.subject = subject;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
        signed = null;
    }

    private CertificationRequestInfo info() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Attribute a : attributes) {
            v.add(a.toASN1Primitive());
        }
        return new CertificationRequestInfo(subject.toX500Name(), publicKeyInfo, new DERSet(v));
    }

    /** The DER encoded CertificationRequestInfo, the part to be signed. */
    public byte[] getCertificateRequestInfo() throws CodingException {
        try {
            return info().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new CodingException("request info cannot be encoded: " + e.getMessage(), e);
        }
    }

    /** Completes the request with a signature made outside over getCertificateRequestInfo(). */
    public void setSignature(AlgorithmID algorithm, byte[] signature) {
        // Unlike the IAIK class, which can sign the request itself with a private key, this stub
        // only takes a finished signature. The request info is rebuilt here, and a later
        // addAttribute drops the signature.
        signed = new CertificationRequest(info(), algorithm.toAlgorithmIdentifier(), new DERBitString(signature));
    }

    /** The DER encoded signed request. */
    public byte[] toByteArray() throws PKCSException {
        if (signed == null) {
            throw new PKCSException("certificate request is not signed");
        }
        try {
            return signed.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKCSException("certificate request cannot be encoded: " + e.getMessage(), e);
        }
    }
}
