// Stand-in for IAIK-JCE iaik.asn1.DerCoder: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/** DER encoding and decoding of whole values. */
public class DerCoder {

    private DerCoder() {
    }

    public static byte[] encode(ASN1Object object) {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("DER encoding failed: " + e.getMessage(), e);
        }
    }

    public static ASN1Object decode(byte[] encoded) throws CodingException {
        try {
            return new ASN1Object(ASN1Primitive.fromByteArray(encoded));
        } catch (IOException | RuntimeException e) {
            throw new CodingException("no valid ASN.1 data: " + e.getMessage(), e);
        }
    }
}
