// Stand-in for IAIK-JCE iaik.utils.InternalErrorException: only the members this project calls.
package iaik.utils;

/** An internal error (unchecked). */
public class InternalErrorException extends RuntimeException {

    public InternalErrorException(String message) {
        super(message);
    }
}
