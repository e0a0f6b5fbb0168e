// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.DigestInfo: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/** DigestInfo ::= SEQUENCE { digestAlgorithm, digest }, the block a PKCS#1 v1.5 signature holds. */
public class DigestInfo {

    private final org.bouncycastle.asn1.x509.DigestInfo value;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        value = new org.bouncycastle.asn1.x509.DigestInfo(digestAlgorithm.toAlgorithmIdentifier(), digest);
    }

    /** The DER encoding. */
    public byte[] toByteArray() {
        try {
            return value.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("DigestInfo cannot be encoded: " + e.getMessage(), e);
        }
    }
}
