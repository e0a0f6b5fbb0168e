// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.BooleanAttribute: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

/** An attribute of type CK_BBOOL. */
public class BooleanAttribute extends Attribute {

    public BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        set(value);
    }

    @Override
    void fromToken(java.lang.Object v) {
        if (v instanceof byte[] && ((byte[]) v).length == 1) {
            v = Boolean.valueOf(((byte[]) v)[0] != 0);
        }
        set(v);
    }
}
