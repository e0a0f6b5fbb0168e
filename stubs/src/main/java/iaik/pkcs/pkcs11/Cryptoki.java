// Stand-in helper for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11 (not a class of the original): one loaded PKCS#11 module,
// reached through the JDK's sun.security.pkcs11.wrapper.PKCS11 and, for the calls that wrapper lacks, through JNA.
package iaik.pkcs.pkcs11;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/** The JDK wrapper and the JNA view of the same native module (same path, so the same loaded library). */
final class Cryptoki {

    final PKCS11 jdk;
    private final NativeLibrary lib;

    Cryptoki(String path) throws IOException, TokenException {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        try {
            // omitInitialize: C_Initialize is called by Module.initialize (through JNA, since the JDK's is not public
            // and the JDK caches one instance per path, which must be initialisable again after C_Finalize)
            jdk = PKCS11.getInstance(path, "C_GetFunctionList", args, true);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw wrap(e);
        }
        try {
            lib = NativeLibrary.getInstance(path);
        } catch (UnsatisfiedLinkError e) {
            throw new IOException("cannot load " + path + ": " + e.getMessage(), e);
        }
    }

    /** C_Initialize with CKF_OS_LOCKING_OK and no mutex callbacks. */
    void initialize() throws PKCS11Exception {
        int p = Native.POINTER_SIZE;
        // CK_C_INITIALIZE_ARGS: 4 function pointers, CK_FLAGS, pReserved (flags padded to a pointer's alignment)
        Memory args = new Memory(6L * p);
        args.clear();
        if (p == 8) {
            args.setLong(4L * p, PKCS11Constants.CKF_OS_LOCKING_OK);
        } else {
            args.setInt(4L * p, (int) PKCS11Constants.CKF_OS_LOCKING_OK);
        }
        call("C_Initialize", args);
    }

    /** Calls a module function by name through JNA; a return code other than CKR_OK becomes a PKCS11Exception. */
    void call(String name, Object... args) throws PKCS11Exception {
        Function f;
        try {
            f = lib.getFunction(name);
        } catch (UnsatisfiedLinkError e) {
            throw new PKCS11Exception(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED, name + ": " + e.getMessage(), e);
        }
        long rv = ((NativeLong) f.invoke(NativeLong.class, args)).longValue();
        if (NativeLong.SIZE == 4) {
            rv &= 0xFFFFFFFFL;
        }
        if (rv != iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_OK) {
            throw new PKCS11Exception(rv);
        }
    }

    static NativeLong ulong(long value) {
        return new NativeLong(value);
    }

    /** PIN characters to bytes as the JDK's wrapper does it: the low byte of each char. */
    static byte[] pinBytes(char[] pin) {
        if (pin == null) {
            return null;
        }
        byte[] b = new byte[pin.length];
        for (int i = 0; i < pin.length; i++) {
            b[i] = (byte) pin[i];
        }
        return b;
    }

    static PKCS11Exception wrap(sun.security.pkcs11.wrapper.PKCS11Exception e) {
        return new PKCS11Exception(e.getErrorCode(), e.getMessage(), e);
    }
}
