// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Module: only the members this project calls, over the JDK's
// sun.security.pkcs11.wrapper.PKCS11 (plus JNA for C_Initialize).
package iaik.pkcs.pkcs11;

import java.io.IOException;

/** A PKCS#11 module (native library). */
public class Module {

    private final Cryptoki cryptoki;

    private Module(Cryptoki cryptoki) {
        this.cryptoki = cryptoki;
    }

    /** Loads the module at the given library path; it still has to be initialized. */
    public static Module getInstance(String pkcs11ModulePath) throws IOException, TokenException {
        if (pkcs11ModulePath == null) {
            throw new IOException("no PKCS#11 module path");
        }
        return new Module(new Cryptoki(pkcs11ModulePath));
    }

    /** C_Initialize; initArgs must be null (the module may use OS locking). */
    public void initialize(Object initArgs) throws TokenException {
        cryptoki.initialize();
    }

    /** C_GetSlotList. */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids;
        try {
            ids = cryptoki.jdk.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new Slot(cryptoki, ids[i]);
        }
        return slots;
    }

    /** C_Finalize; reserved must be null. */
    public void finalize(Object reserved) throws TokenException {
        try {
            cryptoki.jdk.C_Finalize(null);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw Cryptoki.wrap(e);
        }
    }
}
