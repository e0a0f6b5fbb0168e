// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Object: only the members this project calls, reading and writing attributes through the JDK's sun.security.pkcs11.wrapper.PKCS11.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A PKCS#11 object on a token (with its handle) or a template for searching, creating and updating objects.
 * The subclasses preset the class (and key or certificate type) they stand for.
 */
public class Object {

    private final Map<Long, Attribute> attributes = new LinkedHashMap<>();
    private final LongAttribute objectClass = add(new LongAttribute(CKA_CLASS));
    private long objectHandle = -1L;

    public Object() {
    }

    /** Adds an attribute to this object's set (a later one of the same type replaces the earlier). */
    protected <A extends Attribute> A add(A attribute) {
        attributes.put(attribute.getType(), attribute);
        return attribute;
    }

    /** CKA_CLASS. */
    public LongAttribute getObjectClass() {
        return objectClass;
    }

    /** The object's handle on the token, -1 for a template. */
    public long getObjectHandle() {
        return objectHandle;
    }

    /** The present attributes with a value, for C_FindObjectsInit, C_CreateObject and the like. */
    public CK_ATTRIBUTE[] toCkAttributes() {
        List<CK_ATTRIBUTE> list = new ArrayList<>();
        for (Attribute a : attributes.values()) {
            if (a.isPresent() && a.value != null) {
                list.add(new CK_ATTRIBUTE(a.getType(), a.value));
            }
        }
        return list.toArray(new CK_ATTRIBUTE[0]);
    }

    /**
     * Reads the object with the given handle: builds the subclass that fits its CKA_CLASS and CKA_KEY_TYPE or
     * CKA_CERTIFICATE_TYPE and reads each of that subclass's attributes (one the token will not give is left not
     * present).
     */
    public static Object read(PKCS11 pkcs11, long session, long handle) throws PKCS11Exception {
        long cls = readLong(pkcs11, session, handle, CKA_CLASS);
        Object object;
        if (cls == CKO_PRIVATE_KEY) {
            object = readLong(pkcs11, session, handle, CKA_KEY_TYPE) == CKK_RSA ? new RSAPrivateKey() : new PrivateKey();
        } else if (cls == CKO_PUBLIC_KEY) {
            object = readLong(pkcs11, session, handle, CKA_KEY_TYPE) == CKK_RSA ? new RSAPublicKey() : new PublicKey();
        } else if (cls == CKO_CERTIFICATE) {
            object = readLong(pkcs11, session, handle, CKA_CERTIFICATE_TYPE) == CKC_X_509
                ? new X509PublicKeyCertificate() : new Certificate();
        } else {
            object = new Object();
        }
        object.objectHandle = handle;
        for (Attribute a : object.attributes.values()) {
            CK_ATTRIBUTE[] one = { new CK_ATTRIBUTE(a.getType()) };
            try {
                pkcs11.C_GetAttributeValue(session, handle, one);
                a.fromToken(one[0].pValue);
            } catch (PKCS11Exception notReadable) {
                a.value = null;
                a.setPresent(false);
            }
        }
        return object;
    }

    private static long readLong(PKCS11 pkcs11, long session, long handle, long type) throws PKCS11Exception {
        CK_ATTRIBUTE[] one = { new CK_ATTRIBUTE(type) };
        pkcs11.C_GetAttributeValue(session, handle, one);
        return one[0].getLong();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        for (Attribute a : attributes.values()) {
            if (a.isPresent()) {
                sb.append(' ').append(Long.toHexString(a.getType())).append('=').append(a);
            }
        }
        return sb.toString();
    }
}
