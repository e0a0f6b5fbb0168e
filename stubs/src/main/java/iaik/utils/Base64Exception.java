// Stand-in for IAIK-JCE iaik.utils.Base64Exception: only the members this project calls.
package iaik.utils;

/** Base64 text could not be decoded. */
public class Base64Exception extends Exception {

    public Base64Exception(String message) {
        super(message);
    }
}
