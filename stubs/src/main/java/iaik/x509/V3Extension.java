// Stand-in for IAIK-JCE iaik.x509.V3Extension: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

/** A certificate extension: its OID, whether it is critical, and its value. */
public abstract class V3Extension {

    private final ASN1ObjectIdentifier oid;
    private final boolean critical;

    protected V3Extension(ASN1ObjectIdentifier oid, boolean critical) {
        this.oid = oid;
        this.critical = critical;
    }

    /** The extension's value, before it is wrapped in the OCTET STRING. */
    protected abstract ASN1Encodable getValue();

    /** The Bouncy Castle Extension, for certificates and certificate requests. */
    public Extension toExtension() {
        try {
            return new Extension(oid, critical, getValue().toASN1Primitive().getEncoded("DER"));
        } catch (IOException e) {
            throw new IllegalStateException("extension encoding failed: " + e.getMessage(), e);
        }
    }
}
