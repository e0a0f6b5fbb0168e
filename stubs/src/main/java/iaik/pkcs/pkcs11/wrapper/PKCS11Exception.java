// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.wrapper.PKCS11Exception: only the members this project calls.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/** A PKCS#11 function returned an error code (CKR_*). */
public class PKCS11Exception extends TokenException {

    private static final long serialVersionUID = 1L;

    private final long errorCode;

    /** For a return code of a module function; the message is the code's CKR_ name. */
    public PKCS11Exception(long errorCode) {
        this(errorCode, nameOf(errorCode), null);
    }

    public PKCS11Exception(long errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The CKR_ return code of the failed call. */
    public long getErrorCode() {
        return errorCode;
    }

    private static String nameOf(long errorCode) {
        // the JDK's wrapper knows the names of the standard codes
        return new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage();
    }
}
