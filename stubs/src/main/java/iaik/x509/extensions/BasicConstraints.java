// Stand-in for IAIK-JCE iaik.x509.extensions.BasicConstraints: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Extension;

/** The basicConstraints extension (not critical): whether the subject is a CA. */
public class BasicConstraints extends V3Extension {

    private final boolean ca;

    public BasicConstraints(boolean ca) {
        super(Extension.basicConstraints, false);
        this.ca = ca;
    }

    protected ASN1Encodable getValue() {
        return new org.bouncycastle.asn1.x509.BasicConstraints(ca);
    }
}
