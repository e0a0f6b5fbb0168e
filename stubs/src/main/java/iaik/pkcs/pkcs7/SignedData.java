// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.SignedData: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** PKCS#7 SignedData over data content, with certificates and signer infos. */
public class SignedData implements Content {

    /** The content is carried inside the SignedData. */
    public static final int IMPLICIT = 1;
    /** The content is carried elsewhere. */
    public static final int EXPLICIT = 2;

    private final byte[] content;
    private final int mode;
    private X509Certificate[] certificates = new X509Certificate[0];
    private final List<SignerInfo> signerInfos = new ArrayList<>();

    public SignedData(byte[] content, int mode) {
        this.content = content;
        this.mode = mode;
    }

    /** Reads the certificates of a parsed SignedData. */
    SignedData(org.bouncycastle.asn1.cms.SignedData sd) throws PKCSException {
        // Only the certificates are read here. The content stays null, the mode is fixed to
        // EXPLICIT and the signer infos are dropped. IAIK-JCE's SignedData also parses the
        // encapsulated content and the signer infos.
        this.content = null;
        this.mode = EXPLICIT;
        List<X509Certificate> certs = new ArrayList<>();
        ASN1Set set = sd.getCertificates();
        if (set != null) {
            for (int i = 0; i < set.size(); i++) {
                ASN1Encodable element = set.getObjectAt(i);
                if (element.toASN1Primitive() instanceof ASN1Sequence) {
                    try {
                        certs.add(new X509Certificate(element.toASN1Primitive().getEncoded("DER")));
                    } catch (CertificateException | java.io.IOException e) {
                        throw new PKCSException("no valid certificate in SignedData: " + e.getMessage(), e);
                    }
                }
            }
        }
        certificates = certs.toArray(new X509Certificate[0]);
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public void addSignerInfo(SignerInfo signerInfo) {
        signerInfos.add(signerInfo);
    }

    public ASN1Encodable toContent() throws PKCSException {
        Set<AlgorithmIdentifier> digests = new LinkedHashSet<>();
        ASN1EncodableVector infos = new ASN1EncodableVector();
        for (SignerInfo s : signerInfos) {
            digests.add(s.getDigestAlgorithmIdentifier());
            infos.add(s.toBC());
        }
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (X509Certificate c : certificates) {
                certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()));
            }
        } catch (CertificateException e) {
            throw new PKCSException("certificate cannot be encoded: " + e.getMessage(), e);
        }
        org.bouncycastle.asn1.cms.ContentInfo encap = new org.bouncycastle.asn1.cms.ContentInfo(
            CMSObjectIdentifiers.data,
            mode == IMPLICIT && content != null ? new DEROctetString(content) : null);
        return new org.bouncycastle.asn1.cms.SignedData(
            new DERSet(digests.toArray(new ASN1Encodable[0])),
            encap,
            certs.size() == 0 ? null : new DERSet(certs),
            null,
            new DERSet(infos));
    }
}
