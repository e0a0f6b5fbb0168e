// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.PrivateKey: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** A private key (CKO_PRIVATE_KEY) of any key type. */
public class PrivateKey extends Key {

    /**
     * Object.read fetches only these six plus Key's and Storage's attributes; IAIK's PrivateKey
     * also reads CKA_EXTRACTABLE, CKA_ALWAYS_SENSITIVE and CKA_NEVER_EXTRACTABLE.
     */
    private final ByteArrayAttribute subject = add(new ByteArrayAttribute(CKA_SUBJECT));
    private final BooleanAttribute sensitive = add(new BooleanAttribute(CKA_SENSITIVE));
    private final BooleanAttribute decrypt = add(new BooleanAttribute(CKA_DECRYPT));
    private final BooleanAttribute sign = add(new BooleanAttribute(CKA_SIGN));
    private final BooleanAttribute signRecover = add(new BooleanAttribute(CKA_SIGN_RECOVER));
    private final BooleanAttribute unwrap = add(new BooleanAttribute(CKA_UNWRAP));

    public PrivateKey() {
        super(CKO_PRIVATE_KEY);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap;
    }
}
