// Stand-in for IAIK-JCE iaik.pkcs.PKCSException: only the members this project calls.
package iaik.pkcs;

/** A PKCS structure could not be built, read or processed. */
public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
