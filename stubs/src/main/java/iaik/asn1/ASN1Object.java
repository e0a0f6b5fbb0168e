// Stand-in for IAIK-JCE iaik.asn1.ASN1Object: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/** An ASN.1 value; it holds the Bouncy Castle object that does the encoding. */
public class ASN1Object {

    private final ASN1Encodable value;

    public ASN1Object(ASN1Encodable value) {
        this.value = value;
    }

    /** The Bouncy Castle form of this value, for the other stand-in classes. */
    public ASN1Primitive toASN1Primitive() {
        return value.toASN1Primitive();
    }

    public boolean equals(Object other) {
        return other instanceof ASN1Object
            && toASN1Primitive().equals(((ASN1Object) other).toASN1Primitive());
    }

    public int hashCode() {
        return toASN1Primitive().hashCode();
    }

    public String toString() {
        return toASN1Primitive().toString();
    }
}
