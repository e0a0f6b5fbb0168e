// Stand-in for IAIK-JCE iaik.asn1.BIT_STRING: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.DERBitString;

/** A BIT STRING made of whole bytes. */
public class BIT_STRING extends ASN1Object {

    public BIT_STRING(byte[] value) {
        super(new DERBitString(value));
    }
}
