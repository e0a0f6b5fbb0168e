// Stand-in for IAIK-JCE iaik.asn1.CodingException: only the members this project calls.
package iaik.asn1;

/** An ASN.1 value could not be encoded or decoded. */
public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
