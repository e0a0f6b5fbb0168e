// Stand-in for IAIK-JCE iaik.asn1.ASN: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import iaik.asn1.structures.Attribute;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERSet;

/** Helpers for building constructed values. */
public class ASN {

    private ASN() {
    }

    /** A SET OF the attributes; sorted gives the DER order (by encoding), as signed attributes need. */
    public static ASN1Object createSetOf(Attribute[] attributes, boolean sort) throws CodingException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] == null) {
                throw new CodingException("attribute " + i + " is missing");
            }
            v.add(attributes[i].toASN1Primitive());
        }
        return new ASN1Object(sort ? new DERSet(v) : new BERSet(v));
    }
}
