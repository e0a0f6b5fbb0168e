// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Attribute: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/** One PKCS#11 attribute (CKA_* type and value) of an object or template; only present attributes are used. */
public abstract class Attribute {

    /** CKA_SUBJECT. */
    public static final long SUBJECT = PKCS11Constants.CKA_SUBJECT;

    private final long type;
    java.lang.Object value;
    private boolean present;

    protected Attribute(long type) {
        this.type = type;
    }

    /** The CKA_* type. */
    public long getType() {
        return type;
    }

    public boolean isPresent() {
        return present;
    }

    /** Whether the attribute takes part in templates (setting a value makes it present). */
    public void setPresent(boolean present) {
        this.present = present;
    }

    void set(java.lang.Object value) {
        this.value = value;
        this.present = true;
    }

    /** Takes the value read from the token, as the JDK's wrapper returns it. */
    abstract void fromToken(java.lang.Object tokenValue);

    @Override
    public String toString() {
        if (!present) {
            return "<not present>";
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return String.valueOf(value);
    }
}
