// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Storage: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** A storage object: CKA_TOKEN, CKA_PRIVATE, CKA_LABEL. */
public class Storage extends Object {

    private final BooleanAttribute token = add(new BooleanAttribute(CKA_TOKEN));
    private final BooleanAttribute privateFlag = add(new BooleanAttribute(CKA_PRIVATE));
    private final CharArrayAttribute label = add(new CharArrayAttribute(CKA_LABEL));

    protected Storage(long objectClass) {
        getObjectClass().setLongValue(objectClass);
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return privateFlag;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }
}
