// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.ByteArrayAttribute: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

/** An attribute holding a byte string. */
public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        set(value);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    @Override
    void fromToken(java.lang.Object v) {
        if (v instanceof char[]) {
            char[] c = (char[]) v;
            byte[] b = new byte[c.length];
            for (int i = 0; i < c.length; i++) {
                b[i] = (byte) c[i];
            }
            v = b;
        }
        set(v);
    }
}
