// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.PublicKey: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** A public key (CKO_PUBLIC_KEY) of any key type. */
public class PublicKey extends Key {

    /**
     * Object.read fetches only these plus Key's and Storage's attributes; IAIK's PublicKey also
     * reads CKA_TRUSTED.
     */
    private final ByteArrayAttribute subject = add(new ByteArrayAttribute(CKA_SUBJECT));
    private final BooleanAttribute encrypt = add(new BooleanAttribute(CKA_ENCRYPT));
    private final BooleanAttribute verify = add(new BooleanAttribute(CKA_VERIFY));
    private final BooleanAttribute verifyRecover = add(new BooleanAttribute(CKA_VERIFY_RECOVER));
    private final BooleanAttribute wrap = add(new BooleanAttribute(CKA_WRAP));

    public PublicKey() {
        super(CKO_PUBLIC_KEY);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt;
    }

    public BooleanAttribute getVerify() {
        return verify;
    }

    public BooleanAttribute getVerifyRecover() {
        return verifyRecover;
    }

    public BooleanAttribute getWrap() {
        return wrap;
    }
}
