package de.norrivia.client.shared.exceptions;

/**
 * Exception which is thrown, if there seems to be a error in the 
 * cryptograpic provider.
 */
public class CryptoProviderException extends SecurityDeviceException
{
    /** A long needed for the serialization mechanism. */
    static final private long serialVersionUID = 1L;

    /** A version string for this class. */
    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/exceptions/CryptoProviderException.java#1 $";


    /** Constructs a new exception. */
    public CryptoProviderException ()
    {
    }

    /**
     * Constructs a new exception with the specified detail mesage.
     * The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     *
     * @message The detail message.
     * The detail message is saved for later retrieval by the
     * {@link Throwable#getMessage()} method.
     */
    public CryptoProviderException (String message)
    {
        // TokenUtil.newException creates this type for every PKCS#11 code in its long
        // provider-side list. It does the same for any code it does not list at all.
        super (message);
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, {@link
     * java.security.PrivilegedActionException}).
     *
     * @cause The cause.
     * The cause is saved for later retrieval by the
     * {@link Throwable#getCause()} method.
     * A null value is permitted, and indicates that the
     * cause is nonexistent or unknown.
     */
    public CryptoProviderException (Throwable cause)
    {
        // The detail message becomes cause.toString(), so the wrapped error text shows up in
        // getMessage.
        super (cause);
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.
     * <p> Note that the detail message associated with <tt>cause</tt> is
     * <i>not</i> automatically incorporated in this exception's detail
     * message.
     *
     * @message The detail message.
     * The detail message is saved for later retrieval by the
     * {@link Throwable#getMessage()} method.
     *
     * @cause The cause.
     * The cause is saved for later retrieval by the
     * {@link Throwable#getCause()} method.
     * A null value is permitted, and indicates that the
     * cause is nonexistent or unknown.
     */
    public CryptoProviderException (String message, Throwable cause)
    {
        // The form used by TokenUtil. The caller's message is kept, and the PKCS#11 exception
        // stays reachable through getCause.
        super (message, cause);
    }
}
