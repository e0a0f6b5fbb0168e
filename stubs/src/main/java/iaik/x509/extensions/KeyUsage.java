// Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Extension;

/**
 * The keyUsage extension (critical). The mask counts bits from digitalSignature: 1
 * digitalSignature, 2 nonRepudiation, 4 keyEncipherment, 8 dataEncipherment, ... 256 decipherOnly.
 */
public class KeyUsage extends V3Extension {

    private final int usage;

    public KeyUsage(int usage) {
        super(Extension.keyUsage, true);
        this.usage = usage;
    }

    protected ASN1Encodable getValue() {
        // Bouncy Castle numbers the bits as they lie in the BIT STRING: digitalSignature is 0x80.
        int bc = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((usage & (1 << bit)) != 0) {
                bc |= 0x80 >> bit;
            }
        }
        if ((usage & 0x100) != 0) {
            bc |= org.bouncycastle.asn1.x509.KeyUsage.decipherOnly;
        }
        return new org.bouncycastle.asn1.x509.KeyUsage(bc);
    }
}
