// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** An X.509 public-key certificate (CKC_X_509 preset): CKA_SUBJECT, CKA_ID, CKA_ISSUER, CKA_SERIAL_NUMBER, CKA_VALUE. */
public class X509PublicKeyCertificate extends Certificate {

    /**
     * Object.read fetches only these plus Certificate's and Storage's attributes; IAIK's class
     * also reads others, such as CKA_URL.
     */
    private final ByteArrayAttribute subject = add(new ByteArrayAttribute(CKA_SUBJECT));
    private final ByteArrayAttribute id = add(new ByteArrayAttribute(CKA_ID));
    private final ByteArrayAttribute issuer = add(new ByteArrayAttribute(CKA_ISSUER));
    private final ByteArrayAttribute serialNumber = add(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
    private final ByteArrayAttribute value = add(new ByteArrayAttribute(CKA_VALUE));

    public X509PublicKeyCertificate() {
        getCertificateType().setLongValue(CKC_X_509);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
