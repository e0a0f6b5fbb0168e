// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Key: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/** A key object: CKA_KEY_TYPE, CKA_ID, CKA_DERIVE. */
public class Key extends Storage {

    private final LongAttribute keyType = add(new LongAttribute(CKA_KEY_TYPE));
    private final ByteArrayAttribute id = add(new ByteArrayAttribute(CKA_ID));
    private final BooleanAttribute derive = add(new BooleanAttribute(CKA_DERIVE));

    protected Key(long objectClass) {
        super(objectClass);
    }

    public LongAttribute getKeyType() {
        return keyType;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public BooleanAttribute getDerive() {
        return derive;
    }
}
