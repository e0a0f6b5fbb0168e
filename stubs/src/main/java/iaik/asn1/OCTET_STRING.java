// Stand-in for IAIK-JCE iaik.asn1.OCTET_STRING: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

/** An OCTET STRING. */
public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] value) {
        super(new DEROctetString(value));
    }
}
