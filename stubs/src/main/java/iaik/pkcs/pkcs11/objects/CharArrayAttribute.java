// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.CharArrayAttribute: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

/** An attribute holding a character string (one byte per char on the token). */
public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        set(value);
    }

    @Override
    void fromToken(java.lang.Object v) {
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            char[] c = new char[b.length];
            for (int i = 0; i < b.length; i++) {
                c[i] = (char) (b[i] & 0xFF);
            }
            v = c;
        }
        set(v);
    }
}
