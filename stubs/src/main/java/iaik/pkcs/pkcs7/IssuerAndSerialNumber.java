// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.IssuerAndSerialNumber: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

/** A certificate's issuer and serial number, naming a signer or recipient. */
public class IssuerAndSerialNumber {

    private final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

    public IssuerAndSerialNumber(X509Certificate certificate) {
        value = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
            X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
            certificate.getSerialNumber());
    }

    IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) {
        this.value = value;
    }

    org.bouncycastle.asn1.cms.IssuerAndSerialNumber toBC() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof IssuerAndSerialNumber
            && value.equals(((IssuerAndSerialNumber) other).value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
