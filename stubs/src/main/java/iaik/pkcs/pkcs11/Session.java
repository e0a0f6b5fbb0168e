// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Session: only the members this project calls, over the JDK's
// sun.security.pkcs11.wrapper.PKCS11 (plus JNA for C_InitPIN and C_SetPIN).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/** An open session with a token. */
public class Session {

    private final Cryptoki cryptoki;
    private final PKCS11 p11;
    private final long handle;

    Session(Token token, long handle) {
        this.cryptoki = token.cryptoki();
        this.p11 = cryptoki.jdk;
        this.handle = handle;
    }

    /** C_Login as user (userType true) or security officer (false); a null PIN for a protected authentication path. */
    public void login(boolean userType, char[] pin) throws TokenException {
        try {
            p11.C_Login(handle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void logout() throws TokenException {
        try {
            p11.C_Logout(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void closeSession() throws TokenException {
        try {
            p11.C_CloseSession(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_SetPIN: changes the PIN of the logged-in user (or of the SO). */
    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        byte[] o = Cryptoki.pinBytes(oldPin);
        byte[] n = Cryptoki.pinBytes(newPin);
        cryptoki.call("C_SetPIN", Cryptoki.ulong(handle), o, Cryptoki.ulong(o == null ? 0 : o.length),
            n, Cryptoki.ulong(n == null ? 0 : n.length));
    }

    /** C_InitPIN: sets the user PIN (the SO is logged in). */
    public void initPIN(char[] pin) throws TokenException {
        byte[] p = Cryptoki.pinBytes(pin);
        cryptoki.call("C_InitPIN", Cryptoki.ulong(handle), p, Cryptoki.ulong(p == null ? 0 : p.length));
    }

    /** C_FindObjectsInit with the template's present attributes. */
    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        try {
            p11.C_FindObjectsInit(handle, template.toCkAttributes());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_FindObjects: up to maxObjectCount matching objects, each read into the subclass that fits it. */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        try {
            long[] handles = p11.C_FindObjects(handle, maxObjectCount);
            if (handles == null) {
                handles = new long[0];
            }
            iaik.pkcs.pkcs11.objects.Object[] found = new iaik.pkcs.pkcs11.objects.Object[handles.length];
            for (int i = 0; i < handles.length; i++) {
                found[i] = iaik.pkcs.pkcs11.objects.Object.read(p11, handle, handles[i]);
            }
            return found;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void findObjectsFinal() throws TokenException {
        try {
            p11.C_FindObjectsFinal(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        try {
            p11.C_SignInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public byte[] sign(byte[] data) throws TokenException {
        try {
            return p11.C_Sign(handle, data);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        try {
            p11.C_DecryptInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** Single-part C_Decrypt (the plain text is never longer than the cipher text here). */
    public byte[] decrypt(byte[] data) throws TokenException {
        byte[] out = new byte[data.length + 64];
        try {
            int n = p11.C_Decrypt(handle, 0L, data, 0, data.length, 0L, out, 0, out.length);
            return Arrays.copyOf(out, n);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_GenerateKeyPair with the present attributes of both templates. */
    public void generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
                                iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        try {
            p11.C_GenerateKeyPair(handle, new CK_MECHANISM(mechanism.getMechanismCode()),
                publicKeyTemplate.toCkAttributes(), privateKeyTemplate.toCkAttributes());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_CreateObject with the template's present attributes. */
    public void createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        try {
            p11.C_CreateObject(handle, template.toCkAttributes());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        try {
            p11.C_DestroyObject(handle, object.getObjectHandle());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }

    /** C_SetAttributeValue: writes the template's present attributes to the (found) object. */
    public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object,
                                   iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        try {
            p11.C_SetAttributeValue(handle, object.getObjectHandle(), template.toCkAttributes());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }
}
