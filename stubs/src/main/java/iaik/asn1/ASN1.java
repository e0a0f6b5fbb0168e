// Stand-in for IAIK-JCE iaik.asn1.ASN1: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/** Reads exactly one DER value from a stream, leaving the rest of the stream unread. */
public class ASN1 {

    private final ASN1Primitive value;

    public ASN1(InputStream in) throws CodingException, IOException {
        ASN1Primitive read;
        try {
            read = new ASN1InputStream(in).readObject();
        } catch (RuntimeException e) {
            throw new CodingException("no valid ASN.1 data: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CodingException("no valid ASN.1 data: " + e.getMessage(), e);
        }
        if (read == null) {
            throw new CodingException("no ASN.1 data left");
        }
        value = read;
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(value);
    }
}
