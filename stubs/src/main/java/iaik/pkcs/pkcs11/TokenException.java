// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.TokenException: only the members this project calls.
package iaik.pkcs.pkcs11;

/** Any failure of a PKCS#11 module or token. */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
