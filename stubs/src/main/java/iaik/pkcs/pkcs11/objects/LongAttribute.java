// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.LongAttribute: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

/** An attribute of type CK_ULONG (also object class and key type). */
public class LongAttribute extends Attribute {

    public LongAttribute(long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        set(value);
    }

    @Override
    void fromToken(java.lang.Object v) {
        set(v);
    }
}
