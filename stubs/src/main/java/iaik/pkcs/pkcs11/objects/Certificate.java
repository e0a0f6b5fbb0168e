// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Certificate: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** A certificate object (CKO_CERTIFICATE) of any certificate type. */
public class Certificate extends Storage {

    private final LongAttribute certificateType = add(new LongAttribute(CKA_CERTIFICATE_TYPE));

    public Certificate() {
        super(CKO_CERTIFICATE);
    }

    public LongAttribute getCertificateType() {
        return certificateType;
    }
}
